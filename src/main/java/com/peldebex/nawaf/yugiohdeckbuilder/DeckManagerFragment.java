/*
 * Shows one deck's cards as three sections (main, extra, side), each a header view followed by a
 * CardAdapter, all merged into one RecyclerView through RecyclerViewMergeAdapter. On the main
 * screen it loads the deck whose id is stored as current in Utils.AppPreferences and offers a
 * share form. On DeckDetailActivity the host passes in downloaded deck data through setDeck, and
 * the adapters are read-only. The share flow runs from shareDeck (validation) to showShareForm
 * (grid and share mode) to the submit button, then posts cards and tags in submitDeck. The
 * grid/list preference is shared state, applied by updateGridLayout and flipped by onDone.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.otaliastudios.autocomplete.Autocomplete;
import com.otaliastudios.autocomplete.AutocompleteCallback;
import com.otaliastudios.autocomplete.RecyclerViewPresenter;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.DeckDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.TextCallback;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;
import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own CardAdapters and as a TextCallback, whose showText does nothing
 * here.
 */
public class DeckManagerFragment extends Fragment implements TextCallback, DeckListener {

    private RecyclerView recyclerView;
    private TagGroup tagGroup;
    private EditText tagInput;
    /**
     * Stays true until the first onResume, so that call does not rebuild the sections onCreateView
     * has just filled.
     */
    private boolean firstVisit = true;
    private RecyclerViewMergeAdapter sectionAdapter;
    private View mainDeckSection;
    private View extraDeckSection;
    private View sideDeckSection;
    /**
     * Stays null until populateDeckSections or setDeck builds it. shareDeck and setDeckTitle check
     * it for null, and the grid span lookups read it without a check.
     */
    private com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck deckData;
    /**
     * -1 means no cover has been chosen yet. The submit button refuses to send while it is -1, and
     * resetShareForm puts it back to -1.
     */
    private int coverCardId = -1;
    private ImageView coverImage;
    private EditText deckNameInput;
    private android.widget.ProgressBar progressBar;

    /**
     * Set only by setDeck, so countCards works only after setDeck has stored a non-null item.
     */
    private DeckAdapter.DeckItem deckCards;

    /**
     * The detail screen is read-only. Loading from preferences and wiring the share form are both
     * skipped there.
     */
    private boolean isDeckDetailScreen() {
        return getActivity() instanceof DeckDetailActivity;
    }

    private void showShareForm() {

        // There is no view before onCreateView or after the view is destroyed, and the form
        // container cannot be found then.
        if (getView() == null) return;

        getView().findViewById(R.id.deckShare_container).setVisibility(View.VISIBLE);

        // The share form always shows the grid. The preference is written first so that
        // updateGridLayout and a later onDone toggle start from the grid state.
        Utils.AppPreferences.setGrid(getContext(), true);
        updateGridLayout();

        // Keeps the change_view menu icon in step with the grid state just stored.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getOptionsMenu().findItem(R.id.change_view).setIcon(R.drawable.list);
        }

