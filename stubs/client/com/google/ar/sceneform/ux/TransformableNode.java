// Stand-in for Sceneform's TransformableNode: a node with translation, rotation and scale controllers.
package com.google.ar.sceneform.ux;

public class TransformableNode extends BaseTransformableNode {
    /**
     * Unlike Sceneform's controllers, these only hold flags and never react to gestures.
     */
    private final TranslationController translationController = new TranslationController();
    private final RotationController rotationController = new RotationController();
    private final ScaleController scaleController = new ScaleController();

    public TransformableNode(TransformationSystem transformationSystem) {
        super(transformationSystem);
    }

    public TranslationController getTranslationController() {
        return translationController;
    }

    public RotationController getRotationController() {
        return rotationController;
    }

    public ScaleController getScaleController() {
        return scaleController;
    }
}
