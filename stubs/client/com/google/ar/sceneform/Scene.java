// Stand-in for Sceneform's Scene: the root of the scene graph (no rendering).
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    public interface OnPeekTouchListener {
        void onPeekTouch(Object hitTestResult, MotionEvent motionEvent);
    }

    private final List<Node> children = new ArrayList<>();
    private final List<OnPeekTouchListener> peekTouchListeners = new ArrayList<>();

    public List<Node> getChildren() {
        return children;
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        peekTouchListeners.add(listener);
    }

    public void removeOnPeekTouchListener(OnPeekTouchListener listener) {
        peekTouchListeners.remove(listener);
    }

    public void dispatchPeekTouch(MotionEvent event) {
        for (OnPeekTouchListener listener : new ArrayList<>(peekTouchListeners)) {
            // The hit-test result is always null in this stub, whereas Sceneform passes a
            // HitTestResult for the touched node.
            listener.onPeekTouch(null, event);
        }
    }
}
