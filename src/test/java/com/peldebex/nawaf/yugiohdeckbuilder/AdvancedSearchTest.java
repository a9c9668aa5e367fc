/*
 * Drives the advanced search form in two hosts: the main activity's drawer page, where the button
 * lists matching cards, and the add-card activity, where the same button filters its card list.
 * fill puts the form in a known state by resetting it, choosing the category and then setting the
 * fields. ids then runs the fragment's own SQL through the provider, so each filter branch is
 * checked as an exact, ordered list of card ids without going through any adapter. Within one
 * test, repeated ids calls share one activity, and only the reset keeps them independent.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.AddCardActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvancedSearchTest extends AppTest {

    // resets the form, picks the category, then sets each field (id, value) as its user would
    private static void fill(Activity a, int category, Object... fields) {
        // Resetting first keeps values from an earlier call on the same activity out of the next
        // query.
        a.findViewById(R.id.reset).performClick();
        ((Spinner) a.findViewById(R.id.category_spinner)).setSelection(category);
        // Runs the main looper so the category selection is handled before any field is set.
        idle();
        // fields is read in pairs: an even index holds a view id and the next index holds its
        // value. For example, (R.id.atk_from, "2400", R.id.atk_to, "3000") sets two fields. An odd
        // length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            View v = a.findViewById((Integer) fields[i]);
            // The view's class decides how the value is applied and what type it must have: an
            // Integer position for a Spinner, a Boolean for a CheckBox, otherwise a String. A
            // mismatched value throws ClassCastException, and an id missing from the layout ends
            // in a NullPointerException in the last branch.
            if (v instanceof Spinner)
                ((Spinner) v).setSelection((Integer) fields[i + 1]);
            else if (v instanceof CheckBox)
                ((CheckBox) v).setChecked((Boolean) fields[i + 1]);
            else
                ((EditText) v).setText((String) fields[i + 1]);
        }
    }

    // the ids of the cards the form's query selects
    private static List<Integer> ids(AddCardActivity a, int category, Object... fields) {
        fill(a, category, fields);
        // Assumes the fragment in fragment_container is the advanced search form, which is what
        // the add-card activity shows there.
        AdvanceSearchFragment form = (AdvanceSearchFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The query is run directly, so the result depends only on the SQL the form builds and not
        // on list rendering. It passes no selection arguments.
        Cursor c = YugiProvider.rawQuery(a, form.getSearchQuery(), null);
        List<Integer> ids = new ArrayList<>();
        // Ids are kept in cursor order, so the list assertions also check the order the query
        // returns rows in.
        while (c.moveToNext())
            ids.add(c.getInt(c.getColumnIndex("_id")));
        c.close();
        return ids;
    }

    /**
     * Arrays.asList equals an ArrayList with the same elements in the same order, so list() with
     * no arguments matches an empty result.
     */
    private static List<Integer> list(Integer... ids) {
        return Arrays.asList(ids);
    }

    /**
     * Follows the drawer path. Category 1, card type position 5 and ATK 2400 to 3000 yield two
     * rows, and the second row opens card 23. The test then goes back and searches again without
     * refilling the form.
     */
    @Test
    public void advancedSearchShowsTheSelectedCardsAndOpensThem() throws Exception {
        MainActivity main = startMain();
        // Calls the navigation handler directly rather than opening the drawer.
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_advanced_search));
        idle();
        fill(main, 1, R.id.cardType_spinner, 5, R.id.atk_from, "2400", R.id.atk_to, "3000");
        idle();
        // Only writes target/advanced-search-form.png; nothing is asserted on it.
        savePng(main.getWindow().getDecorView(), "advanced-search-form");
        main.findViewById(R.id.button).performClick();
        idle();
        assertEquals("Advanced Search", main.getSupportActionBar().getTitle());
        // itemCount reads the adapter, which can be ready before rows are laid out, hence the wait
        // for two child views before a row is clicked.
        assertEquals(2, itemCount(main, R.id.favorite_recyclerView));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.favorite_recyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        savePng(main.getWindow().getDecorView(), "advanced-search-result");
        list.getChildAt(1).performClick();
        // Robolectric records the intent rather than starting the detail activity, so its extras
        // can be read here.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(23, detail.getIntExtra("card_id", 0));
        // back at the form, what was entered is still there
        main.onBackPressed();
        idle();
        main.findViewById(R.id.button).performClick();
        idle();
        // The second search still yields two rows, though nothing was refilled, so category, card
        // type and ATK range survived the back press.
        assertEquals(2, itemCount(main, R.id.favorite_recyclerView));
    }

    @Test
    public void theFormKeepsWhatWasEnteredWhenTheScreenTurns() throws Exception {
        ActivityController<MainActivity> controller = startMainController();
        MainActivity main = controller.get();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_advanced_search));
        idle();
        fill(main, 1, R.id.cardType_spinner, 5, R.id.atk_from, "2400", R.id.atk_to, "3000");
        // recreate destroys and rebuilds the activity as a turn would. From here controller.get()
        // returns the new instance, so main refers to the destroyed one.
        controller.recreate();
        idle();
        // The rebuilt form still holds the typed lower ATK bound.
        assertEquals("2400", ((EditText) controller.get().findViewById(R.id.atk_from)).getText().toString());
        controller.get().findViewById(R.id.button).performClick();
        idle();
        assertEquals(2, itemCount(controller.get(), R.id.favorite_recyclerView));
    }

    /**
     * The add-card activity is reached through the decks page's options menu, and the filtered
     * list is then checked.
     */
    @Test
    public void addCardsFiltersTheCardList() throws Exception {
        MainActivity main = startMain();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_decks));
        idle();
        // The add_cards item must be visible on the decks page before it is selected.
        assertTrue(main.getOptionsMenu().findItem(R.id.add_cards).isVisible());
        main.onOptionsItemSelected(main.getOptionsMenu().findItem(R.id.add_cards));
        // Builds the add-card activity from the intent the main activity tried to start, so it
        // gets the same extras.
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Unfiltered, the add-card list holds 47 cards, the same count as the launcher's list.
        assertEquals(47, itemCount(add, R.id.card_recycler_list));
        // In this host the form's button reads Filter.
        assertEquals("Filter", ((Button) add.findViewById(R.id.button)).getText().toString());
        fill(add, 2, R.id.property_attr_spinner, 6);
        add.findViewById(R.id.button).performClick();
        idle();
        // Category 2 with property position 6 leaves one card, matching what the same values give
        // through ids in spellTrapPropertyNameAndStatus.
        assertEquals(1, itemCount(add, R.id.card_recycler_list));
        savePng(add.getWindow().getDecorView(), "add-cards-filtered");
    }

    @Test
    public void cardTypeFilterBranches() {
        AddCardActivity a = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // card type alone, ability with and without a card type
        assertEquals(list(1, 2, 3, 4, 5, 28), ids(a, 1, R.id.cardType_spinner, 1));
        assertEquals(list(12, 13), ids(a, 1, R.id.cardType_spinner, 2, R.id.ability_spinner, 1));
        // Card type 1 matches cards on its own, yet adding ability 1 leaves none, so the two
        // conditions are combined rather than either one sufficing.
        assertEquals(list(), ids(a, 1, R.id.cardType_spinner, 1, R.id.ability_spinner, 1));
        // An ability works without a card type.
        assertEquals(list(16), ids(a, 1, R.id.ability_spinner, 5));
        // tuner alone and within a card type; pendulum alone and within a card type
        assertEquals(list(10, 11), ids(a, 1, R.id.tuner_box, true));
        assertEquals(list(10, 11), ids(a, 1, R.id.cardType_spinner, 2, R.id.tuner_box, true));
        // Tuner within card type 5 gives nothing, while within card type 2 it gives the same two
        // cards as tuner alone.
        assertEquals(list(), ids(a, 1, R.id.cardType_spinner, 5, R.id.tuner_box, true));
        assertEquals(list(28, 29, 30), ids(a, 1, R.id.pendulum_box, true));
        // Pendulum within card type 6 keeps only card 30 of the three pendulum matches.
        assertEquals(list(30), ids(a, 1, R.id.cardType_spinner, 6, R.id.pendulum_box, true));
        assertEquals(list(31, 32, 33), ids(a, 1, R.id.cardType_spinner, 7));
    }

    @Test
    public void rangesAndLinkArrows() {
        AddCardActivity a = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // With both ATK bounds filled, six cards fall in the range.
        assertEquals(list(1, 9, 15, 20, 25, 30), ids(a, 1, R.id.atk_from, "3000", R.id.atk_to, "3300"));
        // With only the lower bound filled, 33 rows match instead of six, so an empty upper field
        // changes how the range is applied.
        assertEquals(33, ids(a, 1, R.id.atk_from, "3000").size());
        // Equal bounds select one exact value, here DEF 0.
        assertEquals(list(19, 21), ids(a, 1, R.id.def_from, "0", R.id.def_to, "0"));
        assertEquals(list(4, 8, 14, 26, 27), ids(a, 1, R.id.levelRank_from, "4", R.id.levelRank_to, "4"));
        assertEquals(list(29, 30), ids(a, 1, R.id.scale_from, "1", R.id.scale_to, "5"));
        assertEquals(list(31, 33), ids(a, 1, R.id.link_from, "3", R.id.link_to, "4"));
        // arrow_bottom alone selects only card 32, although card 33 also has a bottom arrow in the
        // assertion below, so the checked arrows are not matched as a subset.
        assertEquals(list(32), ids(a, 1, R.id.arrow_bottom, true));
        assertEquals(list(31), ids(a, 1, R.id.arrow_top, true, R.id.arrow_bottomRight, true, R.id.arrow_bottomLeft, true));
        assertEquals(list(33), ids(a, 1, R.id.arrow_top, true, R.id.arrow_right, true, R.id.arrow_bottom, true, R.id.arrow_left, true));
        // A top arrow alone matches nothing, even though cards 31 and 33 carry one.
        assertEquals(list(), ids(a, 1, R.id.arrow_top, true));
    }

    @Test
    public void spellTrapPropertyNameAndStatus() {
        AddCardActivity a = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // Category 2 with no other field selects the ten cards 34 to 43.
        assertEquals(list(34, 35, 36, 37, 38, 39, 40, 41, 42, 43), ids(a, 2));
        assertEquals(list(39), ids(a, 2, R.id.property_attr_spinner, 6));
        // Category 3 with property position 3 selects card 47.
        assertEquals(list(47), ids(a, 3, R.id.property_attr_spinner, 3));
        assertEquals(list(34, 35), ids(a, 2, R.id.tcgstatus_spinner, 2));
        // The same spinner position 6 that selects card 39 in category 2 selects five monster ids
        // in category 1, so what the position means depends on the category.
        assertEquals(list(1, 14, 15, 27, 33), ids(a, 1, R.id.property_attr_spinner, 6));
        // Category 0 with one status spinner set selects card 9.
        assertEquals(list(9), ids(a, 0, R.id.tcgocgexec_spinner, 1));
        // A number typed in the name field selects card 1.
        assertEquals(list(1), ids(a, 0, R.id.cardName_editText, "89631139"));
        // Category 0 with both the TCG and OCG status spinners set narrows the result to card 39.
        assertEquals(list(39), ids(a, 0, R.id.tcgstatus_spinner, 4, R.id.ocgstatus_spinner, 1));
        // With isCardText checked, the typed words select cards 6, 9 and 47.
        assertEquals(list(6, 9, 47), ids(a, 0, R.id.cardName_editText, "Trap Card", R.id.isCardText, true));
    }
}
