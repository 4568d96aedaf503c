package com.evlavo.rdhome;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Small steps the tests share: let pending layout passes run, read texts and lists' rows, type and click. */
final class Ui {

    private Ui() {
    }

    /** A session as "Continue as guest" leaves it, terms accepted. */
    static void guest() {
        SessionManager session = new SessionManager(ShopServerRule.context());
        session.startGuestSession();
        session.setTermsAccepted(true);
    }

    /** Runs the main looper a little past now, so posted layout passes (frames) run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper for this long in real time, so what the network still delivers arrives. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ShopServerRule.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The row shown for an adapter position, scrolling to it first when needed. */
    static View item(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            settle();
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no row at " + position, holder);
        return holder.itemView;
    }

    /** The row at an adapter position, after the pending layout pass. */
    static View row(RecyclerView list, int position) {
        settle();
        return item(list, position);
    }

    /** The Catalog tab, once loaded, and in it the card of the product named. */
    static View catalogCard(Activity main, String name) {
        main.findViewById(R.id.nav_catalog).performClick();
        ShopServerRule.idleUntil(() -> main.findViewById(R.id.recyclerViewCatalog) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerViewCatalog)).getAdapter().getItemCount() > 0);
        RecyclerView grid = main.findViewById(R.id.recyclerViewCatalog);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View card = row(grid, i);
            if (name.equals(text(card, R.id.product_name))) return card;
        }
        throw new AssertionError("no product " + name);
    }

    /** The given view's text in each laid-out row, top to bottom. */
    static List<String> texts(RecyclerView recycler, int id) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            out.add(text(recycler.getChildAt(i), id));
        }
        return out;
    }

    /** What a pull on the list does: the refresh layout calls its listener. */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static RecyclerView pages(ViewPager2 pager) {
        return (RecyclerView) pager.getChildAt(0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The first view of the class in the tree, depth first. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
