// Stand-in for Sceneform's ArFragment.
package com.google.ar.sceneform.ux;

public class ArFragment extends BaseArFragment {
}
