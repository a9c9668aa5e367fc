/*
 * Tests the database update flow of the main activity. A check at start offers new data in a
 * dialog, where cancel leaves the data version at 1, and OK from the update_db menu item applies
 * updates up to version 4 and reloads the card list. A failed fetch, forced by pointing the proxy
 * ports at an unused port, must leave the version at 1 so the update is offered again. The last
 * test reads the database with raw SQL to check each kind of operation the update documents carry.
 * It includes pictures fetched for new cards when online mode is off and the image folder exists.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class UpdateTest extends AppTest {

    /**
     * Waits for a showing dialog other than previous; passing null accepts any showing dialog, as
     * at start.
     */
    private static AlertDialog waitForDialog(AlertDialog previous) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Joins each row's columns with commas and ends the row with a semicolon, so rows (a,b) and
     * (c) give "a,b;c;" and no rows give ""; a column read as null is appended as the text null.
     */
    private static String query(String sql) {
        Cursor cursor = YugiProvider.rawQuery(app(), sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++)
                rows.append(i == 0 ? "" : ",").append(cursor.getString(i));
            rows.append(";");
        }
        cursor.close();
        return rows.toString();
    }

    // the check at start offers the new data; cancel keeps it all; the menu offers it again, OK applies it
    @Test
    public void updateOfferedAtStartAndFromTheMenu() throws Exception {
        MainActivity main = startMain();
        // The list first loads the data as it was, 47 cards, which the applied update later raises
        // to 51.
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 47);
        AlertDialog offer = waitForDialog(null);
        savePng(offer.getWindow().getDecorView(), "update-dialog");
        offer.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(offer.isShowing());
        // Cancel leaves the data version unchanged.
        assertEquals(1, Utils.DeckDatabase.getDataVersion(main));

        shadowOf(main).clickMenuItem(R.id.update_db);
        AlertDialog again = waitForDialog(offer);
        again.findViewById(R.id.dialog_ok).performClick();
        waitUntil(() -> !again.isShowing());
        assertEquals("Database updated successfully !", ShadowToast.getTextOfLatestToast());
        // One OK applies every pending update, taking the version from 1 to 4.
        assertEquals(4, Utils.DeckDatabase.getDataVersion(main));
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 51);

        shadowOf(main).clickMenuItem(R.id.update_db);
        // A further check with nothing left to apply answers with the up-to-date toast instead of
        // a dialog.
        waitUntil(() -> main.getString(R.string.db_up_to_date).equals(ShadowToast.getTextOfLatestToast()));
    }

    // an update whose fetch fails is not recorded as applied: the data version stays, and the menu offers it again
    @Test
    public void failedUpdateIsNotRecordedAndOfferedAgain() throws Exception {
        MainActivity main = startMain();
        AlertDialog offer = waitForDialog(null);
        String port = System.getProperty("https.proxyPort");
        // Both ports point at 1 so that fetches over either scheme fail; finally puts them back
        // even if the wait fails.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        try {
            offer.findViewById(R.id.dialog_ok).performClick();
            waitUntil(() -> !offer.isShowing());
        } finally {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
        assertEquals("Database update failed, please try again.", ShadowToast.getTextOfLatestToast());
        // The failure toast and the unchanged version show that nothing of the update was recorded
        // as applied.
        assertEquals(1, Utils.DeckDatabase.getDataVersion(main));

        shadowOf(main).clickMenuItem(R.id.update_db);
        AlertDialog again = waitForDialog(offer);
        again.findViewById(R.id.dialog_ok).performClick();
        waitUntil(() -> !again.isShowing());
        assertEquals(4, Utils.DeckDatabase.getDataVersion(main));
    }

    // each operation of the update documents 2.txt, 3.txt and 4.txt, seen in the database
    @Test
    public void updateDocumentsInsertUpdateDeleteAndExec() throws Exception {
        // Online mode off plus an existing card_images folder is what has the update fetch
        // pictures for new cards, checked for 51.webp below.
        Utils.AppPreferences.setOnlineMode(app(), false);
        new File(app().getDir("filesdir", Context.MODE_PRIVATE), "card_images").mkdirs();
        MainActivity main = startMain();
        // The first dialog at start is the update offer, and accepting it applies every update
        // document in turn.
        waitForDialog(null).findViewById(R.id.dialog_ok).performClick();
        waitUntil(() -> itemCount(main, R.id.card_recycler_list) == 51);
        // insert: rows of each table, "null" as NULL, and the new cards' pictures when offline
        assertEquals("Kuriboh,4,300,null;", query("select name, cardType_id, atk, rank from card where _id = 49"));
        assertEquals("Cybernetic Revolution,2005-08-17;", query("select name, releaseDate from booster where _id = 18"));
        assertEquals("18,CRV-EN015;", query("select booster_id, printTag from card_booster where card_id = 50"));
        assertTrue(new File(app().getDir("filesdir", Context.MODE_PRIVATE), "card_images/51.webp").length() > 0);
        // update: only the named column of the row
        assertEquals("Witch of the Black Forest,F,S;", query("select name, tcgStatus, ocgStatus from card where _id = 8"));
        // EXEC
        assertEquals("U;", query("select tcgStatus from card where _id = 39"));
        // delete_cardID, then insert again; delete_boosterID; delete
        assertEquals("1,LOB-EN087,1;", query("select booster_id, printTag, rarity from card_booster where card_id = 12"));
        // Booster 8 loses both its card links and its own row, while booster 1 keeps its row and
        // name.
        assertEquals("", query("select * from card_booster where booster_id = 8"));
        assertEquals("", query("select * from booster where _id = 8"));
        assertEquals("Legend of Blue Eyes White Dragon;", query("select name from booster where _id = 1"));
    }
}
