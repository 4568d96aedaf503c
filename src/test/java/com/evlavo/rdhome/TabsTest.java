/*
 * Checks that MainActivity opens on HomeFragment and that clicking each bottom-navigation item
 * puts the matching fragment into fragment_container with a shown view. The tabs and screens
 * arrays pair by index, and Home comes last so that returning to the first tab is checked as well.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bottom navigation opens Home first, then each tab's screen. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Rule
    public ShopServerRule shop = new ShopServerRule();

    @Test
    public void eachTabOpensItsScreen() {
        ShopServerRule.signInMaria();
        MainActivity activity = ShopServerRule.launch();
        // The fragment is looked up again on every pass, because the container's fragment and its
        // view exist only after the transaction runs.
        idleUntil(() -> shown(activity) instanceof HomeFragment && shown(activity).getView() != null);

        int[] tabs = {R.id.nav_catalog, R.id.nav_inquire, R.id.nav_account, R.id.nav_home};
        Class<?>[] screens = {CatalogFragment.class, InquireFragment.class, ProfileFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            Class<?> screen = screens[i];
            activity.findViewById(tabs[i]).performClick();
            // The test waits for both the right fragment class and its view, since the view is
            // created after the fragment is attached.
            idleUntil(() -> screen.isInstance(shown(activity)) && shown(activity).getView() != null);
            assertTrue(shown(activity).getView().isShown());
        }
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
