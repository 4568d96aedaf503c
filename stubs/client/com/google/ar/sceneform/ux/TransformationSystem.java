// Stand-in for Sceneform's TransformationSystem: tracks the selected node.
package com.google.ar.sceneform.ux;

public class TransformationSystem {
    private BaseTransformableNode selectedNode;

    public boolean selectNode(BaseTransformableNode node) {
        selectedNode = node;
        return true;
    }

    public BaseTransformableNode getSelectedNode() {
        return selectedNode;
    }
}
