/*
 * Runs the app once as a user would start it and reports where it lands, without any assertions.
 * It starts ShopServer directly instead of through the rule and stops it only at the end. It then
 * launches MainActivity with the launcher intent and builds each activity the previous one started
 * until none is queued. For the final screen it prints every visible text or hint and saves a PNG
 * of its window.
 */
package com.evlavo.rdhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlavo.rdhome.backend.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does: the backend replacement on this machine, then the launcher intent
 * of MainActivity under Robolectric. Prints the screen it reaches (its texts) and saves a screenshot
 * to target/start-screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer server = ShopServer.start();
        System.out.println("Backend replacement at " + server.baseUrl());
        Activity screen = Robolectric.buildActivity(MainActivity.class, ShopServerRule.launcher()).setup().get();
        // Each built activity may start another, for example login when there is no session, so
        // the loop follows the chain to the screen a user would end on.
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = shadowOf(screen).getNextStartedActivity();
        }
        // One looper pass so posted work on the final screen runs before its texts are read.
        ShopServerRule.idleUntil(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size, set by the @Config screen of 360x640 dp at xhdpi
        // (2x), which is at most 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        // An invisible view is skipped together with its whole subtree, so visible children of a
        // hidden parent are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so input fields still show up in the
            // listing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
