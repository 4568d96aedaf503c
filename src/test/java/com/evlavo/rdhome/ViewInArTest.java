/*
 * Tests the View in AR path. ProductDetailActivity downloads a variant's 3D model from ShopServer
 * behind a progress dialog, then starts ARActivity with the model URL, the cached file path and
 * the dimensions. ARActivity places the model on a tap and can lock or unlock it. Before each test
 * the device reports the AR camera feature, and one test removes it again. Pages are reached
 * through the catalog or built directly with productid and variantid extras. Editing the server's
 * seed JSON or holding its downloads produces the cancel, failure and missing-model cases.
 */
package com.evlavo.rdhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ar.core.Plane;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class ViewInArTest {

    /**
     * The toast text the page shows when a model download fails.
     */
    private static final String FAILED = "Failed to download 3D model. Please check your internet connection.";

    @Rule public ShopServerRule shop = new ShopServerRule();

    @Before
    public void arCapableDevice() {
        // The page checks this feature before any download. The unsupported-device test shows that
        // without it there is only a toast.
        shadowOf(ShopServerRule.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true);
    }

    /**
     * A down and up at (100, 300), 50 ms apart, dispatched straight to the view so its own tap
     * handling runs without the system input path.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /** The product page as a product card opens it (ProductAdapter). */
    private static ProductDetailActivity productPage(int productId, int variantId) {
        Intent intent = new Intent(ShopServerRule.context(), ProductDetailActivity.class)
                .putExtra("productid", productId).putExtra("variantid", variantId);
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        ShopServerRule.idleUntil(() -> ((TextView) page.findViewById(R.id.detail_name)).getText().length() > 0);
        return page;
    }

    /** The page ignores a second tap within a second of the first. */
    private static void viewInArAgain(ProductDetailActivity page) throws InterruptedException {
        // 1001 ms is just past the page's one-second guard, so this click counts as a new tap and
        // is not ignored.
        Thread.sleep(1001);
        page.findViewById(R.id.btn_view_ar).performClick();
    }

    /**
     * Finds the variant object inside the server's seed JSON. The failure test edits it in place
     * before the page is opened.
     */
    private JsonObject variant(int productId, int variantId) {
        for (JsonElement p : shop.server.db().getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("productid").getAsInt() != productId) continue;
            for (JsonElement v : p.getAsJsonObject().getAsJsonArray("variants")) {
                if (v.getAsJsonObject().get("variantid").getAsInt() == variantId) return v.getAsJsonObject();
            }
        }
        throw new AssertionError("no variant " + variantId);
    }

    /** The next screen the page starts, or null while the download runs. */
    private static Intent started(android.app.Activity activity) {
        // Peeking leaves the intent queued, so a later getNextStartedActivity can still read its
        // extras.
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void fromTheCatalogTheModelDownloadsAndTheArScreenOpensWithInstructions() {
        ShopServerRule.signInMaria();
        MainActivity main = ShopServerRule.launch();
        main.findViewById(R.id.nav_catalog).performClick();
        ShopServerRule.idleUntil(() -> main.findViewById(R.id.recyclerViewCatalog) != null);
        RecyclerView list = main.findViewById(R.id.recyclerViewCatalog);
        // The search is typed only once more than one product is listed, so a result of exactly
        // one item shows the filter worked.
        ShopServerRule.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        Ui.type(main, R.id.search_bar, "Luna");
        // Both the adapter count and the laid-out child count must be 1, so child 0 is the
        // filtered card and not a stale row.
        ShopServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // The card starts the product page at once on click, so no waiting is needed before
        // reading the intent.
        Intent toProduct = shadowOf(main).getNextStartedActivity();
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, toProduct).setup().get();
        ShopServerRule.idleUntil(() -> "Luna Queen Bed Frame".contentEquals(((TextView) page.findViewById(R.id.detail_name)).getText()));

        page.findViewById(R.id.btn_view_ar).performClick();
        // The progress dialog is shown synchronously by the click, before any bytes arrive.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Preparing 3D model for Luna Queen Bed Frame", Ui.text(progress, R.id.tv_download_subtitle));
        ShopServerRule.idleUntil(() -> started(page) != null);
        assertFalse(progress.isShowing());
        Intent toAr = shadowOf(page).getNextStartedActivity();
        assertEquals(ARActivity.class.getName(), toAr.getComponent().getClassName());
        // The URL is the server base plus the variant's model path. The file holds all 2048 bytes
        // the server serves. The dimensions travel as strings.
        assertEquals(shop.server.baseUrl() + "models/luna_white.glb", toAr.getStringExtra("model_url"));
        assertEquals(2048, new File(toAr.getStringExtra("model_file_path")).length());
        assertEquals("210", toAr.getStringExtra("length"));
        assertEquals("160", toAr.getStringExtra("width"));
        assertEquals("110", toAr.getStringExtra("height"));

        ARActivity ar = Robolectric.buildActivity(ARActivity.class, toAr).setup().get();
        Dialog instructions = ShadowDialog.getLatestDialog();
        assertTrue(instructions.isShowing());
        instructions.findViewById(R.id.btn_ar_got_it).performClick();
        assertFalse(instructions.isShowing());
        TextView instruction = ar.findViewById(R.id.tv_instruction);
        ShopServerRule.idleUntil(() -> "Scan the floor slowly to place the model".contentEquals(instruction.getText()));
        // This toast and the scanning text appear only after the dialog is dismissed and the model
        // is ready.
        assertEquals("Model ready! Tap the floor to place it.", ShadowToast.getTextOfLatestToast());

        // The instructions are shown once per install.
        Robolectric.buildActivity(ARActivity.class, toAr).setup();
        // A second ARActivity shows no new dialog, so the latest dialog is still the first one,
        // already dismissed.
        assertSame(instructions, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTapPlacesTheModelOnceAndLockSwitchesTheControllers() throws IOException {
        // A ready local file and an unresolvable .invalid URL, so ARActivity is opened directly
        // with a file path and no server is involved.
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
        // The second tap adds nothing, so the scene still has a single child after two taps.
        assertEquals(1, view.getScene().getChildren().size());
        // The TransformableNode sits one level below the scene's child, and its first child holds
        // the model whose scale and offset are checked.
        TransformableNode node = (TransformableNode) view.getScene().getChildren().get(0).getChildren().get(0);
        Node modelNode = node.getChildren().get(0);
        assertEquals(1.2f, modelNode.getLocalScale().x, 1e-4);
        assertEquals(0.6f, modelNode.getLocalPosition().y, 1e-4);
        // Moving is limited to upward-facing horizontal planes and scaling is switched off after
        // placement.
        assertEquals(EnumSet.of(Plane.Type.HORIZONTAL_UPWARD_FACING), node.getTranslationController().getAllowedPlaneTypes());
        assertFalse(node.getScaleController().isEnabled());
        assertSame(node, fragment.getTransformationSystem().getSelectedNode());
        assertEquals(View.VISIBLE, ar.findViewById(R.id.control_panel).getVisibility());

        Button lock = ar.findViewById(R.id.btn_lock);
        lock.performClick();
        assertFalse(node.getTranslationController().isEnabled());
        assertFalse(node.getRotationController().isEnabled());
        // Locking disables moving and rotating and clears the selection. A later tap must not
        // select the node again.
        assertNull(fragment.getTransformationSystem().getSelectedNode());
        assertEquals("Unlock Placement", lock.getText().toString());
        tap(view);
        assertNull(fragment.getTransformationSystem().getSelectedNode());

        lock.performClick();
        assertTrue(node.getTranslationController().isEnabled());
        assertTrue(node.getRotationController().isEnabled());
        assertSame(node, fragment.getTransformationSystem().getSelectedNode());
        assertEquals("Lock Placement", lock.getText().toString());
        // Unlocking restores the selection and shows the move and rotate hint.
        assertEquals("Twist 2 fingers to rotate • Drag to move", instruction.getText().toString());
    }

    @Test
    public void cancelStopsTheDownloadAndASecondOpenUsesTheCache() throws InterruptedException {
        ProductDetailActivity page = productPage(101, 1012);
        // Holding the server's model downloads keeps the transfer running, so the cancel happens
        // midway with some progress shown.
        shop.server.holdModelDownloads();
        page.findViewById(R.id.btn_view_ar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.findViewById(R.id.progress_bar_download);
        ShopServerRule.idleUntil(() -> bar.getProgress() > 0);
        // The total shows as 2.0 KB for the 2048-byte model.
        assertTrue(Ui.text(progress, R.id.tv_download_bytes).endsWith(" / 2.0 KB"));
        progress.findViewById(R.id.btn_cancel_download).performClick();
        assertFalse(progress.isShowing());
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
        shop.server.releaseModelDownloads();
        // After releasing the held download, 300 ms and a looper pass give any leftover callback
        // time to run; it must still start no AR screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(page));
        String url = shop.server.baseUrl() + "models/lorenzo_navy.glb";
        // A cancelled download must leave no cached model behind, which is why the next open
        // downloads again.
        assertFalse(ModelDownloader.isModelDownloaded(page, url));

        viewInArAgain(page);
        Dialog second = ShadowDialog.getLatestDialog();
        // The second open shows a new progress dialog, because nothing was cached.
        assertNotSame(progress, second);
        ShopServerRule.idleUntil(() -> started(page) != null);
        assertEquals(url, shadowOf(page).getNextStartedActivity().getStringExtra("model_url"));
        assertTrue(ModelDownloader.isModelDownloaded(page, url));

        viewInArAgain(page);
        // The third open finds the model cached. It starts ARActivity without showing any new
        // dialog.
        assertSame(second, ShadowDialog.getLatestDialog());
        assertEquals(ARActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadShowsItsMessage() {
        // The variant's model path is changed to one whose download fails, before the page is
        // opened.
        variant(101, 1011).addProperty("model", "models/removed.glb");
        ProductDetailActivity page = productPage(101, 1011);
        page.findViewById(R.id.btn_view_ar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ShopServerRule.idleUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertNull(started(page));
    }

    @Test
    public void withoutAModelTheColourChoiceAsksTheShopForOne() throws InterruptedException {
        ProductDetailActivity page = productPage(105, 1052);
        page.findViewById(R.id.btn_view_ar).performClick();
        // Variant 1052 has no model, so the page shows an AlertDialog listing colours instead of
        // downloading. Item 1 is checked in it.
        ShopServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming item 1 leads to this toast and starts nothing.
        ShopServerRule.idleUntil(() -> "Failed to get model for this color".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(page));

        viewInArAgain(page);
        ShopServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != choice && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 0 switches the page to White and downloads that variant's luna_white
        // model.
        shadowOf(again.getListView()).performItemClick(0);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopServerRule.idleUntil(() -> started(page) != null);
        assertEquals("White", Ui.text(page, R.id.tv_selected_variant_name));
        assertEquals(shop.server.baseUrl() + "models/luna_white.glb",
                shadowOf(page).getNextStartedActivity().getStringExtra("model_url"));
    }

    @Test
    public void anUnsupportedDeviceIsTurnedAway() {
        // Overrides the feature set in the @Before method for this test only.
        shadowOf(ShopServerRule.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, false);
        ProductDetailActivity page = productPage(101, 1011);
        page.findViewById(R.id.btn_view_ar).performClick();
        assertEquals("Augmented Reality (AR) is not supported on this device.", ShadowToast.getTextOfLatestToast());
        // No dialog at all, not even the progress one.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(started(page));

        Intent intent = new Intent(ShopServerRule.context(), ARActivity.class)
                .putExtra("model_url", shop.server.baseUrl() + "models/lorenzo_grey.glb");
        // ARActivity checks the feature itself too: opened directly, it finishes at once with its
        // own toast, which has no final period.
        ARActivity ar = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
        assertTrue(ar.isFinishing());
        assertEquals("Augmented Reality (AR) is not supported on this device", ShadowToast.getTextOfLatestToast());
    }
}
