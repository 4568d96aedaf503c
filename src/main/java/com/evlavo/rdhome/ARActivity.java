/*
 * Shows a product's glTF model in an AR scene at its real-world size and lets the user place one
 * copy on an upward-facing plane, then drag and twist it until the placement is locked. onCreate
 * reads the model source and the dimensions (in centimetres) from the intent and wires the buttons
 * and scene listeners. It then loads a local file at once or goes through ModelDownloader first.
 * loadModel builds the renderable asynchronously into productRenderable, and the plane-tap
 * listener refuses to place anything until it is set. The placed node, its child model node and
 * isLocked are shared by the lock button, the peek-touch listener and onDestroy, which detaches
 * everything and tears down the AR session.
 */
package com.evlavo.rdhome;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Plane;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

public class ARActivity extends AppCompatActivity {

    private ArFragment arFragment;

    private MaterialButton btnLock;

    /**
     * Null until loadModel completes successfully; the tap listener checks it before placing and
     * onDestroy clears it.
     */
    private ModelRenderable productRenderable;

    /**
     * Non-null means a model has already been placed, so further plane taps are ignored; the lock
     * button and the peek listener act only on this node.
     */
    private TransformableNode currentTransformableNode;

    /**
     * Child of the transformable node that carries the renderable, its scale and its height
     * offset, so the drag and rotate gestures on the parent are unaffected by that scale.
     */
    private Node currentModelNode;

    /**
     * When true, the translation and rotation controllers are disabled and the peek listener stops
     * reselecting the node.
     */
    private boolean isLocked = false;

    /**
     * Target size in metres; the largest of the three sets the uniform scale of the placed model.
     */
    private float productLengthM;
    private float productWidthM;
    private float productHeightM;

    private LinearLayout controlPanel;

    private TextView tvInstruction;

    private String modelUrl;
    private Dialog instructionsDialog;
    private Scene.OnPeekTouchListener peekTouchListener;

    private static final String PREFS_NAME = "ar_prefs";
    private static final String KEY_HAS_SEEN_INSTRUCTIONS = "has_seen_ar_instructions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the definitive "not capable" answer ends the activity; any other availability
        // result lets it continue.
        if (ArCoreApk.getInstance().checkAvailability(this) == ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            Toast.makeText(this, "Augmented Reality (AR) is not supported on this device", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_ar);

        modelUrl = getIntent().getStringExtra("model_url");

        // A local file path overrides model_url, but only if the file exists and is non-empty, so
        // a zero-byte file falls back to the URL.
        String modelFilePath = getIntent().getStringExtra("model_file_path");
        if (modelFilePath != null) {
            File file = new File(modelFilePath);
            if (file.exists() && file.length() > 0) {
                modelUrl = Uri.fromFile(file).toString();
            }
        }

        String length = getIntent().getStringExtra("length");
        String width = getIntent().getStringExtra("width");
        String height = getIntent().getStringExtra("height");

        // Dividing by 100 turns centimetres into metres, e.g. "120" becomes 1.2. A null or
        // non-numeric value in any one extra throws, and all three dimensions fall back to 0.5 m,
        // not just the bad one.
        try {
            productLengthM = Float.parseFloat(length) / 100f;
            productWidthM = Float.parseFloat(width) / 100f;
            productHeightM = Float.parseFloat(height) / 100f;
        } catch (Exception e) {
            productLengthM = 0.50f;
            productWidthM = 0.50f;
            productHeightM = 0.50f;
        }

        ImageButton btnBack = findViewById(R.id.btn_back_ar);
        btnBack.setOnClickListener(v -> finish());

        ImageButton btnArHelp = findViewById(R.id.btn_ar_help);
        btnArHelp.setOnClickListener(v -> showInstructionsDialog());

        tvInstruction = findViewById(R.id.tv_instruction);

        arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.arFragment);
        controlPanel = findViewById(R.id.control_panel);

        btnLock = findViewById(R.id.btn_lock);
        // Does nothing until a model is placed; otherwise flips isLocked and enables or disables
        // dragging and rotating to match.
        btnLock.setOnClickListener(v -> {
            if (currentTransformableNode == null) return;

            isLocked = !isLocked;

            currentTransformableNode.getTranslationController().setEnabled(!isLocked);
            currentTransformableNode.getRotationController().setEnabled(!isLocked);

            if (isLocked) {
                btnLock.setText("Unlock Placement");
                btnLock.setIconResource(R.drawable.ic_lock_open);
                btnLock.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.text_secondary)));

                // Deselecting the node stops gestures from reaching it while locked; unlocking
                // reselects it below.
                arFragment.getTransformationSystem().selectNode(null);

