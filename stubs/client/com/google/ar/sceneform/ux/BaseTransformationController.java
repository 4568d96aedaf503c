// Stand-in for Sceneform's gesture controllers: each can be switched on and off.
package com.google.ar.sceneform.ux;

public class BaseTransformationController {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
