package com.evlavo.rdhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ar.core.Plane;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class ViewInArTest {

    @Rule public ShopServerRule shop = new ShopServerRule();

    @Before
    public void arCapableDevice() {
        shadowOf(ShopServerRule.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void aTapPlacesTheModelOnceAndLockSwitchesTheControllers() throws IOException {
        File model = new File(ShopServerRule.context().getCacheDir(), "armchair.glb");
        try (FileOutputStream out = new FileOutputStream(model)) {
            out.write(new byte[2048]);
        }
        Intent intent = new Intent(ShopServerRule.context(), ARActivity.class)
                .putExtra("model_url", "http://shop.invalid/models/armchair.glb")
                .putExtra("model_file_path", model.getPath())
                .putExtra("length", "120").putExtra("width", "60").putExtra("height", "80");
        ARActivity ar = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
        TextView instruction = ar.findViewById(R.id.tv_instruction);
        ShopServerRule.idleUntil(() -> instruction.getText().toString().equals("Scan the floor slowly to place the model"));

        ArFragment fragment = (ArFragment) ar.getSupportFragmentManager().findFragmentById(R.id.arFragment);
        ArSceneView view = fragment.getArSceneView();
        tap(view);
        tap(view);
        assertEquals(1, view.getScene().getChildren().size());
        TransformableNode node = (TransformableNode) view.getScene().getChildren().get(0).getChildren().get(0);
        Node modelNode = node.getChildren().get(0);
        assertEquals(1.2f, modelNode.getLocalScale().x, 1e-4);
        assertEquals(0.6f, modelNode.getLocalPosition().y, 1e-4);
        assertEquals(EnumSet.of(Plane.Type.HORIZONTAL_UPWARD_FACING), node.getTranslationController().getAllowedPlaneTypes());
        assertFalse(node.getScaleController().isEnabled());
        assertSame(node, fragment.getTransformationSystem().getSelectedNode());
        assertEquals(View.VISIBLE, ar.findViewById(R.id.control_panel).getVisibility());

        Button lock = ar.findViewById(R.id.btn_lock);
        lock.performClick();
        assertFalse(node.getTranslationController().isEnabled());
        assertFalse(node.getRotationController().isEnabled());
        assertNull(fragment.getTransformationSystem().getSelectedNode());
        assertEquals("Unlock Placement", lock.getText().toString());
        tap(view);
        assertNull(fragment.getTransformationSystem().getSelectedNode());

        lock.performClick();
        assertTrue(node.getTranslationController().isEnabled());
        assertTrue(node.getRotationController().isEnabled());
        assertSame(node, fragment.getTransformationSystem().getSelectedNode());
        assertEquals("Lock Placement", lock.getText().toString());
        assertEquals("Twist 2 fingers to rotate • Drag to move", instruction.getText().toString());
    }
}