                tvInstruction.setText("Placement locked • Tap Unlock to adjust");
                Toast.makeText(this, "Placement locked", Toast.LENGTH_SHORT).show();
            } else {
                btnLock.setText("Lock Placement");
                btnLock.setIconResource(R.drawable.ic_lock);
                btnLock.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.blue_dark)));

                arFragment.getTransformationSystem().selectNode(currentTransformableNode);

                tvInstruction.setText("Twist 2 fingers to rotate • Drag to move");
                Toast.makeText(this, "Placement unlocked", Toast.LENGTH_SHORT).show();
            }
        });

        // Runs on every scene touch before other handlers; while unlocked it reselects the placed
        // node whenever the selection has moved away, so drag and twist gestures keep going to the
        // model.
        peekTouchListener = (hitTestResult, motionEvent) -> {
            if (currentTransformableNode != null &&
                    !isLocked &&
                    arFragment != null &&
                    arFragment.getTransformationSystem() != null &&
                    arFragment.getTransformationSystem().getSelectedNode() != currentTransformableNode) {
                arFragment.getTransformationSystem().selectNode(currentTransformableNode);
            }
        };

        if (arFragment != null &&
                arFragment.getArSceneView() != null &&
                arFragment.getArSceneView().getScene() != null) {
            arFragment.getArSceneView().getScene().addOnPeekTouchListener(peekTouchListener);
        }

        if (modelUrl != null) {
            if (modelUrl.startsWith("file://")) {
                loadModel();
            } else {
                boolean isCached = ModelDownloader.isModelDownloaded(this, modelUrl);
                final String url = modelUrl;

                if (isCached) {
                    modelUrl = Uri.fromFile(ModelDownloader.getCacheFile(this, url)).toString();
                    loadModel();
                } else {
                    ModelDownloader.downloadAndLaunch(
                            this,
                            url,
                            "Preparing 3D model for AR",
                            file -> {
                                modelUrl = Uri.fromFile(file).toString();
                                loadModel();
                            }
                    );
                }
            }
        } else {
            // A missing URL finishes the activity, but the tap listener and first-time
            // instructions below are still set up in this call.
            Toast.makeText(this, "Model URL is missing", Toast.LENGTH_SHORT).show();
            finish();
        }

        arFragment.setOnTapArPlaneListener((hitResult, plane, motionEvent) -> {
            if (productRenderable == null) {
                Toast.makeText(this, "Model not loaded yet", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only one model per session; later taps leave the existing placement alone.
            if (currentTransformableNode != null) {
                return;
            }

            Anchor anchor = hitResult.createAnchor();
            AnchorNode anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(arFragment.getArSceneView().getScene());

            TransformableNode transformableNode = new TransformableNode(arFragment.getTransformationSystem());
            transformableNode.setParent(anchorNode);

            // Dragging is limited to horizontal upward-facing planes, so the model can only be
            // moved across floor-like surfaces.
            transformableNode.getTranslationController().setAllowedPlaneTypes(
                    EnumSet.of(Plane.Type.HORIZONTAL_UPWARD_FACING)
            );

            Node modelNode = new Node();
            modelNode.setParent(transformableNode);
            modelNode.setRenderable(productRenderable);

            // Uniform scale is the largest target dimension divided by the largest dimension of
            // the model's collision box. Example: a product of 120×60×80 cm gives maxTarget 1.2,
            // and a 2.4×1×1.6 box gives a scale of 0.5. Each 0.001 guard replaces a zero or
            // near-zero size to avoid a zero or infinite scale.
            float maxTarget = Math.max(productLengthM, Math.max(productWidthM, productHeightM));
            if (maxTarget <= 0.001f) {
                maxTarget = 0.50f;
            }

            // If the collision shape is not a Box, a 1 m cube is assumed, so the scale equals
            // maxTarget.
            Vector3 modelSize = new Vector3(1f, 1f, 1f);
            if (productRenderable.getCollisionShape() instanceof Box) {
                Box box = (Box) productRenderable.getCollisionShape();
                if (box != null && box.getSize() != null) {
                    modelSize = box.getSize();
                }
            }

            float maxModelDim = Math.max(modelSize.x, Math.max(modelSize.y, modelSize.z));
            if (maxModelDim <= 0.001f) {
                maxModelDim = 1f;
            }

            float scaleMultiplier = maxTarget / maxModelDim;
            modelNode.setLocalScale(new Vector3(scaleMultiplier, scaleMultiplier, scaleMultiplier));

            // Raises the model by half its scaled height; in the example above, a box 1 m tall
            // scales to 0.5 m and is lifted 0.25 m, so a model centred on its origin rests on the
            // plane.
            float scaledModelHeight = modelSize.y * scaleMultiplier;
            modelNode.setLocalPosition(new Vector3(0f, scaledModelHeight / 2f, 0f));

            // Pinch scaling is turned off so the real-world size computed above can't be changed.
            transformableNode.getScaleController().setEnabled(false);
            transformableNode.getRotationController().setEnabled(true);
            transformableNode.select();

            currentTransformableNode = transformableNode;
            currentModelNode = modelNode;

            // A new placement always starts unlocked, to match the controllers enabled above.
            isLocked = false;

            controlPanel.setVisibility(View.VISIBLE);
            tvInstruction.setText("Twist 2 fingers to rotate • Drag to move");
        });

        checkFirstTimeInstructions();
    }

    /**
     * The flag is written right after the dialog is shown, so closing it in any way still counts
     * as seen and it appears only on first launch.
     */
    private void checkFirstTimeInstructions() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean hasSeenInstructions = prefs.getBoolean(KEY_HAS_SEEN_INSTRUCTIONS, false);

        if (!hasSeenInstructions) {
            showInstructionsDialog();
            prefs.edit().putBoolean(KEY_HAS_SEEN_INSTRUCTIONS, true).apply();
        }
    }

    private void showInstructionsDialog() {
        // A dialog needs a live window, so nothing is shown once the activity is finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;

        // Each call creates a new dialog and replaces the field, so onDestroy dismisses only the
        // most recent one.
        instructionsDialog = new Dialog(this);
        instructionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        instructionsDialog.setContentView(R.layout.dialog_ar_instructions);

        if (instructionsDialog.getWindow() != null) {
            instructionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The dialog is 90% of the screen width and only as tall as its content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            instructionsDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ImageButton btnCloseInstructions = instructionsDialog.findViewById(R.id.btn_close_instructions);
        Button btnArGotIt = instructionsDialog.findViewById(R.id.btn_ar_got_it);

        View.OnClickListener closeListener = v -> {
            if (instructionsDialog != null && instructionsDialog.isShowing()) {
                instructionsDialog.dismiss();
            }
        };

        if (btnCloseInstructions != null) {
            btnCloseInstructions.setOnClickListener(closeListener);
        }

        if (btnArGotIt != null) {
            btnArGotIt.setOnClickListener(closeListener);
        }

        instructionsDialog.show();
    }

    /**
     * Completion callbacks may arrive off the main thread, so results are posted back with
     * runOnUiThread and dropped if the activity is already finishing or destroyed.
     */
    private void loadModel() {
        if (tvInstruction != null) {
            tvInstruction.setText("Preparing 3D model...");
        }

        Uri modelUri = Uri.parse(modelUrl);

        ModelRenderable.builder()
                .setSource(this, modelUri)
                .setIsFilamentGltf(true)
                .build()
                .thenAccept(renderable -> runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;

                    productRenderable = renderable;

                    if (tvInstruction != null) {
                        tvInstruction.setText("Scan the floor slowly to place the model");
                    }

                    Toast.makeText(this, "Model ready! Tap the floor to place it.", Toast.LENGTH_SHORT).show();
                }))
                .exceptionally(throwable -> {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;

                        if (tvInstruction != null) {
                            tvInstruction.setText("Unable to load 3D model");
                        }

                        Toast.makeText(this, "Unable to load 3D model. Please try again.", Toast.LENGTH_SHORT).show();
                    });

                    if (modelUri != null && modelUri.getPath() != null) {
                        try {
                            new File(modelUri.getPath()).delete();
                        } catch (Exception ignored) {}
                    }

                    return null;
                });
    }

    @Override
    protected void onPause() {
        // The scene view is paused and resumed alongside the activity; any exception from it is
        // ignored.
        super.onPause();
        try {
            if (arFragment != null && arFragment.getArSceneView() != null) {
                arFragment.getArSceneView().pause();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (arFragment != null && arFragment.getArSceneView() != null) {
                arFragment.getArSceneView().resume();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (instructionsDialog != null && instructionsDialog.isShowing()) {
                instructionsDialog.dismiss();
                instructionsDialog = null;
            }

            if (currentTransformableNode != null) {
                currentTransformableNode.setParent(null);
                currentTransformableNode = null;
            }

            if (currentModelNode != null) {
                currentModelNode.setParent(null);
                currentModelNode = null;
            }

            productRenderable = null;

            if (arFragment != null && arFragment.getArSceneView() != null) {
                Scene scene = arFragment.getArSceneView().getScene();

                if (scene != null) {
                    if (peekTouchListener != null) {
                        scene.removeOnPeekTouchListener(peekTouchListener);
                    }

                    // The children are copied first because setParent(null) removes each one from
                    // the list being iterated.
                    ArrayList<Node> children = new ArrayList<>(scene.getChildren());

                    for (Node child : children) {
                        child.setParent(null);

                        if (child instanceof AnchorNode) {
                            AnchorNode anchorNode = (AnchorNode) child;
                            if (anchorNode.getAnchor() != null) {
                                anchorNode.getAnchor().detach();
                            }
                        }
                    }
                }

                arFragment.getArSceneView().pause();
                arFragment.destroySession();
                arFragment.destroy();
            }

        } catch (Exception ignored) {}
    }
}
