/*
 * Robolectric tests of the local deck manager in MainActivity. Decks come either from the content
 * provider and Utils.DeckDatabase (addDeck) or from the add and rename dialog reached through the
 * drawer header spinner. Checks read back the current deck preference, the action bar title and
 * the rows of gridView_mainDeck. That list holds section headers such as "Main Deck ( 1 / 60 )",
 * each followed by one row per distinct card, and row() turns any of them into one string. save
 * and confirm act on the dialog shown last, so they must follow the click that opens it.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.AddCardActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DeckManagerTest extends AppTest {

    /**
     * Inserts the deck and adds each card with addCardToDeck, which picks the section; card 17
     * lands in the extra deck. A repeated id adds another copy, shown as "x2".
     */
    private static int addDeck(String name, int... cardIds) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // parseId reads the new deck id from the returned row URI.
        int deckId = (int) ContentUris.parseId(app().getContentResolver().insert(DatabaseContract.DeckContract.CONTENT_URI, values));
        for (int cardId : cardIds)
            Utils.DeckDatabase.addCardToDeck(app(), deckId, Utils.DeckDatabase.getCardById(app(), cardId));
        return deckId;
    }

    /**
     * idle lets the drawer's fragment switch finish so the list can be found.
     */
    private static RecyclerView openDecks(MainActivity main) {
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_decks));
        idle();
        return (RecyclerView) main.findViewById(R.id.gridView_mainDeck);
    }

    private static Spinner spinner(MainActivity main) {
        // The deck spinner lives in the navigation drawer's header.
        return (Spinner) main.getNavigationView().getHeaderView(0).findViewById(R.id.deck_spinner);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the name into the latest dialog and saves; idle lets the resulting toast and title
     * change happen.
     */
    private static void save(String name) {
        ((EditText) dialog().findViewById(R.id.editText_deckName)).setText(name);
        dialog().findViewById(R.id.save_deck).performClick();
        idle();
    }

    /**
     * menuId opens a confirmation dialog whose ok_deck button accepts it.
     */
    private static void confirm(MainActivity main, int menuId) {
        shadowOf(main).clickMenuItem(menuId);
        dialog().findViewById(R.id.ok_deck).performClick();
        idle();
    }

    /**
     * Headers are plain TextViews and are read as they are; card rows give name and info joined by
     * a space, for example "Blue-Eyes White Dragon Normal  x2". The position must already be laid
     * out.
     */
    private static String row(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return row instanceof TextView ? ((TextView) row).getText().toString()
                : ((TextView) row.findViewById(R.id.card_name)).getText() + " " + ((TextView) row.findViewById(R.id.card_info)).getText();
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void decksAreAddedChosenRenamedClearedAndDeleted() {
        MainActivity main = startMain();
        Spinner spinner = spinner(main);
        // With no decks yet, clicking the selected entry opens the add dialog.
        spinner.getSelectedView().performClick();
        save("Dragons");
        assertEquals("Deck added successfully!", ShadowToast.getTextOfLatestToast());
        int dragons = Utils.DeckDatabase.getDeckIdByName(main, "Dragons");
        assertEquals(dragons, Utils.AppPreferences.getCurrentDeck(main));

        RecyclerView list = openDecks(main);
        assertTrue(main.getOptionsMenu().findItem(R.id.delete_deck).isVisible());
        // The spinner's last entry opens the add dialog; saving makes the new deck current.
        spinner.getAdapter().getView(spinner.getCount() - 1, null, spinner).performClick();
        save("Spells");
        int spells = Utils.DeckDatabase.getDeckIdByName(main, "Spells");
        assertEquals(spells, Utils.AppPreferences.getCurrentDeck(main));
        assertEquals("Spells", title(main));

        // Position 0 is Dragons, the first deck added.
        spinner.setSelection(0);
        idle();
        assertEquals(dragons, Utils.AppPreferences.getCurrentDeck(main));
        assertEquals("Dragons", title(main));

        shadowOf(main).clickMenuItem(R.id.rename_deck);
        save("Blue Dragons");
        assertEquals("Blue Dragons", title(main));
        assertEquals("Blue Dragons", Utils.DeckDatabase.getDeckName(main, dragons));

        Utils.DeckDatabase.addCardToDeck(main, dragons, Utils.DeckDatabase.getCardById(main, 1));
        confirm(main, R.id.clear_deck);
        assertEquals(0, Deck.countInDeck(main, dragons, 1));
        // Clearing removed card 1, so the main header counts 0.
        assertEquals("Main Deck ( 0 / 60 )", row(list, 0));

        confirm(main, R.id.delete_deck);
        assertEquals(null, Utils.DeckDatabase.getDeckName(main, dragons));
        // Deleting the current Dragons makes the remaining Spells current.
        assertEquals(spells, Utils.AppPreferences.getCurrentDeck(main));
        assertEquals("Spells", title(main));
    }

    @Test
    public void deckManagerShowsTheSectionsAndWhatTheCardDetailAdds() {
        Utils.AppPreferences.setCurrentDeck(app(), addDeck("Burn", 1, 17));
        ActivityController<MainActivity> controller = startMainController();
        MainActivity main = controller.get();
        RecyclerView list = openDecks(main);
        assertEquals("Burn", title(main));
        // Five rows: Main header, card 1, Extra header at 2, card 17, Side header.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Main Deck ( 1 / 60 )", row(list, 0));
        assertEquals("Extra Deck ( 1 / 15 )", row(list, 2));

        // The first toggle gives SPAN_COUNT, so the list started with 1 column.
        shadowOf(main).clickMenuItem(R.id.change_view);
        assertEquals(CardAdapter.SPAN_COUNT, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        shadowOf(main).clickMenuItem(R.id.change_view);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("card_id", 0));
        // Main is paused and stopped so the restart below returns to it as after the detail page.
        controller.pause().stop();
        CardDetailActivity detail = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        waitUntil(() -> detail.findViewById(R.id.mainDeck_add) != null);
        detail.findViewById(R.id.mainDeck_add).performClick();
        controller.restart().start().resume();
        idle();
        // The second copy of card 1 raises the count to 2 and is shown in the same row as "x2".
        assertEquals("Main Deck ( 2 / 60 )", row(list, 0));
        assertEquals("Blue-Eyes White Dragon Normal  x2", row(list, 1));

        shadowOf(main).clickMenuItem(R.id.add_cards);
        assertEquals(AddCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addAndRenameDialogsRefuseEmptyReservedAndTakenNames() {
        addDeck("Dragons");
        MainActivity main = startMain();
        openDecks(main);
        String[] names = {"", "New Deck", "  ", "Favorite", "Dragons"};
        String[] toasts = {"Please enter deck name.", "Please change deck name, This name reserved.",
                "Please enter deck name.", "Please change deck name, This name reserved.",
                "This deck name already exist, Please Choose Another name."};
        Spinner spinner = spinner(main);
        spinner.getAdapter().getView(spinner.getCount() - 1, null, spinner).performClick();
        for (int i = 0; i < names.length; i++) {
            save(names[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // After all refusals the add dialog stays open.
        assertTrue(dialog().isShowing());
        // The spinner still holds only Dragons plus the add entry.
        assertEquals(2, spinner.getCount());

        shadowOf(main).clickMenuItem(R.id.rename_deck);
        for (int i = 0; i < names.length; i++) {
            save(names[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Dragons", title(main));
        assertEquals(2, spinner.getCount());
    }

    @Test
    public void deleteMakesTheFirstRemainingDeckCurrentOrAsksForANewOne() {
        int first = addDeck("First");
        int second = addDeck("Second");
        int third = addDeck("Third");
        Utils.AppPreferences.setCurrentDeck(app(), second);
        MainActivity main = startMain();
        openDecks(main);
        confirm(main, R.id.delete_deck);
        // Second was current; First, the first remaining, becomes current at spinner position 0.
        assertEquals(first, Utils.AppPreferences.getCurrentDeck(main));
        assertEquals("First", title(main));
        assertEquals(0, spinner(main).getSelectedItemPosition());

        confirm(main, R.id.delete_deck);
        assertEquals(third, Utils.AppPreferences.getCurrentDeck(main));
        confirm(main, R.id.delete_deck);
        // With no deck left the preference is -1 and the add dialog opens titled "New Deck".
        assertEquals(-1, Utils.AppPreferences.getCurrentDeck(main));
        assertEquals("New Deck", ((TextView) dialog().findViewById(R.id.title_popUpDeck)).getText().toString());
        assertTrue(dialog().isShowing());
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void cardsGoToTheirSectionsAndHeadersSpanTheGridRow() {
        // Main gets 1, 1, 20, 29, 34, 44 (6 cards, 5 rows) and extra 17, 23, 23, 27, 30, 31 (6
        // cards, 5 rows); with card 39 in the side deck that is 3 headers plus 11 rows, 14 in all.
        int deckId = addDeck("Mixed", 1, 1, 20, 29, 34, 44, 17, 23, 23, 27, 30, 31);
        Utils.DeckDatabase.addCardToSideDeck(app(), deckId, Utils.DeckDatabase.getCardById(app(), 39));
        Utils.AppPreferences.setCurrentDeck(app(), deckId);
        // In grid mode headers span all SPAN_COUNT columns and cards take one each.
        Utils.AppPreferences.setGrid(app(), true);
        MainActivity main = startMain();
        RecyclerView list = openDecks(main);
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals("Main Deck ( 6 / 60 )", row(list, 0));
        assertEquals("Extra Deck ( 6 / 15 )", row(list, 6));
        assertEquals("Side Deck ( 1 / 15 )", row(list, 12));
        assertEquals("Mystical Space Typhoon Spell  x1", row(list, 13));
        StringBuilder extra = new StringBuilder();
        // Extra rows 7 to 11 are only checked for contents, not order.
        for (int position = 7; position < 12; position++)
            extra.append(row(list, position)).append(';');
        assertTrue(extra.toString(), extra.toString().contains("Stardust Dragon Synchro / Effect  x2;"));
        assertTrue(extra.toString().contains("Gaia the Dragon Champion") && extra.toString().contains("Odd-Eyes Rebellion Dragon")
                && extra.toString().contains("Number 39: Utopia") && extra.toString().contains("Decode Talker"));

        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup();
        for (int position = 0; position < 14; position++)
            assertEquals(position == 0 || position == 6 || position == 12 ? CardAdapter.SPAN_COUNT : 1, spans.getSpanSize(position));
    }
}
