/*
 * Drives the card image pack from the main activity's options menu: one item opens a dialog that
 * shows the pack size and downloads it on OK, and another clears it. Both tests look at the
 * card_images folder inside the app's private filesdir directory. The first test also checks the
 * online-mode preference, which downloading turns off and clearing turns back on. The second test
 * removes the active network to show that neither the dialog's OK nor the menu item downloads
 * anything.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ImagePackTest extends AppTest {

    /**
     * Returns the dialog that the menu click opened; comparing it with the latest dialog from
     * before the click fails the test when no new dialog appeared, rather than letting it reuse an
     * old one.
     */
    private static AlertDialog openFromMenu(MainActivity main, int itemId) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(itemId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(before, dialog);
        return dialog;
    }

    // download: size shown, pack extracted, online mode off, the list draws the pictures from the files; clear undoes it
    @Test
    public void downloadThenClearTheImagePack() throws Exception {
        MainActivity main = startMain();
        File images = new File(main.getDir("filesdir", Context.MODE_PRIVATE), "card_images");
        AlertDialog download = openFromMenu(main, R.id.download_images);
        TextView detail = (TextView) download.findViewById(R.id.dialog_txtV_detail);
        // The size text arrives asynchronously, so OK is pressed only once it is shown.
        waitUntil(() -> detail.getText().toString().startsWith("Total card images size is"));
        savePng(download.getWindow().getDecorView(), "image-pack-dialog");
        download.findViewById(R.id.dialog_ok).performClick();
        download.findViewById(R.id.dialog_cancel).performClick();
        // The file and preference checks run only after the dialog has closed, which here happens
        // after both OK and cancel were pressed.
        waitUntil(() -> !download.isShowing());
        assertTrue(new File(images, "11.webp").length() > 0);
        assertFalse(Utils.AppPreferences.isOnlineMode(main));

        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_cards));
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.card_recycler_list);
        waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.card_maker_art) != null);
        ImageView art = (ImageView) list.getChildAt(0).findViewById(R.id.card_maker_art);
        // The picture must be set and must not carry the "noArt" tag that marks a card without its
        // art.
        assertTrue(art.getDrawable() != null && !"noArt".equals(art.getTag()));
        savePng(list.getChildAt(0), "card-from-image-pack");

        openFromMenu(main, R.id.clear_images).findViewById(R.id.dialog_ok).performClick();
        assertEquals("All card images has been deleted", ShadowToast.getTextOfLatestToast());
        // Clearing removes the whole folder, not just the files in it.
        assertFalse(images.exists());
        assertTrue(Utils.AppPreferences.isOnlineMode(main));

        // After clearing, the download dialog can be opened again, and cancel closes it at once.
        AlertDialog again = openFromMenu(main, R.id.download_images);
        again.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(again.isShowing());
    }

    // no connection: the menu item and the dialog's OK say so and download nothing
    @Test
    public void noConnectionIsToldAndNothingDownloads() {
        MainActivity main = startMain();
        AlertDialog download = openFromMenu(main, R.id.download_images);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports no connection; it is set
        // after the dialog is open, so the OK press is what gets refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        download.findViewById(R.id.dialog_ok).performClick();
        assertEquals("Internet Not Connected", ShadowToast.getTextOfLatestToast());
        download.findViewById(R.id.dialog_cancel).performClick();
        // The reset means the next toast assertion can only pass on a toast shown by the menu
        // click itself.
        ShadowToast.reset();

        shadowOf(main).clickMenuItem(R.id.download_images);
        assertEquals("Internet Not Connected", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the first one, so the menu item opened no new dialog while
        // offline.
        assertEquals(download, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(main.getDir("filesdir", Context.MODE_PRIVATE), "card_images").exists());
    }
}
