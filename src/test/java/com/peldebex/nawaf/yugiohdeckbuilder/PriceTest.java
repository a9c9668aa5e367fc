/*
 * Checks the "Versions & Prices" tab of the card detail screen. Each booster version of a card
 * lists its lowest, highest and average price and a percentage shift, and its show button opens a
 * dialog of listings for that version. Every test opens the detail activity from an intent holding
 * the card and card type ids, turns the pager to the prices tab, and waits for the rows to fill.
 * Two tests first edit the database through YugiProvider, leaving a card without versions or
 * giving one print tag two rarities, and then check how prices and listings follow.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PriceTest extends AppTest {
    /**
     * Set by openPrices and read by showListings, so openPrices must run first in each test that
     * opens listings.
     */
    private CardDetailActivity detail;

    /** Opens the card as the card list does and turns to the "Versions & Prices" tab. */
    private ListView openPrices(int cardId, int cardType) {
        Intent intent = new Intent(app(), CardDetailActivity.class).putExtra("card_id", cardId).putExtra("cardType_id", cardType);
        detail = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        // The tab title is clicked only once the card has loaded.
        waitUntil(() -> detail.getCard() != null);
        ((ViewGroup) detail.findViewById(R.id.pager_strip)).getChildAt(2).performClick(); // the next tab's title
        ViewPager pager = (ViewPager) detail.findViewById(R.id.cardDetail_view_pager);
        // The pager moves to the page by a scroll animation that computeScroll advances; the
        // prices page counts as reached when the scroll offset equals one page width, which is
        // page index 1.
        waitUntil(() -> {
            pager.computeScroll(); // what each drawn frame does
            return pager.getScrollX() == pager.getWidth();
        });
        return (ListView) detail.findViewById(R.id.price_list);
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    private static boolean priced(ListView list, int row) {
        // A row counts as priced once it exists and its average is no longer "-", the text it
        // shows while no price is set.
        return list.getChildCount() > row && !"-".equals(text(list.getChildAt(row), R.id.average_value).getText().toString());
    }

    private DialogFragment showListings(View row) {
        row.findViewById(R.id.price_show).performClick();
        idle();
        // idle lets the pending fragment transaction run first; otherwise the lookup by the
        // "dialog" tag could return null.
        return (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void versionsListTheirPricesAndShift() throws Exception {
        ListView list = openPrices(2, 3);
        // Rows fill in asynchronously, so the test waits for both prices and for the first row's
        // picture frame to get a child.
        waitUntil(() -> priced(list, 0) && priced(list, 1)
                && ((ViewGroup) list.getChildAt(0).findViewById(R.id.card_imgFrame)).getChildCount() > 0);
        View up = list.getChildAt(0), down = list.getChildAt(1);
        assertEquals("Legend of Blue Eyes White Dragon", text(up, R.id.booster_name).getText().toString());
        assertEquals("LOB-EN005 (Ultra Rare)", text(up, R.id.printTag_text).getText().toString());
        assertEquals("24.5 $USD", text(up, R.id.lowest_value).getText().toString());
        assertEquals("120 $USD", text(up, R.id.price_value).getText().toString());
        assertEquals("52.75 $USD", text(up, R.id.average_value).getText().toString());
        assertEquals("↑ 5%", text(up, R.id.shift_value).getText().toString());
        // A rising shift is drawn in the priceColor resource, while the falling row below is
        // checked against plain red.
        assertEquals(app().getResources().getColor(R.color.priceColor, null), text(up, R.id.shift_value).getCurrentTextColor());
        assertEquals("SDY-EN006 (Common)", text(down, R.id.printTag_text).getText().toString());
        assertEquals("↓ -4%", text(down, R.id.shift_value).getText().toString());
        assertEquals(Color.RED, text(down, R.id.shift_value).getCurrentTextColor());
        savePng(detail.getWindow().getDecorView(), "versions-and-prices");
    }

    @Test
    public void showPriceListsTheEbayListingsOfTheVersion() throws Exception {
        ListView list = openPrices(2, 3);
        waitUntil(() -> list.getChildCount() > 0);
        DialogFragment dialog = showListings(list.getChildAt(0));
        ListView items = (ListView) dialog.getView().findViewById(R.id.price_list);
        // Both listings must be present and the first one's picture loaded before its texts are
        // read.
        waitUntil(() -> items.getChildCount() == 2 && ((ImageView) items.getChildAt(0).findViewById(R.id.price_img)).getDrawable() != null);
        View cheapest = items.getChildAt(0);
        assertEquals("Dark Magician LOB-EN005 Ultra Rare Legend of Blue Eyes White Dragon Unlimited", text(cheapest, R.id.title_txt).getText().toString());
        assertEquals("$38.63 USD", text(cheapest, R.id.price_txt).getText().toString());
        savePng(dialog.getDialog().getWindow().getDecorView(), "ebay-listings");
    }

    // a card with no versions (update 4 deletes booster 8) shows its eBay listings instead
    @Test
    public void cardWithoutVersionsShowsItsEbayListings() {
        // The delete runs before the activity is built, so the tab reads the edited table.
        YugiProvider.openWritableDatabase(app()).execSQL("delete from card_booster where booster_id = 8");
        // With no version rows the price_list view holds the listings themselves, which is why
        // their titles are read from it.
        ListView items = openPrices(9, 4);
        waitUntil(() -> items.getChildCount() == 2); // the cheapest first
        assertEquals("Sorcerer of Dark Magic MOV-EN003 Secret Rare Yu-Gi-Oh! The Movie Promotional Cards Unlimited",
                text(items.getChildAt(0), R.id.title_txt).getText().toString());
    }

    // one print tag in two rarities: the price of the other rarity is not shown, and the eBay search
    // (name, print tag and rarity) finds nothing
    @Test
    public void pricesAndListingsFollowTheRarity() {
        // The first update sets rarity 8 on the LOB-EN058 rows, and the second moves SDY-EN027's
        // rows onto that same print tag while they keep their own rarity, so card 45 gets two rows
        // sharing one tag.
        YugiProvider.openWritableDatabase(app()).execSQL("update card_booster set rarity = 8 where printTag = 'LOB-EN058'");
        YugiProvider.openWritableDatabase(app()).execSQL("update card_booster set printTag = 'LOB-EN058' where printTag = 'SDY-EN027'");
        ListView list = openPrices(45, 2);
        // prices load one row after the other: once the second has its price the first is done
        waitUntil(() -> priced(list, 1));
        assertEquals("LOB-EN058 (Ultra Rare)", text(list.getChildAt(0), R.id.printTag_text).getText().toString());
        assertEquals("-", text(list.getChildAt(0), R.id.average_value).getText().toString());
        // The second row has a price while the first still shows "-", so the price found for the
        // shared tag is applied only to the matching rarity.
        assertEquals("1.15 $USD", text(list.getChildAt(1), R.id.average_value).getText().toString());

        DialogFragment dialog = showListings(list.getChildAt(0));
        // The empty result is reported by a toast that comes asynchronously, so the list count is
        // checked only after a toast has appeared.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) dialog.getView().findViewById(R.id.price_list)).getCount());
    }
}
