/*
 * Starts the launcher past the visitor screen, then checks that its card list loads 47 rows from
 * the database and draws the first card with a name and art.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import org.junit.Test;

public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsTheCardListFromTheDatabase() throws Exception {
        final MainActivity main = startMain();
        // The list fills in asynchronously, so the test runs the looper until the adapter has
        // items.
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) > 0);
        assertEquals(47, itemCount(main, R.id.card_recycler_list));
        assertEquals("Card List", main.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.card_recycler_list);
        // A row can exist before its art is drawn, so reading the name waits for firstCardDrawn.
        waitUntil(() -> firstCardDrawn(list));
        TextView firstName = (TextView) list.getChildAt(0).findViewById(R.id.card_name);
        assertTrue(firstName.getText().length() > 0);
        savePng(main.getWindow().getDecorView(), "start-screen");
    }
}
