/*
 * Covers display settings and ads. Anime mode and HQ images are switched on from the options menu
 * and checked on the first card of the card list; HQ is checked by reading, through reflection,
 * the urls held in Picasso's memory cache. The ad tests count card detail openings and calls of
 * App.onAdTrigger. They show that the app's own ad dialog appears on the fourth trigger, counts
 * down before its close view appears, and sends a picture tap to a market page. A banner then
 * takes its height at the bottom of the detail screen.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class SettingsAdsTest extends AppTest {

    /**
     * idle comes first so that a redraw queued by a menu click has started before the wait on the
     * first row begins.
     */
    private static View firstCard(MainActivity main) {
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.card_recycler_list);
        waitUntil(() -> firstCardDrawn(list));
        return list.getChildAt(0);
    }

    // the keys of Picasso's memory cache: the urls of the pictures shown
    private static String shownUrls() throws Exception {
        // Picasso keeps its memory cache in a private field named cache, and that object wraps an
        // LruCache in a field of the same name, so two reflective reads are needed; a missing
        // field throws NoSuchFieldException.
        Field cache = Picasso.class.getDeclaredField("cache");
        cache.setAccessible(true);
        Object lru = cache.get(Picasso.get());
        Field map = lru.getClass().getDeclaredField("cache");
        map.setAccessible(true);
        return ((LruCache<?, ?>) map.get(lru)).snapshot().keySet().toString();
    }

    // anime mode draws the cards on the cardjp frames, HQ loads the cards_HQ pictures; the menu shows both checked
    @Test
    public void animeAndHqFromTheMenuRedrawTheCards() throws Exception {
        MainActivity main = startMain();
        // A card drawn on the normal frame has no anime_atk view, so null shows anime mode is off
        // at start.
        assertNull(firstCard(main).findViewById(R.id.anime_atk));
        shadowOf(main).clickMenuItem(R.id.anime_mode);
        View anime = firstCard(main);
        assertEquals("0", ((TextView) anime.findViewById(R.id.anime_atk)).getText());
        savePng(anime, "anime-card");
        assertFalse(shownUrls().contains("cards_HQ"));

        shadowOf(main).clickMenuItem(R.id.hq_images);
        firstCard(main);
        // HQ pictures load asynchronously, so the wait polls the cache keys; the checked
        // reflection exception is rethrown unchecked because the condition lambda cannot throw it.
        waitUntil(() -> {
            try {
                return shownUrls().contains("images.example/ygodeck/images/cards_HQ/?card=11&w=");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The menu is rebuilt so that the checked states read below are the ones it is built with,
        // not leftovers from the clicks.
        main.invalidateOptionsMenu();
        assertTrue(main.getOptionsMenu().findItem(R.id.anime_mode).isChecked());
        assertTrue(main.getOptionsMenu().findItem(R.id.hq_images).isChecked());
    }

    // every 4th card detail shows the app's own ad: countdown, then close; a tap on the picture opens its store page
    @Test
    public void fourthCardDetailShowsTheAdAndTheBanner() throws Exception {
        MainActivity main = startMain();
        CardDetailActivity detail = null;
        // Each pass builds a detail activity from the intent that the click started, and the ad
        // must be absent before each of the four clicks, that is, after the first three openings.
        for (int i = 1; i <= 4; i++) {
            assertFalse(ShadowDialog.getLatestDialog() instanceof AdsDialog);
            firstCard(main).performClick();
            detail = Robolectric.buildActivity(CardDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        }
        AdsDialog ad = (AdsDialog) ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        View close = ad.findViewById(R.id.close);
        // The close view stays invisible during the countdown, and a tap on the picture during it
        // does not close the dialog.
        assertEquals(View.INVISIBLE, close.getVisibility());
        ad.findViewById(R.id.ads_img).performClick();
        assertTrue(ad.isShowing());
        waitUntil(() -> close.getVisibility() == View.VISIBLE);
        assertEquals("0", ((TextView) ad.findViewById(R.id.timer)).getText());
        savePng(ad.getWindow().getDecorView(), "ads-dialog");
        // Once the timer reads 0, a tap on the picture closes the dialog and has the detail
        // activity start a market link for the ad's package.
        ad.findViewById(R.id.ads_img).performClick();
        assertFalse(ad.isShowing());
        assertEquals("market://details?id=" + AdsDialog.packageName, shadowOf(detail).getNextStartedActivity().getDataString());

        View banner = detail.findViewById(R.id.constraintLayout_cardActivity).findViewWithTag("banner");
        // The banner's height and the bottom padding of the detail layout are the same value, so
        // the content ends above the banner.
        assertEquals(App.getBannerHeight(detail), banner.getLayoutParams().height);
        assertEquals(App.getBannerHeight(detail), detail.findViewById(R.id.cardDetail_linearLayout).getPaddingBottom());
        savePng(detail.getWindow().getDecorView(), "card-detail-banner");
    }

    // the 4th and 8th trigger show the ad, not when the advertised app is installed
    @Test
    public void adEveryFourthTriggerUnlessItsAppIsInstalled() {
        // A bare activity is enough to host the ad dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        App app = (App) app();
        String shownAt = "";
        for (int i = 1; i <= 8; i++) {
            // From the fifth trigger on, the advertised package counts as installed, so the eighth
            // trigger shows nothing; shownAt collects each trigger index that opened a new dialog,
            // giving "4".
            if (i == 5) {
                PackageInfo info = new PackageInfo();
                info.packageName = AdsDialog.packageName;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
            Dialog before = ShadowDialog.getLatestDialog();
            app.onAdTrigger(activity);
            if (ShadowDialog.getLatestDialog() != before) shownAt += i;
        }
        assertEquals("4", shownAt);
    }
}
