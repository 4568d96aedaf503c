package com.evlavo.rdhome;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.reflect.Field;
import java.time.Duration;

/** Small steps the browse tests share: let pending layout passes run and read lists' rows. */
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
}
