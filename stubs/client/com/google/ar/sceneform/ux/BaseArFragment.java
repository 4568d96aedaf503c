// Stand-in for Sceneform's BaseArFragment: hosts the AR view and reports taps on planes.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.sceneform.ArSceneView;

public class BaseArFragment extends Fragment {
    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    private final TransformationSystem transformationSystem = new TransformationSystem();
    private OnTapArPlaneListener onTapArPlaneListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(inflater.getContext());
        arSceneView.setOnPlaneTapListener(event -> {
            if (onTapArPlaneListener != null) {
                // Every tap here reports an empty HitResult and a new upward-facing horizontal
                // plane, whereas Sceneform reports the plane hit by an ARCore hit test.
                onTapArPlaneListener.onTapPlane(new HitResult(),
                        new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING), event);
            }
        });
        return arSceneView;
    }

    @Override
    public void onResume() {
        super.onResume();
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        arSceneView.pause();
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) {
        onTapArPlaneListener = listener;
    }

    public void destroySession() {
        if (arSceneView != null) arSceneView.pause();
    }

    public void destroy() {
        onTapArPlaneListener = null;
    }
}
