package com.evlavo.rdhome;

import androidx.fragment.app.Fragment;

public class SavedFragment extends Fragment {
}
