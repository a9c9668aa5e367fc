/*
 * End-to-end Robolectric tests of deck sharing. They set up state through the local content
 * provider (localDeck) or by posting forms straight to the deck server (register, share, post),
 * then drive MainActivity's deck manager and cloud tabs and DeckDetailActivity with clicks, and
 * check the result on screen and by querying the server again. The fields main, detail and opening
 * hold the activities under test: open sets main, openDeck sets detail and opening, and view,
 * comments and waitForScore read detail, so openDeck must run before them. Server replies are
 * awaited with waitUntil rather than asserted right after a click. User and deck names take digits
 * from System.nanoTime so repeated runs against the same server do not collide.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.DeckDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import me.gujun.android.taggroup.TagGroup;

public class DeckCloudTest extends AppTest {
    /**
     * Base address of the deck scripts; each call appends a script name such as insert_deck.php.
     */
    private static final String SERVER = "http://deckserver.example/ygodeck/server-db/";
    private MainActivity main;
    private DeckDetailActivity detail;
    /**
     * Controller of the last DeckDetailActivity built by openDeck, kept so a test can recreate or
     * destroy that activity later.
     */
    private ActivityController<DeckDetailActivity> opening;

    /**
     * Posts pairs as a form body and parses the whole reply as one JSON object. pairs alternate
     * key and value, and only values are URL-encoded; for example post(url, "userId", "7") sends
     * "userId=7". An odd count throws on the last key's missing value.
     */
    private static JSONObject post(String url, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // Each pair gets a leading '&' so the loop needs no first-item case, and substring(1)
        // below drops the first one; with no pairs at all substring(1) would throw.
        for (int i = 0; i < pairs.length; i += 2) form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asking for output makes HttpURLConnection send a body, which turns the request into a
        // POST.
        connection.setDoOutput(true);
        // The body stream is closed before the reply is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.substring(1).getBytes("UTF-8"));
        }
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // reply as one token; an empty reply throws NoSuchElementException.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    // the reply LoginFragment hands to App.setCurrentUser
    private static JSONObject register(String name) throws Exception {
        // Each call creates a new account, so callers append nanoTime digits to keep the name
        // unused; the mail address comes from the name and the password is fixed.
        return post("https://server.example/ygodeck/server-db/register_user.php", "username", name, "email", name + "@x.example", "password", "pw");
    }

    private static String uid(JSONObject user) throws Exception {
        // getString throws JSONException if the reply has no data.userID.
        return user.getJSONObject("data").getString("userID");
    }

    // 40 main cards, Stardust Dragon in the extra deck, Mirror Force in the side deck
    private static long share(JSONObject user, String name, String... tags) throws Exception {
        JSONArray cards = new JSONArray();
        // i % 5 cycles ids 1 to 5, so each of the five cards appears 8 times with inPart 1.
        for (int i = 0; i < 40; i++) cards.put(new JSONObject().put("id", 1 + i % 5).put("inPart", 1));
        cards.put(new JSONObject().put("id", 23).put("inPart", 2)).put(new JSONObject().put("id", 44).put("inPart", 3));
        // The reply's deck_id is returned so tests can rate it or comment on it; with no tags the
        // tags field is "[]".
        return post(SERVER + "insert_deck.php", "userid", uid(user), "deckname", name, "image", "6",
                "cards", cards.toString(), "tags", new JSONArray(tags).toString()).getLong("deck_id");
    }

    /**
     * deckId 0 creates a new deck named "My Dragons" and makes it current; any other id appends
     * mainCards main-deck cards to that deck. Card ids cycle 1 to 8. For example localDeck(0, 39)
     * followed by localDeck(id, 1) gives a 40-card main deck.
     */
    private static int localDeck(int deckId, int mainCards) {
        ContentValues values = new ContentValues();
        if (deckId == 0) {
            values.put("name", "My Dragons");
            // The insert returns the new row's URI, whose last path segment is the deck id.
            deckId = Integer.parseInt(app().getContentResolver().insert(DatabaseContract.DeckContract.CONTENT_URI, values).getLastPathSegment());
            Utils.AppPreferences.setCurrentDeck(app(), deckId);
        }
        for (int i = 0; i < mainCards; i++) {
            // A fresh ContentValues per card keeps the deck's "name" out of the card rows.
            values = new ContentValues();
            values.put("deck_id", deckId);
            values.put("card_id", 1 + i % 8);
            values.put("inPart", 1);
            app().getContentResolver().insert(DatabaseContract.DeckCardContract.CONTENT_URI, values);
        }
        return deckId;
    }

    /**
     * Starts MainActivity and selects the drawer item directly; idle lets the fragment switch and
     * its first work settle.
     */
    private void open(int navItem) {
        main = startMain();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(navItem));
        idle();
    }

    // the deck list of a tab: 0 Cloud, 1 My Shared, 2 My Rated
    private RecyclerView tab(int index) {
        ((ViewPager) main.findViewById(R.id.fragment_view_pager)).setCurrentItem(index, false);
        // idle lets the pager attach the chosen page before its fragment is searched for.
        idle();
        // Each child fragment is cast to DeckCloudFragment and matched by its two mode flags:
        // index 0 has both false, 1 only shared, 2 only rated. A child of another type makes the
        // cast throw.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments()) {
            DeckCloudFragment tab = (DeckCloudFragment) f;
            if ((index == 1) == tab.isSharedMode() && (index == 2) == tab.isRatedMode())
                return (RecyclerView) tab.getView().findViewById(R.id.deck_recyclerView);
        }
        // null when no child matches, for example before the tab's fragment exists.
        return null;
    }

    /**
     * Scrolls again on each try until the layout manager has laid out a view for the position,
     * since rows may still be loading, then returns that view.
     */
    private static View row(RecyclerView list, int position) {
        waitUntil(() -> {
            list.scrollToPosition(position);
            return list.getLayoutManager().findViewByPosition(position) != null;
        });
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * wait is true for toasts that follow a server reply and false for ones the click raises at
     * once; the final assertEquals gives a readable failure either way.
     */
    private static void assertToast(int stringId, boolean wait) {
        if (wait) waitUntil(() -> app().getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app().getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    // types into the tag field and clicks a line of the suggestion popup under it
    private static void pickTag(View form, String typed, String suggestion) {
        // Typing brings up the suggestion list; the application's latest popup window is taken to
        // be that list, with a RecyclerView as its content.
        type(form, R.id.tag_editText, typed);
        RecyclerView popup = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A one-element array lets the lambda hand the matching line out, since captured locals
        // must be effectively final.
        View[] line = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < popup.getChildCount(); i++)
                if (text(popup.getChildAt(i), R.id.tag_name).equals(suggestion)) line[0] = popup.getChildAt(i);
            return line[0] != null;
        });
        // Clicking the line adds it to the form's TagGroup, as tags() then shows.
        line[0].performClick();
    }

    private static String tags(View view) {
        // Tags in group order joined by commas, for example "Blue-Eyes,Dark Magician".
        return String.join(",", ((TagGroup) view.findViewById(R.id.tag_group)).getTags());
    }

    @Test
    public void shareDeckFromTheDeckManager() throws Exception {
        // Shares a valid 40-card local deck as a logged-in user and checks the name, cover card id
        // and tags stored on the server.
        JSONObject me = register("sharer" + System.nanoTime());
        App.setCurrentUser(UserAccount.fromJson(me));
        localDeck(0, 40);
        open(R.id.nav_decks);
        shadowOf(main).clickMenuItem(R.id.share_deck);
        View form = main.findViewById(R.id.deckShare_container);
        assertEquals(View.VISIBLE, form.getVisibility());
        type(form, R.id.deckShare_name, "Dragon Flight");
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.gridView_mainDeck);
        // Position 0 is the Main Deck header, so position 2 is a card; clicking it picks the
        // cover.
        row(cards, 2).performClick();
        // The cover id is read from the row's holder so the server check compares against whatever
        // card sits at that position.
        int cover = ((CardAdapter.CardViewHolderBase) cards.getChildViewHolder(row(cards, 2))).card.getId();
        pickTag(form, "blue", "Blue-Eyes");
        // Submits only once the chosen cover has been drawn.
        waitUntil(() -> ((ImageView) form.findViewById(R.id.deckShare_image)).getDrawable() != null);
        click(form, R.id.deckShare_submit);
        assertToast(R.string.deck_shared_success, true);
        assertEquals(View.GONE, form.getVisibility());

        JSONObject shared = post(SERVER + "userSharedDecks.php", "userId", uid(me)).getJSONArray("data").getJSONObject(0);
        // The three fields are compared as one string so a failure shows all of them, for example
        // "Dragon Flight 3 [\"Blue-Eyes\"]".
        assertEquals("Dragon Flight " + cover + " [\"Blue-Eyes\"]", shared.get("deckName") + " " + shared.get("image") + " " + shared.get("tags"));
    }

    @Test
    public void shareRefusesWhatTheCloudDoesNotTake() throws Exception {
        // Goes through the refusals in the order the share action reaches them: main deck size,
        // account, cover, name length, tag limits and a name already taken on the server.
        int deckId = localDeck(0, 39);
        open(R.id.nav_decks);
        View form = main.findViewById(R.id.deckShare_container);
        shadowOf(main).clickMenuItem(R.id.share_deck);
        // 39 cards is refused before the missing account is noticed.
        assertToast(R.string.deck_notValid_mainDeck_40_cards_atLeast, false);
        // One more card makes 40, so the next refusal is the missing account.
        localDeck(deckId, 1);
        shadowOf(main).clickMenuItem(R.id.share_deck);
        assertToast(R.string.must_create_user_account, false);
        assertEquals(View.GONE, form.getVisibility());

        JSONObject me = register("twice" + System.nanoTime());
        // This user already owns a deck called "Taken Name" on the server, for the duplicate check
        // at the end.
        share(me, "Taken Name");
        App.setCurrentUser(UserAccount.fromJson(me));
        shadowOf(main).clickMenuItem(R.id.share_deck);
        // Back closes the open form but leaves the activity running.
        main.onBackPressed();
        assertEquals(View.GONE, form.getVisibility());
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.share_deck);
        type(form, R.id.deckShare_name, "Ab");
        click(form, R.id.deckShare_submit);
        // Without a cover the cover message comes first, even though "Ab" is also too short.
        assertToast(R.string.choose_oneOfCardsBelow_asDeckCover, false);
        row((RecyclerView) main.findViewById(R.id.gridView_mainDeck), 1).performClick();
        click(form, R.id.deckShare_submit);
        // With a cover chosen, the two-letter name is now what is refused.
        assertToast(R.string.deck_name_mustBe_moreThan3, false);

        pickTag(form, "blue", "Blue-Eyes");
        pickTag(form, "dark", "Dark Magician");
        // A 26-letter tag is over the 25 limit and is not added.
        pickTag(form, "abcdefghijklmnopqrstuvwxyz", "abcdefghijklmnopqrstuvwxyz");
        assertToast(R.string.tag_cannotHave_moreThan_25Digits, false);
        pickTag(form, "frog", "Frog");
        pickTag(form, "Own Tag", "Own Tag");
        pickTag(form, "chaos", "Chaos");
        // A fifth tag is refused; the four kept stay in pick order.
        assertToast(R.string.deckCannot_haveMoreThan_4Tags, false);
        assertEquals("Blue-Eyes,Dark Magician,Frog,Own Tag", tags(form));

        type(form, R.id.deckShare_name, "Taken Name");
        click(form, R.id.deckShare_submit);
        assertToast(R.string.duplicate_deckShare_name_changeName, true);
        // The duplicate-name reply leaves the form open for another name.
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void browseTheCloudAndOnesOwnDecks() throws Exception {
        // The modulo keeps the tag at most 11 characters, under the 25 limit, and unique enough
        // per run.
        String tag = "Browse" + System.nanoTime() % 100000;
        JSONObject other = register("o" + tag), me = register("m" + tag);
        for (int i = 1; i <= 21; i++) {
            long deckId = share(other, tag + " " + i, tag, "Blue-Eyes");
            // Only deck 5 is rated, so it leads when the list is sorted by rating.
            if (i == 5) post(SERVER + "rate_deck.php", "deckId", "" + deckId, "userId", uid(me), "rate", "true");
        }
        share(me, tag + " mine");
        App.setCurrentUser(UserAccount.fromJson(me));
        open(R.id.nav_deck_cloud);
        RecyclerView decks = tab(0);
        // Unfiltered, my deck, shared last, is first; the Cloud tab hides its delete button even
        // for my own deck.
        assertEquals(tag + " mine", text(row(decks, 0), R.id.deckItem_name));
        assertEquals(View.GONE, row(decks, 0).findViewById(R.id.deleteDeck).getVisibility());

        shadowOf(main).clickMenuItem(R.id.filter);
        // The filter panel sits two parents above the list.
        View filter = ((View) decks.getParent().getParent()).findViewById(R.id.filter_container);
        assertEquals(View.VISIBLE, filter.getVisibility());
        pickTag(filter, tag, tag);
        click(filter, R.id.filter_button);
        // The tag filter yields a first page of 20 of the 21 decks, newest ("21") first.
        waitUntil(() -> decks.getAdapter().getItemCount() == 20);
        assertEquals(tag + " 21", text(row(decks, 0), R.id.deckItem_name));
        // Reaching the page's last row loads the next page, bringing the count to 21 with deck "1"
        // at the end.
        row(decks, 19);
        waitUntil(() -> decks.getAdapter().getItemCount() == 21);
        assertEquals(tag + " 1", text(row(decks, 20), R.id.deckItem_name));

        ((Spinner) filter.findViewById(R.id.sort_spinner)).setSelection(1);
        // Spinner entry 1 puts deck 5 first with a score of "1".
        click(filter, R.id.filter_button);
        waitUntil(() -> decks.getAdapter().getItemCount() == 20);
        assertEquals(tag + " 5", text(row(decks, 0), R.id.deckItem_name));
        assertEquals("1", text(row(decks, 0), R.id.deckItem_rateText));
        ((TagGroup) row(decks, 0).findViewById(R.id.deckItem_tagGroup)).getChildAt(1).performClick();
        // Clicking a deck's second tag replaces the filter tags with that tag.
        assertEquals("Blue-Eyes", tags(filter));

        RecyclerView rated = tab(2);
        waitUntil(() -> rated.getAdapter().getItemCount() == 1);
        assertEquals(tag + " 5", text(row(rated, 0), R.id.deckItem_name));
        RecyclerView mine = tab(1);
        waitUntil(() -> mine.getAdapter().getItemCount() == 1);
        // Deleting my only shared deck, once confirmed, empties the tab and the server's list.
        row(mine, 0).findViewById(R.id.deleteDeck).performClick();
        confirm();
        assertToast(R.string.deckDelete_successMsg, true);
        assertEquals(0, mine.getAdapter().getItemCount());
        assertEquals(0, post(SERVER + "userSharedDecks.php", "userId", uid(me)).getJSONArray("data").length());
    }

    // taps a deck of the Cloud list; its first frame comes half a second late, so a fast reply comes before it
    private Intent openDeck(int position) {
        // The click asks for the detail activity for a result; Robolectric only records the
        // intent, so the activity is built here from it.
        row(tab(0), position).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        opening = Robolectric.buildActivity(DeckDetailActivity.class, request)
                .create().start().postCreate(null).resume();
        waitMillis(500);
        detail = opening.visible().topActivityResumed(true).get();
        // The intent is returned so the test can pass the detail's result back to main.
        return request;
    }

    private View view(int id) {
        // idle first so queued main-thread work has run before the lookup.
        idle();
        return detail.findViewById(id);
    }

    private RecyclerView comments() {
        return (RecyclerView) view(R.id.comment_recyclerView);
    }

    private void waitForScore(String score) {
        // The score is read from the whole window because the rating view is looked up from the
        // decor view, not a list row.
        waitUntil(() -> score.equals(text(detail.getWindow().getDecorView(), R.id.deckItem_rateText)));
    }

    private void postComment(String text) {
        ((EditText) view(R.id.comment_editText)).setText(text);
        view(R.id.commentButton).performClick();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog; the test fails if none has been
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deckDetailPageCardsRateReportCommentAndBack() throws Exception {
        // Rates, reports and comments on another user's deck, checks the card pages and view
        // toggle, then checks the new score reaches the Cloud list after back.
        String name = "Detail" + System.nanoTime() % 100000;
        JSONObject other = register("o" + name), me = register("m" + name);
        share(other, name, "Blue-Eyes");
        App.setCurrentUser(UserAccount.fromJson(me));
        open(R.id.nav_deck_cloud);
        Intent request = openDeck(0);
        // The pager becomes visible once the deck has loaded.
        waitUntil(() -> view(R.id.deckDetail_view_pager).getVisibility() == View.VISIBLE);
        assertEquals(name, text(detail.getWindow().getDecorView(), R.id.deckItem_name));

        view(R.id.deckItem_rateImage).performClick();
        // A first rating from another user lifts the score to "1".
        waitForScore("1");
        view(R.id.deckPage_redflag).performClick();
        confirm();
        waitUntil(() -> view(R.id.deckPage_redFlagText).getVisibility() != View.VISIBLE);
        postComment("Nice deck");
        waitUntil(() -> comments().getAdapter().getItemCount() == 1);
        assertEquals("Nice deck", text(comments().getChildAt(0), R.id.comment_text));

        ((ViewPager) view(R.id.deckDetail_view_pager)).setCurrentItem(1, false);
        RecyclerView cards = (RecyclerView) view(R.id.gridView_mainDeck);
        // 40 main cards of 5 distinct ids give rows 1 to 5 under the header at 0, so the Extra
        // header is at 6, its card at 7 and the Side header at 8.
        assertEquals("Main Deck ( 40 / 60 )", text(row(cards, 0), R.id.mainTxt));
        assertEquals("Extra Deck ( 1 / 15 )", text(row(cards, 6), R.id.mainTxt));
        assertEquals("Side Deck ( 1 / 15 )", text(row(cards, 8), R.id.mainTxt));
        int span = ((GridLayoutManager) cards.getLayoutManager()).getSpanCount();
        shadowOf(detail).clickMenuItem(R.id.change_view);
        // The toggle swaps between 1 and SPAN_COUNT, whichever was not showing.
        assertEquals(span == 1 ? CardAdapter.SPAN_COUNT : 1, ((GridLayoutManager) cards.getLayoutManager()).getSpanCount());

        detail.onBackPressed();
        // Delivers the detail's result to main as the framework would, so the Cloud row shows the
        // new score.
        shadowOf(main).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
        assertEquals("1", text(row(tab(0), 0), R.id.deckItem_rateText));
    }

    @Test
    public void deckDetailRules() throws Exception {
        // Checks the owner cannot rate or report their own deck, a second tap takes a rating back,
        // empty comments are refused, only one's own comments can be deleted and a long comment
        // opens whole in a dialog.
        String name = "Rules" + System.nanoTime() % 100000;
        JSONObject other = register("o" + name), me = register("m" + name);
        long deckId = share(other, name + " theirs");
        // An eight-line comment, used below to check the full text appears in a dialog.
        post(SERVER + "addComment.php", "deckId", "" + deckId, "userId", uid(other), "text", "1\n2\n3\n4\n5\n6\n7\n8");
        post(SERVER + "addComment.php", "deckId", "" + deckId, "userId", uid(other), "text", "short");
        share(me, name + " mine");
        App.setCurrentUser(UserAccount.fromJson(me));
        open(R.id.nav_deck_cloud);
        // Waits for both decks: mine, shared last, is row 0 and theirs row 1.
        waitUntil(() -> tab(0).getAdapter().getItemCount() > 1);
        openDeck(0);
        view(R.id.deckItem_rateImage).performClick();
        assertToast(R.string.cannot_rate_your_deck, false);
        assertEquals(View.GONE, view(R.id.deckPage_redflag).getVisibility());

        openDeck(1);
        waitUntil(() -> comments().getAdapter().getItemCount() == 2);
        view(R.id.deckItem_rateImage).performClick();
        waitForScore("1");
        view(R.id.deckItem_rateImage).performClick();
        waitForScore("0");
        assertEquals(0, post(SERVER + "userRattedDecks.php", "userId", uid(me)).getJSONArray("data").length());

        postComment("");
        assertToast(R.string.comment_cannotBe_Empty, false);
        // Newest comments are on top, so child 0 is "short" by the other user and shows no delete
        // button.
        assertEquals(View.GONE, comments().getChildAt(0).findViewById(R.id.delete_comment).getVisibility());
        comments().getChildAt(1).performClick();
        assertEquals("1\n2\n3\n4\n5\n6\n7\n8", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.comment_text));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        postComment("Mine to delete");
        waitUntil(() -> comments().getAdapter().getItemCount() == 3);
        comments().getChildAt(0).findViewById(R.id.delete_comment).performClick();
        confirm();
        waitUntil(() -> comments().getAdapter().getItemCount() == 2);
        // Only my comment is deleted; the other user's two stay on the server.
        assertEquals(2, post(SERVER + "deckDetail.php", "deckId", "" + deckId).getJSONArray("comments").length());
    }

    // the dialog's button answers through a message: run it, so the request is out before the next step
    private static void confirmNow() {
        // idle first so the dialog is showing before its button is pressed.
        idle();
        confirm();
        // runOneTask runs only the next queued main-looper task, leaving later ones queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static void waitMillis(long millis) {
        // Waits at least millis of wall-clock time, going through waitUntil.
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void rotationKeepsTheCloudTabsAndTheDeckPages() throws Exception {
        // Recreates MainActivity on the Cloud page and then DeckDetailActivity, as on rotation,
        // and checks the tabs, filter and comments still work.
        String name = "Turn" + System.nanoTime() % 100000;
        JSONObject me = register("m" + name);
        long deckId = share(me, name);
        post(SERVER + "addComment.php", "deckId", "" + deckId, "userId", uid(me), "text", "Before the turn");
        App.setCurrentUser(UserAccount.fromJson(me));
        ActivityController<MainActivity> turning = startMainController();
        turning.get().onNavigationItemSelected(turning.get().getNavigationView().getMenu().findItem(R.id.nav_deck_cloud));
        idle();
        // recreate simulates a configuration change such as a rotation.
        main = turning.recreate().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.filter);
        assertEquals(View.VISIBLE, ((View) tab(0).getParent().getParent()).findViewById(R.id.filter_container).getVisibility());
        RecyclerView mine = tab(1);
        waitUntil(() -> mine.getAdapter().getItemCount() == 1);
        // The My Shared tab shows the delete button that the Cloud tab hides.
        assertEquals(View.VISIBLE, row(mine, 0).findViewById(R.id.deleteDeck).getVisibility());

        openDeck(0);
        // After recreation the comment list may not exist yet, hence the null check in the wait.
        detail = opening.recreate().get();
        waitUntil(() -> comments() != null && comments().getAdapter().getItemCount() == 1);
        assertEquals("Before the turn", text(comments().getChildAt(0), R.id.comment_text));
    }

    @Test
    public void deckRowsStayRightWhileTheListChanges() throws Exception {
        String name = "Rows" + System.nanoTime() % 100000;
        JSONObject me = register("m" + name);
        // Twelve decks of my own, numbered 1 to 12.
        for (int i = 1; i <= 12; i++) share(me, name + " " + i);
        App.setCurrentUser(UserAccount.fromJson(me));
        open(R.id.nav_deck_cloud);
        RecyclerView decks = tab(0);
        waitUntil(() -> decks.getAdapter().getItemCount() >= 12);
        shadowOf(main).clickMenuItem(R.id.filter);
        // Pressing filter with nothing chosen reloads the list while it is scrolled.
        click((View) decks.getParent().getParent(), R.id.filter_button);
        decks.scrollBy(0, 300);
        waitUntil(() -> decks.getAdapter().getItemCount() >= 12);

        RecyclerView mine = tab(1);
        waitUntil(() -> mine.getAdapter().getItemCount() == 12);
        // Deleting row 0, the newest deck "12", moves "11" to the top.
        row(mine, 0).findViewById(R.id.deleteDeck).performClick();
        confirm();
        waitUntil(() -> mine.getAdapter().getItemCount() == 11);
        idle();
        row(mine, 0).findViewById(R.id.deckShare_container).performClick();
        // The started intent must carry the name of the row's current deck, not the deleted one.
        assertEquals(name + " 11", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("deck_name"));
    }

    @Test
    public void leavingBeforeTheReplyKeepsTheAppUp() throws Exception {
        String name = "Leave" + System.nanoTime() % 100000;
        JSONObject other = register("o" + name), me = register("m" + name);
        share(other, name);
        App.setCurrentUser(UserAccount.fromJson(me));
        open(R.id.nav_deck_cloud);
        waitUntil(() -> tab(0).getAdapter().getItemCount() > 0);
        openDeck(0);
        view(R.id.deckPage_redflag).performClick();
        // Sends the report before the page is left.
        confirmNow();
        detail.onBackPressed();
        // Destroys the detail activity while its reply may still be pending.
        opening.pause().stop().destroy();

        shadowOf(main).clickMenuItem(R.id.filter);
        View filter = ((View) tab(0).getParent().getParent()).findViewById(R.id.filter_container);
        // A tag no deck has, so the filter request returns nothing.
        pickTag(filter, name + "none", name + "none");
        click(filter, R.id.filter_button);
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_cards));
        // Runs the fragment switch now so the Cloud page is gone before the replies arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        // A second gives pending replies time to arrive.
        waitMillis(1000);
        assertFalse(main.isFinishing());
    }

    @Test
    public void deletedCommentLeavesWhenItsRowIsScrolledAway() throws Exception {
        String name = "Scroll" + System.nanoTime() % 100000;
        JSONObject me = register("m" + name);
        long deckId = share(me, name);
        // Comments 0 to 29; newest on top, so "Comment 29" is row 0.
        for (int i = 0; i < 30; i++) post(SERVER + "addComment.php", "deckId", "" + deckId, "userId", uid(me), "text", "Comment " + i);
        App.setCurrentUser(UserAccount.fromJson(me));
        open(R.id.nav_deck_cloud);
        openDeck(0);
        waitUntil(() -> comments().getAdapter().getItemCount() == 30);
        RecyclerView list = comments();
        list.getChildAt(0).findViewById(R.id.delete_comment).performClick();
        confirmNow();
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 29);
        // After "Comment 29" is deleted, "Comment 28" is the newest and sits at row 0.
        assertEquals("Comment 28", text(row(list, 0), R.id.comment_text));
    }
}
