package com.evlavo.rdhome;

import androidx.appcompat.app.AppCompatActivity;

public class ReservationMessagesActivity extends AppCompatActivity {
}
