// Stand-in for Sceneform's BaseTransformableNode: a node that gestures can select.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class BaseTransformableNode extends Node {
    private final TransformationSystem transformationSystem;

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public boolean select() {
        return transformationSystem.selectNode(this);
    }

    public boolean isSelected() {
        return transformationSystem.getSelectedNode() == this;
    }
}
