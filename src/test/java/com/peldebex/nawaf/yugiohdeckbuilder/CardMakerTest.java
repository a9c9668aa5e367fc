/*
 * Drives the card maker's two pager pages: the form, which picks a frame and fills fields, and the
 * result, which draws the card, takes art from a picked picture and saves it. openCardMaker opens
 * the page from the drawer and findPages caches the views the helpers use. After a recreate,
 * findPages must run again because the cached views belong to the old activity. create clicks the
 * form's button and returns the drawn card, and the tests then read its texts, colours, child
 * counts and bitmaps.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class CardMakerTest extends AppTest {

    /**
     * Frame spinner positions used by the tests.
     */
    private static final int SPELL = 0, TRAP = 1, EFFECT = 3, XYZ = 7, PENDULUM = 9, PENDULUM_XYZ = 12, LINK = 13;

    /**
     * Set by openCardMaker and replaced after each recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Root views of the form and result pages, cached by findPages.
     */
    private View form, result;
    private ViewGroup resultFrame;

    private void openCardMaker() {
        controller = startMainController();
        main = controller.get();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_card_maker));
        idle();
        findPages();
    }

    private void findPages() {
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The pager's child fragments are taken in order: index 0 is the form and index 1 is the
        // result.
        form = pager.getChildFragmentManager().getFragments().get(0).getView();
        result = pager.getChildFragmentManager().getFragments().get(1).getView();
        resultFrame = (ViewGroup) result.findViewById(R.id.maker_result_frame);
        // Waits until the result frame holds a drawn card.
        waitUntil(() -> resultFrame.getChildCount() > 0);
    }

    /**
     * Runs the looper so the spinner's listener has updated the form before the next step.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) form.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Returns the card drawn into the result frame after the form's button is clicked.
     */
    private View create() {
        form.findViewById(R.id.button).performClick();
        waitUntil(() -> resultFrame.getChildCount() > 0);
        return resultFrame.getChildAt(0);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Returns the container's last child; the tests read the name and lore from it.
     */
    private static TextView lastChild(View card, int containerId) {
        ViewGroup container = (ViewGroup) card.findViewById(containerId);
        return (TextView) container.getChildAt(container.getChildCount() - 1);
    }

    private static void touch(View view, float x, float y) {
        // Sends only a DOWN event, at a point in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Opens the colour dialog of the picker, picks the hue at the given height (0 red, 0.5 cyan) at full saturation and brightness, then OK. */
    private void pickColour(int pickerId, float hueHeight) {
        form.findViewById(pickerId).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        View satVal = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // x of 1 stays just inside the hue bar, and y is the given fraction of its height.
        touch(hue, 1, hue.getMeasuredHeight() * hueHeight);
        touch(satVal, satVal.getMeasuredWidth(), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Effect frame, level position 6, a red name and a cyan lore.
     */
    @Test
    public void formDrawsTheCardInTheChosenColours() throws Exception {
        openCardMaker();
        select(R.id.cardFrame_spinner, EFFECT);
        type(R.id.cardName_editText, "Maker Dragon");
        type(R.id.atk_editText, "2500");
        type(R.id.def_editText, "2100");
        type(R.id.cardText, "A dragon drawn by hand.");
        select(R.id.level_spinner, 6);
        pickColour(R.id.nameColorPicker, 0f);
        pickColour(R.id.loreColorPicker, 0.5f);

        View card = create();
        // Creating a card moves the pager to the result page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.fragment_view_pager)).getCurrentItem());
        TextView name = lastChild(card, R.id.monster_maker_name_container);
        // The name is drawn in upper case.
        assertEquals("MAKER DRAGON", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        TextView lore = lastChild(card, R.id.card_lore_editText);
        assertEquals("A dragon drawn by hand.", lore.getText().toString());
        assertEquals(Color.CYAN, lore.getCurrentTextColor());
        assertEquals("2500", text(card, R.id.atk_txt));
        assertEquals("2100", text(card, R.id.def_txt));
        // Level spinner position 6 draws 7 stars, one more than the position.
        assertEquals(7, ((ViewGroup) card.findViewById(R.id.monster_level_container)).getChildCount());
        savePng(resultFrame, "card-maker-monster");
    }

    /**
     * The first tap, with no permissions granted, asks for camera and storage permissions and
     * starts only the permission request.
     */
    @Test
    public void tappingTheArtAsksPermissionsThenFillsItWithThePickedPicture() throws Exception {
        openCardMaker();
        create();
        resultFrame.findViewById(R.id.card_maker_art).performClick();
        ShadowActivity shadow = shadowOf(main);
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        // No picker was started, because nothing has been granted yet.
        assertNull(shadow.getNextStartedActivityForResult());
        pickMagentaArt();
        idle();
        savePng(main.getWindow().getDecorView(), "card-maker-art");
    }

    /** Grants the permissions, taps the art, picks a magenta picture and waits until the card shows it. */
    private void pickMagentaArt() throws Exception {
        ShadowActivity shadow = shadowOf(main);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        resultFrame.findViewById(R.id.card_maker_art).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // With permissions granted, the same tap starts a GET_CONTENT picker with request code
        // 203.
        assertEquals(203, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // Writes a 60 by 60 magenta PNG to the cache directory and returns its file uri as the
        // picker's result.
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        File file = new File(main.getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the result to the activity as its onActivityResult.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitUntil(() -> {
            ImageView art = (ImageView) resultFrame.findViewById(R.id.card_maker_art);
            Bitmap shown = art != null && art.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) art.getDrawable()).getBitmap() : null;
            // The art counts as shown once its centre pixel is magenta.
            return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.MAGENTA;
        });
    }

    /**
     * After recreating, the pages are found again before any form field is touched.
     */
    @Test
    public void cardMakerWorksAfterTurningThePhone() throws Exception {
        openCardMaker();
        controller.recreate();
        main = controller.get();
        findPages();
        type(R.id.cardName_editText, "Turned Spell");
        View card = create();
        // With no frame chosen, the typed name lands in the spell name container.
        assertEquals("TURNED SPELL", lastChild(card, R.id.spell_maker_name_container).getText().toString());
        pickMagentaArt();
    }

    @Test
    public void saveStoresTheDrawnCardInThePictureLibrary() throws Exception {
        openCardMaker();
        select(R.id.cardFrame_spinner, SPELL);
        type(R.id.cardName_editText, "Saved Spell");
        create();
        savePng(resultFrame, "card-maker-spell");
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // Makes the inserted picture's uri predictable, so the stream registered for the uri
        // ending in 1 captures the written bytes.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);

        result.findViewById(R.id.button).performClick();
        assertEquals("Card Image Saved successfully.", ShadowToast.getTextOfLatestToast());
        // The save inserts into the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        Bitmap saved = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
        // The saved bitmap has the result frame's size, so the whole frame is stored.
        assertEquals(resultFrame.getWidth(), saved.getWidth());
        assertEquals(resultFrame.getHeight(), saved.getHeight());

        // the library has no stream for a second picture, so it stores nothing
        result.findViewById(R.id.button).performClick();
        assertEquals("Unknown error, please try again.", ShadowToast.getTextOfLatestToast());
    }

    /** The fields the form shows: the attribute/property label, then the shown fields by hint or label. */
    private String shownFields() {
        // The reported text starts with the attribute or property label.
        String shown = text(form, R.id.textView2);
        // In each group the first id is reported, and every id must share its visibility; for
        // example the level header and its spinner row.
        int[][] fields = {{R.id.atk_editText}, {R.id.def_editText}, {R.id.level_rank_head, R.id.relativeLayout3},
                {R.id.scale_head, R.id.relativeLayout2}, {R.id.textView3, R.id.relativeLayout6}, {R.id.arrow_container},
                {R.id.pendulumText}};
        for (int[] field : fields) {
            View view = form.findViewById(field[0]);
            for (int part : field)
                assertEquals(view.getVisibility(), form.findViewById(part).getVisibility());
            // Each visible field adds its hint if it is an EditText, its text if it is a TextView,
            // otherwise the word arrows. XYZ thus yields Attribute: ATK DEF Rank:.
            if (view.getVisibility() == View.VISIBLE)
                shown += " " + (view instanceof EditText ? ((EditText) view).getHint()
                        : view instanceof TextView ? ((TextView) view).getText() : "arrows");
        }
        return shown;
    }

    /**
     * Cycles through frames, ending back on spell, so fields shown by one frame must hide again
     * when another is chosen.
     */
    @Test
    public void formShowsTheFieldsEachFrameAsks() {
        openCardMaker();
        assertEquals("Property:", shownFields());
        select(R.id.cardFrame_spinner, XYZ);
        assertEquals("Attribute: ATK DEF Rank:", shownFields());
        select(R.id.cardFrame_spinner, PENDULUM);
        assertEquals("Attribute: ATK DEF Level: Scale: Pendulum effect", shownFields());
        select(R.id.cardFrame_spinner, LINK);
        assertEquals("Attribute: ATK DEF Level: Link: arrows", shownFields());
        select(R.id.cardFrame_spinner, TRAP);
        assertEquals("Property:", shownFields());
        select(R.id.cardFrame_spinner, PENDULUM_XYZ);
        assertEquals("Attribute: ATK DEF Rank: Scale: Pendulum effect", shownFields());
        select(R.id.cardFrame_spinner, SPELL);
        assertEquals("Property:", shownFields());
    }

    /**
     * Pendulum XYZ with rank position 3 and scale position 7, then a link frame with link position
     * 1 and two arrows.
     */
    @Test
    public void cardFollowsTheFormsRankScaleAndLinkFields() throws Exception {
        openCardMaker();
        select(R.id.cardFrame_spinner, PENDULUM_XYZ);
        select(R.id.level_spinner, 3);
        select(R.id.scale_spinner, 7);
        type(R.id.def_editText, "1500");
        type(R.id.pendulumText, "Scale text.");
        View card = create();
        // ATK was left empty and is drawn as 0.
        assertEquals("0", text(card, R.id.atk_txt));
        // Rank position 3 draws 4 stars, and scale position 7 shows 8; each value is one more than
        // its position.
        assertEquals(4, ((ViewGroup) card.findViewById(R.id.monster_level_container)).getChildCount());
        assertEquals("8", text(card, R.id.leftScale));
        assertEquals("Scale text.", lastChild(card, R.id.card_pendulumLore_editText).getText().toString());
        savePng(resultFrame, "card-maker-pendulum");

        // Returns to the form page before the next frame is chosen.
        main.<ViewPager>findViewById(R.id.fragment_view_pager).setCurrentItem(0);
        select(R.id.cardFrame_spinner, LINK);
        select(R.id.link_spinner, 1);
        ((CheckBox) form.findViewById(R.id.arrow_top)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.arrow_bottom)).setChecked(true);
        card = create();
        // Link spinner position 1 draws a link rating of 2.
        assertEquals("2", text(card, R.id.link_txt));
        Bitmap on = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.arrow_top)).getDrawable()).getBitmap();
        // Checked arrows share one bitmap object, while an unchecked arrow shows a different one.
        assertSame(on, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.arrow_bottom)).getDrawable()).getBitmap());
        assertNotSame(on, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.arrow_right)).getDrawable()).getBitmap());
        savePng(resultFrame, "card-maker-link");
    }
}
