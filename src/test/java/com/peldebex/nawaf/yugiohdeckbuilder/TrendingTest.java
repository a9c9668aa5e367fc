/*
 * Checks the trending page of the main activity, a view pager of three tabs (rising, falling and
 * top 100), each a fragment holding a card list. firstRow turns the pager to a tab, finds that
 * tab's fragment by the tag the pager adapter registers it under, and waits until its first row is
 * drawn with a picture. The second test sets the proxy port to one where nothing listens so the
 * fetches fail. It then restores the port and shows that the top 100 tab fetches again when turned
 * to.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TrendingTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Turns to the tab and waits for its first card to be drawn. */
    private static View firstRow(MainActivity main, int tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_view_pager);
        // Only one title is clicked, moving one page forward, so tabs must be visited in the order
        // 0, 1, 2.
        if (tab > 0)
            ((ViewGroup) main.findViewById(R.id.pager_strip)).getChildAt(2).performClick(); // the next tab's title
        waitUntil(() -> {
            pager.computeScroll(); // what each drawn frame does
            // The target offset is the tab index times the page width, so tab 2 is reached at
            // twice the width.
            return pager.getScrollX() == tab * pager.getWidth();
        });
        Fragment trending = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Pager fragments are registered under "android:switcher:" plus the pager id and the
        // position, which finds the fragment of the given tab.
        Fragment page = trending.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_view_pager + ":" + tab);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.favorite_recyclerView);
        waitUntil(() -> list.getChildCount() > 0 && ((ViewGroup) list.getChildAt(0).findViewById(R.id.cardImg_frame)).getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static int count(View row) {
        // The count comes from the adapter, not from the drawn rows, so it includes rows that are
        // not on screen.
        return ((RecyclerView) row.getParent()).getAdapter().getItemCount();
    }

    // the stand-in's lists also hold print tags the database does not know (IOC-EN025 rises most,
    // IOC-EN065 falls most): those are skipped
    @Test
    public void risingFallingAndTop100ListTheKnownCards() throws Exception {
        MainActivity main = startMain();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_trending));
        idle();
        View rising = firstRow(main, 0);
        assertEquals("Link Spider", text(rising, R.id.card_name));
        assertEquals("YS17-EN042 (Common)", text(rising, R.id.card_info));
        assertEquals("Starter Deck: Link Strike", text(rising, R.id.card_price_boosterName));
        assertEquals("Price: 1.4 $US", text(rising, R.id.price_value));
        assertEquals("Shift: ↑ 27%", text(rising, R.id.shift_value));
        assertEquals(8, count(rising));
        savePng(main.getWindow().getDecorView(), "trending-rising");

        View falling = firstRow(main, 1);
        assertEquals("Firewall Dragon", text(falling, R.id.card_name));
        assertEquals("Shift: ↓ -24%", text(falling, R.id.shift_value));
        // A falling shift is drawn in plain red.
        assertEquals(Color.RED, ((TextView) falling.findViewById(R.id.shift_value)).getCurrentTextColor());
        assertEquals(8, count(falling));

        View top = firstRow(main, 2);
        assertEquals("Blue-Eyes White Dragon", text(top, R.id.card_name));
        assertEquals("Price: 84.5 $US", text(top, R.id.price_value));
        assertEquals(52, count(top));
        savePng(main.getWindow().getDecorView(), "trending-top100");
    }

    // with no answer from the price server the lists say so, and top 100 loads when turned to again
    @Test
    public void aFailedFetchIsToldAndTop100IsFetchedAgain() throws Exception {
        MainActivity main = startMain();
        String notice = main.getString(R.string.noResponseFromServer_checkInternetConn);
        String port = System.getProperty("http.proxyPort");
        // The fetches started while this is set fail; finally restores the port even if a wait
        // fails, so later requests reach the server.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        try {
            main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_trending));
            waitUntil(() -> notice.equals(ShadowToast.getTextOfLatestToast()));
            ((ViewPager) main.findViewById(R.id.fragment_view_pager)).setCurrentItem(2);
            // The second toast comes from the top 100 tab's own failed fetch once it is turned to.
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        ((ViewPager) main.findViewById(R.id.fragment_view_pager)).setCurrentItem(1);
        assertEquals(52, count(firstRow(main, 2)));
    }
}