        // Only CardAdapter sub-adapters get the share-mode flag. Anything else in the merge
        // adapter is left as it is.
        for (int index = 0; index < sectionAdapter.getSubAdapterCount(); index++) {
            if (sectionAdapter.getSubAdapter(index) instanceof CardAdapter) {
                ((CardAdapter) sectionAdapter.getSubAdapter(index)).setShareMode(true);
            }
        }
        // Rebinds every row so the new share-mode flag shows on cards that are already on screen.
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh layout manager each call from the stored preference, replacing whatever the
     * RecyclerView had.
     */
    private void updateGridLayout() {

        GridLayoutManager layoutManager = null;
        if (Utils.AppPreferences.isGrid(getContext())) {

            layoutManager = new GridLayoutManager(getContext(), CardAdapter.SPAN_COUNT);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // section headers take the whole row
                    int mainHeader = 0;
                    // Merged positions are: main header at 0, then the main cards, then the extra
                    // header, the extra cards, and the side header. For example, with 40 main and
                    // 10 extra cards, extraHeader = 40+0+1 = 41 and sideHeader = 10+41+1 = 52.
                    int extraHeader = deckData.getMainCursor().getCount() + mainHeader + 1;
                    int sideHeader = deckData.getExtraCursor().getCount() + extraHeader + 1;
                    // Only the three header positions span all SPAN_COUNT columns. The cursor
                    // counts are read on every call, so deckData must be set before any grid
                    // layout pass.
                    if (position == mainHeader || position == extraHeader || position == sideHeader) {
                        return CardAdapter.SPAN_COUNT;
                    }
                    return 1;
                }
            });

        } else {
            // List mode uses one column, so every row, header or card, fills the width.
            layoutManager = new GridLayoutManager(getContext(), 1);
        }

        recyclerView.setLayoutManager(layoutManager);
    }

    private void populateDeckSections() {

        // The detail screen gets its cards from setDeck instead of the local database.
        if (isDeckDetailScreen()) return;

        // With no decks at all, it opens the create-deck dialog and returns with no sections
        // added, so deckData keeps its earlier value (null on first show).
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).hasNoDecks()) {
            com.peldebex.nawaf.yugiohdeckbuilder.DeckSpinnerAdapter.AddDeckDialog dialog =
                    new com.peldebex.nawaf.yugiohdeckbuilder.DeckSpinnerAdapter.AddDeckDialog(getContext(), ((MainActivity) getContext()).getDeckSpinnerAdapter());
            dialog.setFragment(DeckManagerFragment.this);
            dialog.show();
            Toast.makeText(getContext(), "There is no deck! , Please create one.", Toast.LENGTH_LONG).show();
            ((MainActivity) getContext()).getDeckSpinnerAdapter().refresh();
            return;
        }

        // Builds the deck from the id stored as current in preferences.
        deckData = new com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck(getContext(), Utils.AppPreferences.getCurrentDeck(getContext()));

        ((TextView) mainDeckSection.findViewById(R.id.mainTxt)).setText("Main Deck ( " + com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInPart(getContext(), deckData.getDeckId(), 1) + " / 60 )");
        ((TextView) extraDeckSection.findViewById(R.id.mainTxt)).setText("Extra Deck ( " + com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInPart(getContext(), deckData.getDeckId(), 2) + " / 15 )");
        ((TextView) sideDeckSection.findViewById(R.id.mainTxt)).setText("Side Deck ( " + com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInPart(getContext(), deckData.getDeckId(), 3) + " / 15 )");

        // Casts the host to AppCompatActivity. A host of any other type would throw here.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(deckData.getName());
        }

        // Each section's adapter gets this fragment as its listener and the cursor for that
        // section.
        CardAdapter mainDeckAdapter = new CardAdapter(DeckManagerFragment.this, getContext(), deckData.getMainCursor());
        CardAdapter extraDeckAdapter = new CardAdapter(DeckManagerFragment.this, getContext(), deckData.getExtraCursor());
        CardAdapter sideDeckAdapter = new CardAdapter(DeckManagerFragment.this, getContext(), deckData.getSideCursor());
        // The side adapter is flagged as side deck. Both main and extra are flagged as main deck
        // here, unlike in setDeck, where only main is.
        sideDeckAdapter.setSideDeck(true);

        mainDeckAdapter.setMainDeck(true);
        extraDeckAdapter.setMainDeck(true);

        // The header-then-adapter order fixes the merged positions that the span lookups compute.
        // Reordering these calls would put the full-width spans on the wrong rows.
        sectionAdapter.addViews(new View[]{mainDeckSection});
        sectionAdapter.addAdapter(mainDeckAdapter);
        sectionAdapter.addViews(new View[]{extraDeckSection});
        sectionAdapter.addAdapter(extraDeckAdapter);
        sectionAdapter.addViews(new View[]{sideDeckSection});
        sectionAdapter.addAdapter(sideDeckAdapter);
    }

    /**
     * Shows the progress bar, then posts the deck. Both callbacks hide the bar and make the submit
     * button focusable again.
     */
    private void submitDeck() {

        progressBar.setVisibility(View.VISIBLE);

        // Tags are sent as a JSON array of strings, in the order the TagGroup holds them.
        JSONArray cardsAndParts = buildCardsArray();
        JSONArray myTags = new JSONArray();
        for (int index = 0; index < tagGroup.getTags().length; index++) {
            myTags.put(tagGroup.getTags()[index]);
        }

        // Every field goes as a string form parameter. getCurrentUser was checked for null in
        // shareDeck before the form could open.
        AndroidNetworking.post("http://deckserver.example/ygodeck/server-db/insert_deck.php")
                .addBodyParameter("userid", App.getCurrentUser().getUserId() + "")
                .addBodyParameter("deckname", deckNameInput.getText().toString().trim())
                .addBodyParameter("image", coverCardId + "")
                .addBodyParameter("cards", cardsAndParts.toString())
                .addBodyParameter("tags", myTags.toString())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        // The reply can arrive after the fragment has detached. With no context,
                        // nothing is shown.
                        if (getContext() == null) return;
                        Log.d("deck-share-response", anError.getErrorDetail());
                        Log.d("deck-share-response", String.valueOf(anError.getErrorBody()));
                        progressBar.setVisibility(View.GONE);

                        if (getView() != null) {
                            // The submit button was made non-focusable in its click handler, and
                            // its focusable state is set again here. On API 26 and up, the int
                            // overload with FOCUSABLE is also applied.
                            getView().findViewById(R.id.deckShare_submit).setFocusable(true);
                            getView().findViewById(R.id.deckShare_submit).setFocusable(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getView().findViewById(R.id.deckShare_submit).setFocusable(android.view.View.FOCUSABLE);
                            }
                        }

                        // Every network error gets the same check-connection toast, whatever the
                        // cause.
                        Toast.makeText(getContext(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        if (getContext() == null) return;
                        Log.d("deck-share-response", response.toString());
                        progressBar.setVisibility(View.GONE);

                        if (getView() != null) {
                            // Same focusable handling for the submit button as in onError.
                            getView().findViewById(R.id.deckShare_submit).setFocusable(true);
                            getView().findViewById(R.id.deckShare_submit).setFocusable(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getView().findViewById(R.id.deckShare_submit).setFocusable(android.view.View.FOCUSABLE);
                            }
                        }

                        try {
                            // The reply is expected to hold "state". On "success" the form is
                            // hidden. Otherwise "error_msg" decides the toast: "deck already
                            // exist" gives the change-name message, and anything else gives the
                            // unknown-error one.
                            if (response.getString("state").equals("success")) {
                                Toast.makeText(getContext(), R.string.deck_shared_success, Toast.LENGTH_SHORT).show();
                                hideShareForm();
                            } else {

                                String err_msg = response.getString("error_msg");
                                Toast toast = err_msg.equals("deck already exist") ?
                                        Toast.makeText(getContext(), R.string.duplicate_deckShare_name_changeName, Toast.LENGTH_LONG) :
                                        Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            // A missing "state" or "error_msg" key lands here and shows the
                            // unknown-error toast.
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Reads every deck_card row for this deck and makes one {"id", "inPart"} object per row, in
     * cursor order.
     */
    private JSONArray buildCardsArray() {

        JSONArray cards = new JSONArray();
        Cursor cursor = YugiProvider.rawQuery(getContext(), "SELECT card_id, inPart FROM deck_card WHERE deck_id = " + deckData.getDeckId(), null);
        while (cursor.moveToNext()) {

            JSONObject card = new JSONObject();
            try {

                card.put("id", cursor.getInt(0));
                card.put("inPart", cursor.getInt(1));

                cards.put(card);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed after the loop, once all rows are copied.
        cursor.close();

        return cards;
    }

    /**
     * Called once from onCreateView, and only outside the detail screen. It wires tag removal, tag
     * autocomplete, and the close and submit buttons.
     */
    private void setupShareForm(View parentView) {

        // Tapping a tag removes it. The list is rebuilt from every tag not equal to the tapped
        // text and then replaces the group's tags.
        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                ArrayList<String> tags = new ArrayList<>();
                for (int index = 0; index < tagGroup.getTags().length; index++) {
                    if (!tagGroup.getTags()[index].equals(tag)) {
                        tags.add(tagGroup.getTags()[index]);
                    }
                }
                tagGroup.setTags(tags);
            }
        });

        AutocompleteCallback<String> tokenListener = new AutocompleteCallback<String>() {
            @Override
            public boolean onPopupItemClicked(Editable editable, String tag) {
                // The input is cleared first, so even a rejected pick leaves the field empty.
                editable.clear();
                // At most 4 tags. The 25-character limit is checked on the untrimmed text, so
                // surrounding spaces count: 24 letters plus 2 spaces is refused.
                if (tagGroup.getTags().length == 4) {
                    Toast.makeText(getContext(), R.string.deckCannot_haveMoreThan_4Tags, Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (tag.length() > 25) {
                    Toast.makeText(getContext(), R.string.tag_cannotHave_moreThan_25Digits, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Builds an array one slot longer. The copy loop stops and keeps the current tags
                // if the trimmed tag is already present (exact, case-sensitive match).
                String[] updatedTags = new String[tagGroup.getTags().length + 1];
                for (int index = 0; index < tagGroup.getTags().length; index++) {
                    if (tagGroup.getTags()[index].equals(tag.trim())) {
                        return true;
                    }
                    updatedTags[index] = tagGroup.getTags()[index];
                }
                updatedTags[updatedTags.length - 1] = tag.trim();
                tagGroup.setTags(updatedTags);
                return true;
            }

            @Override
            public void onPopupVisibilityChanged(boolean isSelected) {

            }
        };

        // Attaches the suggestion popup to the tag field, using ArchetypeSuggester as the list and
        // tokenListener to receive picks.
        Autocomplete.<String>on(tagInput)
                .with(new Autocomplete.SimplePolicy())
                .with(new ArchetypeSuggester(getContext()))
                .with(getResources().getDrawable(R.color.colorPrimary))
                .with(tokenListener)
                .with(6.0F)
                .build();

        parentView.findViewById(R.id.close_shareForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShareForm();
            }
        });

        parentView.findViewById(R.id.deckShare_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty name, no cover, then name length after trimming. For
                // example, "  ab " is not empty but trims to "ab", which is under 3 and is
                // refused.
                if (TextUtils.isEmpty(deckNameInput.getText())) {
                    Toast.makeText(getContext(), R.string.inputEmpty, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (coverCardId == -1) {
                    Toast.makeText(getContext(), R.string.choose_oneOfCardsBelow_asDeckCover, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (deckNameInput.getText().toString().trim().length() < 3) {
                    Toast.makeText(getContext(), R.string.deck_name_mustBe_moreThan3, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button loses focusability while the request runs, and both network callbacks
                // restore it.
                parentView.findViewById(R.id.deckShare_submit).setFocusable(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    parentView.findViewById(R.id.deckShare_submit).setFocusable(android.view.View.NOT_FOCUSABLE);
                }

                submitDeck();
            }
        });
    }

    /**
     * Looks the card up by its id as a string. deckCards must already be set by setDeck.
     */
    @Override
    public int countCards(int cardId, boolean inSideDeck) {
        return deckCards.getCardCount(String.valueOf(cardId), inSideDeck);
    }

    /**
     * Sections are populated before the adapter is attached and the layout manager is built,
     * because the grid span lookup reads deckData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.deck_manager_fragment, container, false);

        // On the main screen, the toolbar switches to the deck spinner, with search and filters
        // hidden.
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).resetToolbar();
            ((MainActivity) getContext()).hideSearch();
            ((MainActivity) getContext()).hideFilters();
            ((MainActivity) getContext()).showDeckSpinner();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.gridView_mainDeck);
        tagInput = (EditText) view.findViewById(R.id.tag_editText);
        coverImage = (ImageView) view.findViewById(R.id.deckShare_image);
        deckNameInput = (EditText) view.findViewById(R.id.deckShare_name);

        // The share form and the progress bar both start hidden.
        view.findViewById(R.id.deckShare_container).setVisibility(View.GONE);
        progressBar = (android.widget.ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        tagGroup = (TagGroup) view.findViewById(R.id.tag_group);
        sectionAdapter = new RecyclerViewMergeAdapter();

        // Header views are inflated without a parent, because the merge adapter adds them as rows.
        mainDeckSection = LayoutInflater.from(getContext()).inflate(R.layout.section_maindeck, null);
        extraDeckSection = LayoutInflater.from(getContext()).inflate(R.layout.section_extradeck, null);
        sideDeckSection = LayoutInflater.from(getContext()).inflate(R.layout.section_sidedeck, null);
        populateDeckSections();

        recyclerView.setAdapter(sectionAdapter);
        updateGridLayout();

        // deckData is still null here when no deck exists or on the detail screen, so no title is
        // set then.
        if (deckData != null) {
            setDeckTitle(deckData.getName());
        }

        // The detail screen never opens the share form, so its controls are not wired.
        if (!isDeckDetailScreen()) {
            setupShareForm(view);
        }
        return view;
    }

    /**
     * Used on the detail screen and needs onCreateView done first, because it writes into the
     * section headers. A null item is stored and nothing else changes. Sections are appended
     * without clearing the merge adapter first.
     */
    public void setDeck(DeckAdapter.DeckItem cardsDeck, JSONArray cardsArray) {

        this.deckCards = cardsDeck;
        if (deckCards == null)
            return;

        deckData = new com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck(getContext(), cardsArray, deckCards);
        // Counts come from the item's list sizes, not from the local database.
        int mainCount = deckCards.getMainCards().size();
        int extraCount = deckCards.getExtraCards().size();
        int sideCount = deckCards.getSideCards().size();


        ((TextView) mainDeckSection.findViewById(R.id.mainTxt)).setText("Main Deck ( " + mainCount + " / 60 )");
        ((TextView) extraDeckSection.findViewById(R.id.mainTxt)).setText("Extra Deck ( " + extraCount + " / 15 )");
        ((TextView) sideDeckSection.findViewById(R.id.mainTxt)).setText("Side Deck ( " + sideCount + " / 15 )");

        CardAdapter mainDeckAdapter = new CardAdapter(this, getContext(), deckData.getMainCursor());
        CardAdapter extraDeckAdapter = new CardAdapter(this, getContext(), deckData.getExtraCursor());
        CardAdapter sideDeckAdapter = new CardAdapter(this, getContext(), deckData.getSideCursor());
        sideDeckAdapter.setSideDeck(true);

        // All three sections are read-only, and only the main adapter is flagged as main deck
        // here.
        mainDeckAdapter.setReadOnly();
        extraDeckAdapter.setReadOnly();
        sideDeckAdapter.setReadOnly();

        mainDeckAdapter.setMainDeck(true);

        sectionAdapter.addViews(new View[]{mainDeckSection});
        sectionAdapter.addAdapter(mainDeckAdapter);
        sectionAdapter.addViews(new View[]{extraDeckSection});
        sectionAdapter.addAdapter(extraDeckAdapter);
        sectionAdapter.addViews(new View[]{sideDeckSection});
        sectionAdapter.addAdapter(sideDeckAdapter);

        // Rows are added after the RecyclerView already holds the adapter, so a full refresh is
        // needed to show them.
        sectionAdapter.notifyDataSetChanged();
    }


    @Override
    public void showText(CharSequence message) {
        //not used
    }

    /**
     * Reports false when there is no view.
     */
    public boolean isShareFormVisible() {
        if (getView() == null) return false;
        return getView().findViewById(R.id.deckShare_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Rebuilds the layout from the preference (still grid after showShareForm), collapses the
     * form, then rebinds rows so share mode is turned off on screen.
     */
    public void hideShareForm() {
        if (getView() == null) return;
        updateGridLayout();
        collapseShareForm();
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the form and clears share mode on each CardAdapter but does not notify. Callers that
     * need rows redrawn, like hideShareForm, do that themselves.
     */
    public void collapseShareForm() {

        if (getView() == null) return;

        getView().findViewById(R.id.deckShare_container).setVisibility(View.GONE);

        updateGridLayout();
        for (int index = 0; index < sectionAdapter.getSubAdapterCount(); index++) {
            if (sectionAdapter.getSubAdapter(index) instanceof CardAdapter) {
                ((CardAdapter) sectionAdapter.getSubAdapter(index)).setShareMode(false);
            }
        }
    }

    /**
     * Clears the cover, tags, name and tag input, then rebuilds the sections from the database.
     * clearAdapters removes the headers too, so populateDeckSections re-adds them in order. The
     * form container's visibility is left unchanged.
     */
    public void resetShareForm() {
        coverCardId = -1;
        coverImage.setImageDrawable(null);
        if (getView() != null) {
            getView().findViewById(R.id.deckShare_imageHint).setVisibility(View.VISIBLE);
        }
        // Called with no arguments, this empties the tag group.
        tagGroup.setTags();
        deckNameInput.setText("");
        tagInput.setText("");

        sectionAdapter.clearAdapters();

        populateDeckSections();
        sectionAdapter.notifyDataSetChanged();
    }

    public com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck getDeckData() {
        return deckData;
    }

    /**
     * Entry point for sharing. It needs a loaded deck, enough cards by hasMinimumCards (the
     * message asks for at least 40 main-deck cards), and a signed-in user before the form opens.
     */
    public void shareDeck() {

        if (deckData == null)
            return;

        if (!deckData.hasMinimumCards()) {

            Toast.makeText(getContext(), R.string.deck_notValid_mainDeck_40_cards_atLeast, Toast.LENGTH_LONG).show();
            return;
        }

        if (App.getCurrentUser() == null) {
            Toast.makeText(getContext(), R.string.must_create_user_account, Toast.LENGTH_SHORT).show();
            return;
        }

        showShareForm();
    }

    /**
     * Flips the grid preference and changes the current layout manager in place, which assumes it
     * is a GridLayoutManager, as updateGridLayout always sets. The grid branch uses the same
     * header positions as updateGridLayout.
     */
    @Override
    public void onDone() {

        if (Utils.AppPreferences.isGrid(getContext())) {
            Utils.AppPreferences.setGrid(getContext(), false);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(1);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
        } else {
            Utils.AppPreferences.setGrid(getContext(), true);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(CardAdapter.SPAN_COUNT);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    int mainHeader = 0;
                    int extraHeader = deckData.getMainCursor().getCount() + mainHeader + 1;
                    int sideHeader = deckData.getExtraCursor().getCount() + extraHeader + 1;
                    if (position == mainHeader || position == extraHeader || position == sideHeader) {
                        return CardAdapter.SPAN_COUNT;
                    }
                    return 1;
                }
            });
        }
    }

    @Override
    public void onCardRemoved(int id) {
    }

    @Override
    public void onCardAdded(int id) {
        // Each call replaces the cover with the latest card id.
        this.coverCardId = id;
        Picasso picasso = Picasso.get();

        // The same dimension is used for width and height, so the requested cover is square. Both
        // are sent as query parameters.
        final int imgW = (int) getResources().getDimension(R.dimen.deck_cover_imageSize);
        final int imgH = (int) getResources().getDimension(R.dimen.deck_cover_imageSize);

        String imageUrl = "http://deckserver.example/ygodeck/images/cards_HQ/?card=" + id + "&w=" + imgW + "&h=" + imgH;
        picasso.load(imageUrl).into(coverImage);
        if (getView() != null) {
            // Hides the empty-cover hint once an image is assigned.
            getView().findViewById(R.id.deckShare_imageHint).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when there is no action bar or the current deck preference is -1. With a deck
     * loaded, it also renames deckData in memory. Otherwise it shows the generic title.
     */
    public void setDeckTitle(String deckName) {
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {

            if (Utils.AppPreferences.getCurrentDeck(getContext()) == -1) {
                return;
            }
            if (deckData != null) {
                ab.setTitle(deckName);
                deckData.setName(deckName);
            } else {
                ab.setTitle("Deck Manager");
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later visits on the main screen rebuild the sections from the database, so changes made
        // elsewhere show up.
        if (!firstVisit && !isDeckDetailScreen()) {
            resetShareForm();
            updateGridLayout();

            // resetShareForm leaves the container visible. If the form was open, showShareForm
            // reapplies grid and share mode to the newly made adapters.
            if (isShareFormVisible()) {
                showShareForm();
            }
        }
        firstVisit = false;
    }

    /**
     * Autocomplete presenter for tags. It suggests archetype names read from the archetypes.txt
     * asset, one per line.
     */
    static class ArchetypeSuggester extends RecyclerViewPresenter<String> {

        private ArchetypeAdapter adapter;

        public ArchetypeSuggester(Context context) {
            super(context);
        }

        /**
         * Reads the whole asset on every call. On an IOException it returns the lines read so far,
         * possibly none.
         */
        private ArrayList<String> loadArchetypes() {

            ArrayList<String> items = new ArrayList<>();

            try {

                AssetManager am = getContext().getResources().getAssets();
                InputStream is = am.open("archetypes.txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line = null;
                while ((line = br.readLine()) != null) {
                    items.add(line);
                }
                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return items;
        }

        @Override
        protected void onQuery(CharSequence input) {
            // A null query empties the list without notifying the adapter.
            if (input == null) {
                adapter.items.clear();
                return;
            }

            ArrayList<String> filteredList = new ArrayList<>();
            for (String str : loadArchetypes()) {
                // Case-insensitive substring match: typing "ra" keeps "Dragon".
                if (str.toLowerCase().contains(input.toString().toLowerCase()))
                    filteredList.add(str);
            }
            // The raw input is always added as the last suggestion, so a free-form tag can be
            // picked even when it matches nothing or repeats a match.
            filteredList.add(input.toString());

            adapter.items.clear();
            adapter.items.addAll(filteredList);

            adapter.notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.Adapter instantiateAdapter() {
            // Starts with the full list. onQuery relies on this adapter having been created first.
            adapter = new ArchetypeAdapter(loadArchetypes());
            return adapter;
        }

        /**
         * Holds the list that onQuery clears and refills in place.
         */
        private class ArchetypeAdapter extends RecyclerView.Adapter<ArchetypeAdapter.ArchetypeHolder> {

            private ArrayList<String> items;

            public ArchetypeAdapter(ArrayList<String> items) {
                this.items = items;
            }

            public int getItemCount() {
                return items.size();
            }

            @Override
            public ArchetypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(ArchetypeSuggester.this.getContext()).inflate(R.layout.tag_item, parent, false);
                ArchetypeHolder vh = new ArchetypeHolder(view);
                return vh;
            }

            /**
             * A tap passes the shown string to dispatchClick, the presenter's route to
             * tokenListener.onPopupItemClicked.
             */
            public void onBindViewHolder(ArchetypeHolder holder, int position) {
                holder.nameText.setText(items.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArchetypeSuggester.this.dispatchClick(items.get(position));
                    }
                });
            }

            /**
             * Caches the tag_name text view for each suggestion row.
             */
            class ArchetypeHolder extends RecyclerView.ViewHolder {

                private TextView nameText;

                ArchetypeHolder(View itemView) {
                    super(itemView);

                    nameText = (TextView) itemView.findViewById(R.id.tag_name);
                }
            }
        }
    }

}
