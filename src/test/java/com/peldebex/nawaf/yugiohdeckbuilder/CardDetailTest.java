/*
 * Opens card pages the way the card list does and checks what each kind of card shows. It also
 * exercises the plus and minus buttons against the current deck, the deck size and copy limits,
 * and the favourite toggle. newDeck sets the current deck preference that the page's buttons act
 * on, and fill stores deck rows directly through the provider. Results are checked both in the
 * page's counters and toasts and in the database, and a page opened again reads back what was
 * stored.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;
import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CardDetailTest extends AppTest {

    /**
     * The page's fields live in a pager fragment that appears after setup, so the helper waits
     * until the card name view exists.
     */
    private static CardDetailActivity open(Intent intent) {
        CardDetailActivity detail = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        waitUntil(() -> detail.findViewById(R.id.detailTxt_cardName) != null);
        return detail;
    }

    // the extras the card list puts on its click
    private static CardDetailActivity open(int cardId) {
        // The card type is read from the database, just as the list sends it, because the activity
        // uses it to pick which detail fragment to show.
        return open(new Intent(app(), CardDetailActivity.class).putExtra("card_id", cardId)
                .putExtra("cardType_id", Utils.DeckDatabase.getCardById(app(), cardId).getCardType()));
    }

    private static Fragment page(CardDetailActivity detail) {
        // The pager's first page is found by the tag the support FragmentPagerAdapter gives it:
        // android:switcher, the pager id and position 0.
        return detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.cardDetail_view_pager + ":0");
    }

    private static String text(CardDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static void click(CardDetailActivity detail, int id) {
        detail.findViewById(id).performClick();
    }

    /**
     * The new deck's id is parsed from the uri the insert returns, and the deck is made current so
     * the page's add and remove buttons use it.
     */
    private static int newDeck(String name) {
        ContentValues deck = new ContentValues();
        deck.put("name", name);
        int deckId = (int) ContentUris.parseId(app().getContentResolver().insert(DatabaseContract.DeckContract.CONTENT_URI, deck));
        Utils.AppPreferences.setCurrentDeck(app(), deckId);
        return deckId;
    }

    /**
     * Rows go straight to the provider rather than through addCardToDeck, so one card, id 2, can
     * fill a whole part. inPart selects the part, and the limits test uses 1, 2 and 3.
     */
    private static void fill(int deckId, int inPart, int rows) {
        for (int i = 0; i < rows; i++) {
            ContentValues row = new ContentValues();
            row.put("deck_id", deckId);
            row.put("card_id", 2);
            row.put("inPart", inPart);
            app().getContentResolver().insert(DatabaseContract.DeckCardContract.CONTENT_URI, row);
        }
    }

    /**
     * The first list row opens the detail page for the card tested first below; the test then
     * opens cards by id to check level, scale, link, spell and trap layouts.
     */
    @Test
    public void tappedCardOpensThePageOfItsKind() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.card_recycler_list);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        CardDetailActivity ash = open(shadowOf(main).getNextStartedActivity());
        assertTrue(page(ash) instanceof CardDetailFragment);
        assertEquals("Ash Blossom & Joyous Spring", text(ash, R.id.detailTxt_cardName));
        assertEquals("0 / 1800", text(ash, R.id.detailTxt_atfDef));
        assertEquals("Zombie / Tuner / Effect", text(ash, R.id.detail_cardType));
        assertEquals("3", text(ash, R.id.detailTxt_starNumber));
        assertTrue(text(ash, R.id.detailTxt_cardLore).startsWith("When a card or effect"));
        waitUntil(() -> ((ViewGroup) ash.findViewById(R.id.detail_cardImg)).getChildCount() > 0
                && ((ImageView) ash.findViewById(R.id.card_maker_art)).getDrawable() != null);
        savePng(ash.getWindow().getDecorView(), "card-detail");

        // Card 27 shows level 4 on the star line.
        assertEquals("4", text(open(27), R.id.detailTxt_starNumber));
        CardDetailActivity pendulum = open(29);
        assertEquals("4", text(pendulum, R.id.detailTxt_scaleNumber));
        // The pendulum card's lore holds both texts separated by a blank line.
        assertTrue(text(pendulum, R.id.detailTxt_cardLore).contains("\n\nBattle damage you take"));
        CardDetailActivity link = open(31);
        // For a link card the header and value pair ATK with the link rating instead of DEF.
        assertEquals("ATK / LINK: ", text(link, R.id.atk_def_header));
        assertEquals("2300 / 3", text(link, R.id.detailTxt_atfDef));

        CardDetailActivity spell = open(39);
        // A spell opens the spell/trap fragment instead of the monster one.
        assertTrue(page(spell) instanceof SpellTrapDetailFragment);
        assertEquals("Spell Card", text(spell, R.id.detailTxt_cardType));
        assertEquals("Quick-Play", text(spell, R.id.detailTxt_property));
        assertEquals("TCG: Semi-Limited", text(spell, R.id.tcgHead));
        // The card type image loads asynchronously, so the test waits for its drawable.
        waitUntil(() -> ((ImageView) spell.findViewById(R.id.detail_cardType)).getDrawable() != null);
        CardDetailActivity trap = open(44);
        assertEquals("Trap Card", text(trap, R.id.detailTxt_cardType));
        assertEquals("Normal", text(trap, R.id.detailTxt_property));
    }

    /**
     * Uses card 1: a refused add, two main adds, one side add, then removes until the side count
     * is 0. Counters, database and a reopened page must all agree on one main copy.
     */
    @Test
    public void plusAndMinusChangeTheCurrentDeckAndItsCounters() {
        CardDetailActivity detail = open(1);
        click(detail, R.id.mainDeck_add);
        // No current deck exists yet, so the add is refused with a toast.
        assertEquals("Please create deck first.", ShadowToast.getTextOfLatestToast());
        int deckId = newDeck("Plus and minus");
        click(detail, R.id.mainDeck_add);
        click(detail, R.id.mainDeck_add);
        assertEquals("Card added to the deck.", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.sideDeck_add);
        assertEquals("2", text(detail, R.id.mainDeck_counter));
        assertEquals("1", text(detail, R.id.sideDeck_counter));
        click(detail, R.id.mainDeck_remove);
        assertEquals("Card deleted from the deck.", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.sideDeck_remove);
        // Removing again when the side count is already 0 leaves it at 0.
        click(detail, R.id.sideDeck_remove);
        assertEquals("1", text(detail, R.id.mainDeck_counter));
        assertEquals("0", text(detail, R.id.sideDeck_counter));
        assertEquals(1, Deck.countInMainDeck(app(), deckId, 1));
        assertEquals(0, Deck.countInSideDeck(app(), deckId, 1));
        // A freshly opened page reads the count from the database, not from the first page.
        assertEquals("1", text(open(1), R.id.mainDeck_counter));
    }

    @Test
    public void cardPictureAndPreviewOpenTheirDialogs() {
        CardDetailActivity detail = open(31);
        click(detail, R.id.detail_cardImg);
        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(card.isShowing());
        // The card dialog draws its card asynchronously, so the test waits for the frame's child
        // and its art.
        waitUntil(() -> ((ViewGroup) card.findViewById(R.id.preview_frame)).getChildCount() > 0
                && ((ImageView) card.findViewById(R.id.card_maker_art)).getDrawable() != null);
        click(detail, R.id.previewLayout);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        // The preview opens a second dialog rather than reusing the card dialog.
        assertTrue(preview != card && preview.isShowing());
        // The preview image is ready once its progress bar is gone.
        waitUntil(() -> preview.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(((ImageView) preview.findViewById(R.id.preview_img)).getDrawable() != null);
    }

    @Test
    public void deckLimitsAndCopiesHoldPerDeckButNotForFavorite() {
        int full = newDeck("Full");
        // Parts 1, 2 and 3 are filled to 60, 15 and 15, the limits the toasts below name for the
        // main, side and extra decks.
        fill(full, 1, 60);
        fill(full, 2, 15);
        fill(full, 3, 15);
        CardDetailActivity detail = open(1);
        click(detail, R.id.mainDeck_add);
        assertEquals("Main deck can have maximum of 60 cards.", ShadowToast.getTextOfLatestToast());
        // The refused add leaves the counter at 0, because the 60 stored rows are copies of card
        // 2, not card 1.
        assertEquals("0", text(detail, R.id.mainDeck_counter));
        click(detail, R.id.sideDeck_add);
        assertEquals("Side deck can have maximum of 15 cards.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(detail, R.id.sideDeck_counter));
        Card gaia = Utils.DeckDatabase.getCardById(app(), 17);
        // Card 17 is refused with the extra deck message, so addCardToDeck routes that card to the
        // extra part.
        assertFalse(Utils.DeckDatabase.addCardToDeck(app(), full, gaia));
        assertEquals("Extra deck can have maximum of 15 cards.", ShadowToast.getTextOfLatestToast());

        Card blueEyes = Utils.DeckDatabase.getCardById(app(), 1);
        int copies = newDeck("Copies");
        assertTrue(Utils.DeckDatabase.addCardToDeck(app(), copies, blueEyes));
        assertTrue(Utils.DeckDatabase.addCardToDeck(app(), copies, blueEyes));
        assertTrue(Utils.DeckDatabase.addCardToSideDeck(app(), copies, blueEyes));
        // Two main copies plus one side copy already make three, so a fourth in main is refused.
        // The copy limit therefore counts main and side together.
        assertFalse(Utils.DeckDatabase.addCardToDeck(app(), copies, blueEyes));
        assertEquals("Max number to add card in deck is 3.", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts proves that the next refusal shows a toast of its own.
        ShadowToast.reset();
        assertFalse(Utils.DeckDatabase.addCardToSideDeck(app(), copies, blueEyes));
        assertEquals("Max number to add card in deck is 3.", ShadowToast.getTextOfLatestToast());
        // The same card still goes into another deck, so copies are counted per deck.
        assertTrue(Utils.DeckDatabase.addCardToDeck(app(), newDeck("Other"), blueEyes));
        int favorite = Utils.DeckDatabase.getDeckIdByName(app(), "Favorite");
        // The Favorite deck takes four copies without hitting the three-copy limit.
        for (int i = 0; i < 4; i++)
            assertTrue(Utils.DeckDatabase.addCardToDeck(app(), favorite, blueEyes));
    }

    @Test
    public void favouriteButtonOfASpellTrapPageTogglesBothWays() {
        // Card 44 opens a spell/trap page that is not in favourites yet.
        CardDetailActivity detail = open(44);
        ShineButton star = (ShineButton) detail.findViewById(R.id.favCard);
        assertFalse(star.isChecked());
        star.performClick();
        assertEquals("Card Added to favorite.", ShadowToast.getTextOfLatestToast());
        Card mirrorForce = Utils.DeckDatabase.getCardById(app(), 44);
        assertTrue(Utils.DeckDatabase.isCardInFavorite(app(), mirrorForce));
        // A newly opened page shows the star checked, so the state comes from the database.
        ShineButton again = (ShineButton) open(44).findViewById(R.id.favCard);
        assertTrue(again.isChecked());
        again.performClick();
        // Clicking again unchecks the star and removes the card from favourites.
        assertFalse(again.isChecked());
        assertFalse(Utils.DeckDatabase.isCardInFavorite(app(), mirrorForce));
    }
}
