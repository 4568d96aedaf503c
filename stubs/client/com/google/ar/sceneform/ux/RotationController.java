// Stand-in for Sceneform's RotationController.
package com.google.ar.sceneform.ux;

public class RotationController extends BaseTransformationController {
}
