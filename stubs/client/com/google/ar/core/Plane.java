// Stand-in for ARCore's Plane: a detected surface.
package com.google.ar.core;

public class Plane {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }
}
