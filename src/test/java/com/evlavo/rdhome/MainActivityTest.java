/*
 * Checks in Robolectric that the launcher activity, started when no terms have been accepted,
 * hands off to the login screen and finishes itself.
 */
package com.evlavo.rdhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutAcceptedTermsTheLauncherOpensLogin() {
        // setup() runs create, start and resume, so the redirect has been issued by the time the
        // shadow is asked for the next started activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ShopServerRule.launcher()).setup();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
