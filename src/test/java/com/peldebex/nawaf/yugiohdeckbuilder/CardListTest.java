/*
 * Checks the launcher's card list on a fixed 360 by 640 dp screen: name search narrows and
 * restores the list, the list/grid choice survives into a new activity, and a null cursor leaves
 * no rows. The tests wait on adapter counts and layout passes, because the list reloads
 * asynchronously after each change.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * A fixed screen size keeps the layout positions and span counts the assertions read repeatable.
 */
@Config(qualifiers = "w360dp-h640dp")
public class CardListTest extends AppTest {

    /**
     * Reads the span count, which is 1 in list view and CardAdapter.SPAN_COUNT in grid view.
     */
    private static int span(MainActivity main) {
        return ((GridLayoutManager) ((RecyclerView) main.findViewById(R.id.card_recycler_list)).getLayoutManager()).getSpanCount();
    }

    @Test
    public void searchNarrowsTheListByNameAndTheChosenViewIsKept() throws Exception {
        MainActivity main = startMain();
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 47);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.card_recycler_list);
        // the card keeps its attribute on the right when its art lays it out again
        waitUntil(() -> firstCardDrawn(list) && !list.getChildAt(0).isLayoutRequested());
        View attribute = list.getChildAt(0).findViewById(R.id.monster_maker_attr);
        // The attribute's left edge must lie in the right half of its parent.
        assertTrue(attribute.getLeft() > ((View) attribute.getParent()).getWidth() / 2);

        assertTrue(main.getOptionsMenu().findItem(R.id.searchView).isVisible());
        SearchView search = (SearchView) main.getOptionsMenu().findItem(R.id.searchView).getActionView();
        // An upper-case query matches names containing Eyes, so the match ignores case.
        search.setQuery("EYES", false);
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 6);
        waitUntil(() -> !list.isLayoutRequested() && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.card_name)).getText().toString().contains("Eyes"));
        search.setQuery("no such card", false);
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 0);
        // An empty query restores all 47 cards.
        search.setQuery("", false);
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 47);

        MenuItem changeView = main.getOptionsMenu().findItem(R.id.change_view);
        assertTrue(changeView.isVisible());
        assertEquals(1, span(main));
        main.onOptionsItemSelected(changeView);
        // The same menu item switches to grid view.
        assertEquals(CardAdapter.SPAN_COUNT, span(main));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> itemCount(again, R.id.card_recycler_list) == 47);
        // A newly built activity starts in grid view, so the choice is stored outside the first
        // activity.
        assertEquals(CardAdapter.SPAN_COUNT, span(again));
        again.onOptionsItemSelected(again.getOptionsMenu().findItem(R.id.change_view));
        assertEquals(1, span(again));
        // Switching back also clears the stored preference.
        assertFalse(Utils.AppPreferences.isGrid(again));
    }

    @Test
    public void aNullCursorEmptiesTheShownList() throws Exception {
        MainActivity main = startMain();
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 47);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.card_recycler_list);
        waitUntil(() -> firstCardDrawn(list) && !list.isLayoutRequested());
        ((CardAdapter) list.getAdapter()).swapCursor(null);
        list.scrollBy(0, list.getHeight());
        waitUntil(() -> list.getChildCount() == 0);
    }
}
