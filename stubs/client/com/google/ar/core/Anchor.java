// Stand-in for ARCore's Anchor: a fixed point on a detected plane.
package com.google.ar.core;

public class Anchor {
    public void detach() {
    }
}
