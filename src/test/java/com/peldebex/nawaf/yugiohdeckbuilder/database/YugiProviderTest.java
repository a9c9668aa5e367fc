/*
 * Runs under Robolectric and checks that the app's content provider round-trips a deck through the
 * DeckContract URI. It also checks that card 1 is readable through its id-appended CardContract
 * URI, and that Utils.DeckDatabase.queryDeckCards returns a row whose _id is 1 after a deck-card
 * row is inserted.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.peldebex.nawaf.yugiohdeckbuilder.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YugiProviderTest {

    @Test
    public void deckAndItsCardAnswerUnderTheContractUris() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues deck = new ContentValues();
        deck.put("name", "Dragons");
        Uri deckUri = context.getContentResolver().insert(DatabaseContract.DeckContract.CONTENT_URI, deck);
        // The provider's insert returns the new row's URI, and parseId takes its trailing id,
        // which the deck-card row and the later queries key on.
        int deckId = (int) ContentUris.parseId(deckUri);

        ContentValues deckCard = new ContentValues();
        deckCard.put("deck_id", deckId);
        deckCard.put("card_id", 1);
        deckCard.put("inPart", 1);
        context.getContentResolver().insert(DatabaseContract.DeckCardContract.CONTENT_URI, deckCard);

        Cursor decks = context.getContentResolver().query(DatabaseContract.DeckContract.CONTENT_URI,
                new String[]{"id"}, "name = ?", new String[]{"Dragons"}, null);
        // A fresh cursor sits before its first row, so moveToNext must run before any get call.
        decks.moveToNext();
        assertEquals(deckId, decks.getInt(0));

        // The test never inserts card 1, so this check holds only if the database already holds
        // that card under this name.
        Cursor card = context.getContentResolver().query(
                ContentUris.withAppendedId(DatabaseContract.CardContract.CONTENT_URI, 1),
                DatabaseContract.CardContract.getFullProjection(), null, null, null);
        card.moveToNext();
        assertEquals("Blue-Eyes White Dragon", card.getString(card.getColumnIndex("name")));

        Cursor deckCards = Utils.DeckDatabase.queryDeckCards(context, deckId, 1);
        deckCards.moveToNext();
        assertEquals(1, deckCards.getInt(deckCards.getColumnIndex("_id")));
    }
}
