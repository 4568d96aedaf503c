// Stand-in for Sceneform's TranslationController: drags a node along allowed plane types.
package com.google.ar.sceneform.ux;

import com.google.ar.core.Plane;

import java.util.EnumSet;

public class TranslationController extends BaseTransformationController {
    private EnumSet<Plane.Type> allowedPlaneTypes = EnumSet.allOf(Plane.Type.class);

    public void setAllowedPlaneTypes(EnumSet<Plane.Type> allowedPlaneTypes) {
        this.allowedPlaneTypes = allowedPlaneTypes;
    }

    public EnumSet<Plane.Type> getAllowedPlaneTypes() {
        return allowedPlaneTypes;
    }
}
