package com.evlavo.rdhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.evlavo.rdhome.backend.ShopServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts a fresh backend replacement for each test (the app's base URL then points at it) and
 * offers the few steps every job test shares.
 */
public class ShopServerRule extends ExternalResource {

    public ShopServer server;

    @Override
    protected void before() {
        server = ShopServer.start();
    }

    @Override
    protected void after() {
        // Glide and the app's calls outlive the test: what still runs would end in the next test, on
        // this one's views. Glide's loads are stopped; calls (OkHttp names their threads by URL) finish.
        Glide.tearDown();
        long deadline = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("OkHttp http"))) {
            Thread.yield();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive from the network. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A session as LoginActivity leaves it for a signed-in user, terms accepted. */
    public static SessionManager signIn(int userId, String name, String email, String phone, String address) {
        SessionManager session = new SessionManager(context());
        session.saveSession(userId, name, email, phone, address);
        session.setTermsAccepted(true);
        return session;
    }

    /** Maria, the seeded customer with a stored address, signed in. */
    public static void signInMaria() {
        signIn(1, "Maria Santos", "maria@rdhome.test", "09171234567", "12 Mabini St., Brgy. San Roque, Marikina City");
    }

    /** The intent the launcher icon sends. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The app from its launcher, on Home, past the notification permission request. */
    public static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        return main;
    }

    /** Waits until the activity starts another one, then builds that one (it must be cls). */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
