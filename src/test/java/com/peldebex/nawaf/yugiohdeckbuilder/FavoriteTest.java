/*
 * Exercises the favourites screen under Robolectric. The main activity is switched to its
 * favourites page, and a card detail activity is built separately from an intent so its star can
 * be clicked. The favourites list is checked only after the main activity is paused and resumed.
 * The second star click reuses the intent that tapping the listed row started, so it unmarks the
 * same card.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FavoriteTest extends AppTest {

    // marks or unmarks the card through the star of its detail screen
    private static void clickStar(Intent detail) {
        // The detail activity is built directly from the intent, since Robolectric does not launch
        // activities that another one starts; setup takes it through create, start and resume.
        CardDetailActivity activity = Robolectric.buildActivity(CardDetailActivity.class, detail).setup().get();
        // The star view may exist only once the card has loaded, so clicking earlier would fail on
        // a null view.
        waitUntil(() -> activity.findViewById(R.id.favCard) != null);
        activity.findViewById(R.id.favCard).performClick();
    }

    @Test
    public void favouritesFollowTheStarOfTheCardDetail() throws Exception {
        // The controller is kept, not just the activity, so that the test can pause and resume it
        // later.
        ActivityController<MainActivity> controller = startMainController();
        MainActivity main = controller.get();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_favorite));
        idle();
        assertEquals("Favorite list is empty!", ShadowToast.getTextOfLatestToast());
        assertEquals("Favorite", main.getSupportActionBar().getTitle());
        assertEquals(0, itemCount(main, R.id.favorite_recyclerView));

        clickStar(new Intent(main, CardDetailActivity.class).putExtra("card_id", 1).putExtra("cardType_id", 3));
        assertEquals("Card Added to favorite.", ShadowToast.getTextOfLatestToast());
        // The favourites are checked only after this pause and resume; until then the count would
        // still read 0.
        controller.pause().resume();
        idle();
        assertEquals(1, itemCount(main, R.id.favorite_recyclerView));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.favorite_recyclerView);
        // The adapter can report 1 item before the row is laid out, so the test waits for the
        // child before reading its name.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Blue-Eyes White Dragon", ((TextView) list.getChildAt(0).findViewById(R.id.card_name)).getText());
        savePng(main.getWindow().getDecorView(), "favorites");

        list.getChildAt(0).performClick();
        // getNextStartedActivity returns the intent the row click launched, which carries that
        // card's ids, so this click turns the same star off.
        clickStar(shadowOf(main).getNextStartedActivity());
        controller.pause().resume();
        idle();
        assertEquals(0, itemCount(main, R.id.favorite_recyclerView));
    }
}
