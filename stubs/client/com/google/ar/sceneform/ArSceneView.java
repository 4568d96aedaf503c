// Stand-in for Sceneform's ArSceneView (the camera and renderer view). Nothing is drawn: a tap on
// the view is taken as a tap that hit an upward-facing horizontal plane, as ARCore reports floors.
package com.google.ar.sceneform;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ArSceneView extends FrameLayout {
    public interface OnPlaneTapListener {
        void onPlaneTap(MotionEvent event);
    }

    private final Scene scene = new Scene();
    private OnPlaneTapListener planeTapListener;
    private boolean resumed;

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public void setOnPlaneTapListener(OnPlaneTapListener listener) {
        planeTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scene.dispatchPeekTouch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && resumed && planeTapListener != null) {
            planeTapListener.onPlaneTap(event);
        }
        return true;
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }
}
