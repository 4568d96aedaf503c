// Stand-in for Sceneform's Node: a transform in the scene graph (no rendering).
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps parent and child links in plain Java lists; setParent first leaves any old parent, then
 * joins a Node or Scene, while any other value, null included, leaves the node detached.
 */
public class Node {
    private Node parentNode;
    private Scene parentScene;
    private final List<Node> children = new ArrayList<>();
    private ModelRenderable renderable;
    private Vector3 localScale = new Vector3(1f, 1f, 1f);
    private Vector3 localPosition = new Vector3(0f, 0f, 0f);

    public void setParent(Object parent) {
        if (parentNode != null) parentNode.children.remove(this);
        if (parentScene != null) parentScene.getChildren().remove(this);
        parentNode = null;
        parentScene = null;
        if (parent instanceof Node) {
            parentNode = (Node) parent;
            parentNode.children.add(this);
        } else if (parent instanceof Scene) {
            parentScene = (Scene) parent;
            parentScene.getChildren().add(this);
        }
    }

    public Node getParent() {
        return parentNode;
    }

    /**
     * This stub hands back its own editable list, unlike Sceneform, whose getChildren gives an
     * immutable list.
     */
    public List<Node> getChildren() {
        return children;
    }

    public void setRenderable(ModelRenderable renderable) {
        this.renderable = renderable;
    }

    public ModelRenderable getRenderable() {
        return renderable;
    }

    public void setLocalScale(Vector3 scale) {
        localScale = scale;
    }

    public Vector3 getLocalScale() {
        return localScale;
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = position;
    }

    public Vector3 getLocalPosition() {
        return localPosition;
    }
}
