// Stand-in for Sceneform's ScaleController.
package com.google.ar.sceneform.ux;

public class ScaleController extends BaseTransformationController {
}
