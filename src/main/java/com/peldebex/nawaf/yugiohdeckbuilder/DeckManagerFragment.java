package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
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

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.DeckDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.TextCallback;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeckManagerFragment extends android.support.v4.app.i implements TextCallback, DeckListener {

    private RecyclerView adapter;
    private TagGroup tagGroup;
    private EditText tagInput;
    private boolean firstVisit = true;
    private me.a.a.a.a_2 sectionAdapter;
    private View mainDeckSection;
    private View extraDeckSection;
    private View sideDeckSection;
    private com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck deckData;
    private int coverCardId = -1;
    private ImageView coverImage;
    private EditText deckNameInput;
    private android.widget.ProgressBar progressBar;

    private DeckReader.DeckCards deckCards;

    private boolean isDeckDetailScreen() {
        return m() instanceof DeckDetailActivity;
    }

    private void showShareForm() {

        if (v() == null) return;

        v().findViewById(R.id.deckShare_container).setVisibility(View.VISIBLE);

        Utils.AppPreferences.setGrid(k(), true);
        updateGridLayout();

        if (m() != null && m() instanceof MainActivity) {
            ((MainActivity) m()).getOptionsMenu().findItem(R.id.change_view).setIcon(R.drawable.list);
        }

        for (int index = 0; index < sectionAdapter.c(); index++) {
            if (sectionAdapter.f(index) instanceof CardAdapter) {
                ((CardAdapter) sectionAdapter.f(index)).setShareMode(true);
            }
        }
        sectionAdapter.e();
    }

    private void updateGridLayout() {

        GridLayoutManager layoutManager = null;
        if (Utils.AppPreferences.isGrid(k())) {

            layoutManager = new GridLayoutManager(k(), CardAdapter.SPAN_COUNT);
            layoutManager.a(new GridLayoutManager.c() {
                @Override
                public int a(int position) {

                    // section headers take the whole row
                    int mainHeader = 0;
                    int extraHeader = deckData.getMainCursor().getCount() + mainHeader + 1;
                    int sideHeader = deckData.getExtraCursor().getCount() + extraHeader + 1;
                    if (position == mainHeader || position == extraHeader || position == sideHeader) {
                        return CardAdapter.SPAN_COUNT;
                    }
                    return 1;
                }
            });

        } else {
            layoutManager = new GridLayoutManager(k(), 1);
        }

        adapter.setLayoutManager(layoutManager);
    }

    private void populateDeckSections() {

        if (isDeckDetailScreen()) return;

        if (k() instanceof MainActivity && ((MainActivity) k()).hasNoDecks()) {
            com.peldebex.nawaf.yugiohdeckbuilder.DeckSpinnerAdapter.AddDeckDialog dialog =
                    new com.peldebex.nawaf.yugiohdeckbuilder.DeckSpinnerAdapter.AddDeckDialog(k(), ((MainActivity) k()).getDeckSpinnerAdapter());
            dialog.setFragment(DeckManagerFragment.this);
            dialog.showDialog();
            Toast.makeText(k(), "There is no deck! , Please create one.", Toast.LENGTH_LONG).show();
            ((MainActivity) k()).getDeckSpinnerAdapter().refresh();
            return;
        }

        deckData = new com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck(k(), Utils.AppPreferences.getCurrentDeck(k()));

        ((TextView) mainDeckSection.findViewById(R.id.mainTxt)).setText("Main Deck ( " + com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInPart(k(), deckData.getDeckId(), 1) + " / 60 )");
        ((TextView) extraDeckSection.findViewById(R.id.mainTxt)).setText("Extra Deck ( " + com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInPart(k(), deckData.getDeckId(), 2) + " / 15 )");
        ((TextView) sideDeckSection.findViewById(R.id.mainTxt)).setText("Side Deck ( " + com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInPart(k(), deckData.getDeckId(), 3) + " / 15 )");

        android.support.v7.app.a_2 ab = ((android.support.v7.app.e) m()).i();
        if (ab != null) {
            ab.a(deckData.getName());
        }

        CardAdapter mainDeckAdapter = new CardAdapter(DeckManagerFragment.this, k(), deckData.getMainCursor());
        CardAdapter extraDeckAdapter = new CardAdapter(DeckManagerFragment.this, k(), deckData.getExtraCursor());
        CardAdapter sideDeckAdapter = new CardAdapter(DeckManagerFragment.this, k(), deckData.getSideCursor());
        sideDeckAdapter.setSideDeck(true);

        mainDeckAdapter.setMainDeck(true);

        sectionAdapter.a(new View[]{mainDeckSection});
        sectionAdapter.a(mainDeckAdapter);
        sectionAdapter.a(new View[]{extraDeckSection});
        sectionAdapter.a(extraDeckAdapter);
        sectionAdapter.a(new View[]{sideDeckSection});
        sectionAdapter.a(sideDeckAdapter);
    }

    private void submitDeck() {

        progressBar.setVisibility(View.VISIBLE);

        JSONArray cardsAndParts = buildCardsArray();
        JSONArray myTags = new JSONArray();
        for (int index = 0; index < tagGroup.getTags().length; index++) {
            myTags.put(tagGroup.getTags()[index]);
        }

        com.a.a_2.b("http://deckserver.example/ygodeck/server-db/insert_deck.php")
                .a("userid", App.getAppTracker().getUserId() + "")
                .a("deckname", deckNameInput.getText().toString().trim())
                .a("image", coverCardId + "")
                .a("cards", cardsAndParts.toString())
                .a("tags", myTags.toString())
                .a()
                .a(new com.a.e.g() {
                    @Override
                    public void a(com.a.c.a_2 anError) {
                        Log.d("deck-share-response", anError.b());
                        Log.d("deck-share-response", anError.a().toString());
                        progressBar.setVisibility(View.GONE);

                        if (v() != null) {
                            v().findViewById(R.id.deckShare_submit).setFocusable(true);
                            v().findViewById(R.id.deckShare_submit).setFocusable(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v().findViewById(R.id.deckShare_submit).setFocusable(android.view.View.FOCUSABLE);
                            }
                        }

                        Toast.makeText(k(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void a(JSONObject response) {
                        Log.d("deck-share-response", response.toString());
                        progressBar.setVisibility(View.GONE);

                        if (v() != null) {
                            v().findViewById(R.id.deckShare_submit).setFocusable(true);
                            v().findViewById(R.id.deckShare_submit).setFocusable(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v().findViewById(R.id.deckShare_submit).setFocusable(android.view.View.FOCUSABLE);
                            }
                        }

                        try {
                            if (response.getString("state").equals("success")) {
                                Toast.makeText(k(), R.string.deck_shared_success, Toast.LENGTH_SHORT).show();
                                hideShareForm();
                            } else {

                                String err_msg = response.getString("error_msg");
                                Toast toast = err_msg.equals("deck already exist") ?
                                        Toast.makeText(k(), R.string.duplicate_deckShare_name_changeName, Toast.LENGTH_LONG) :
                                        Toast.makeText(k(), R.string.unkownError, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(k(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    private JSONArray buildCardsArray() {

        JSONArray cards = new JSONArray();
        Cursor cursor = YugiProvider.rawQuery2(k(), "SELECT card_id, inPart FROM deck_card WHERE deck_id = " + deckData.getDeckId(), null);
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

        return cards;
    }

    private void setupShareForm(View parentView) {

        tagGroup.setOnTagClickListener(new TagGroup.d() {
            @Override
            public void a(String tag) {
                ArrayList<String> tags = new ArrayList<>();
                for (int index = 0; index < tagGroup.getTags().length; index++) {
                    if (!tagGroup.getTags()[index].equals(tag)) {
                        tags.add(tagGroup.getTags()[index]);
                    }
                }
                tagGroup.setTags(tags);
            }
        });

        com.e.a.b_2<String> tokenListener = new com.e.a.b_2<String>() {
            @Override
            public boolean a(Editable editable, String tag) {
                editable.clear();
                if (tagGroup.getTags().length == 4) {
                    Toast.makeText(k(), R.string.deckCannot_haveMoreThan_4Tags, Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (tag.length() > 25) {
                    Toast.makeText(k(), R.string.tag_cannotHave_moreThan_25Digits, Toast.LENGTH_SHORT).show();
                    return true;
                }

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
            public void a(boolean isSelected) {

            }
        };

        com.e.a.a_2.a(tagInput)
                .a(new com.e.a.a_2.c())
                .a(new ArchetypeSuggester(k()))
                .a(n().getDrawable(R.color.colorPrimary))
                .a(tokenListener)
                .a(6.0F)
                .a();

        parentView.findViewById(R.id.close_shareForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShareForm();
            }
        });

        parentView.findViewById(R.id.deckShare_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(deckNameInput.getText())) {
                    Toast.makeText(k(), R.string.inputEmpty, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (coverCardId == -1) {
                    Toast.makeText(k(), R.string.choose_oneOfCardsBelow_asDeckCover, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (deckNameInput.getText().toString().trim().length() < 3) {
                    Toast.makeText(k(), R.string.deck_name_mustBe_moreThan3, Toast.LENGTH_SHORT).show();
                    return;
                }

                parentView.findViewById(R.id.deckShare_submit).setFocusable(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    parentView.findViewById(R.id.deckShare_submit).setFocusable(android.view.View.NOT_FOCUSABLE);
                }

                submitDeck();
            }
        });
    }

    @Override
    public int countCards(int cardId, boolean inExtraDeck) {
        return deckCards.getCardCount(String.valueOf(cardId), inExtraDeck);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.deck_manager_fragment, container, false);

        if (k() instanceof MainActivity) {
            ((MainActivity) k()).resetToolbar();
            ((MainActivity) k()).hideSearch();
            ((MainActivity) k()).hideFilters();
            ((MainActivity) k()).showDeckSpinner();
        }

        adapter = (RecyclerView) view.findViewById(R.id.gridView_mainDeck);
        tagInput = (EditText) view.findViewById(R.id.tag_editText);
        coverImage = (ImageView) view.findViewById(R.id.deckShare_image);
        deckNameInput = (EditText) view.findViewById(R.id.deckShare_name);

        view.findViewById(R.id.deckShare_container).setVisibility(View.GONE);
        progressBar = (android.widget.ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        tagGroup = (TagGroup) view.findViewById(R.id.tag_group);
        sectionAdapter = new me.a.a.a.a_2();

        mainDeckSection = LayoutInflater.from(k()).inflate(R.layout.section_maindeck, null);
        extraDeckSection = LayoutInflater.from(k()).inflate(R.layout.section_extradeck, null);
        sideDeckSection = LayoutInflater.from(k()).inflate(R.layout.section_sidedeck, null);
        populateDeckSections();

        adapter.setAdapter(sectionAdapter);
        updateGridLayout();

        if (deckData != null) {
            setDeckTitle(deckData.getName());
        }

        if (!isDeckDetailScreen()) {
            setupShareForm(view);
        }
        return view;
    }

    public void setDeck(DeckReader.DeckCards cardsDeck, JSONArray lflList) {

        this.deckCards = cardsDeck;
        if (deckCards == null)
            return;

        deckData = new com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck(k(), lflList, deckCards);
        int mainCount = deckCards.getMainCards().size();
        int extraCount = deckCards.getExtraCards().size();
        int sideCount = deckCards.getSideCards().size();


        ((TextView) mainDeckSection.findViewById(R.id.mainTxt)).setText("Main Deck ( " + mainCount + " / 60 )");
        ((TextView) extraDeckSection.findViewById(R.id.mainTxt)).setText("Extra Deck ( " + extraCount + " / 15 )");
        ((TextView) sideDeckSection.findViewById(R.id.mainTxt)).setText("Side Deck ( " + sideCount + " / 15 )");

        CardAdapter mainDeckAdapter = new CardAdapter(this, k(), deckData.getMainCursor());
        CardAdapter extraDeckAdapter = new CardAdapter(this, k(), deckData.getExtraCursor());
        CardAdapter sideDeckAdapter = new CardAdapter(this, k(), deckData.getSideCursor());
        sideDeckAdapter.setSideDeck(true);

        mainDeckAdapter.setReadOnly();
        extraDeckAdapter.setReadOnly();
        sideDeckAdapter.setReadOnly();

        mainDeckAdapter.setMainDeck(true);

        sectionAdapter.a(new View[]{mainDeckSection});
        sectionAdapter.a(mainDeckAdapter);
        sectionAdapter.a(new View[]{extraDeckSection});
        sectionAdapter.a(extraDeckAdapter);
        sectionAdapter.a(new View[]{sideDeckSection});
        sectionAdapter.a(sideDeckAdapter);

        sectionAdapter.e();
    }


    @Override
    public void showText(CharSequence message) {
        //not used
    }

    public boolean isShareFormVisible() {
        if (v() == null) return false;
        return v().findViewById(R.id.deckShare_container).getVisibility() == View.VISIBLE;
    }

    public void hideShareForm() {
        if (v() == null) return;
        updateGridLayout();
        collapseShareForm();
        sectionAdapter.e();
    }

    public void collapseShareForm() {

        if (v() == null) return;

        v().findViewById(R.id.deckShare_container).setVisibility(View.GONE);

        updateGridLayout();
        for (int index = 0; index < sectionAdapter.c(); index++) {
            if (sectionAdapter.f(index) instanceof CardAdapter) {
                ((CardAdapter) sectionAdapter.f(index)).setShareMode(false);
            }
        }
    }

    public void resetShareForm() {
        coverCardId = -1;
        coverImage.setImageDrawable(null);
        if (v() != null) {
            v().findViewById(R.id.deckShare_imageHint).setVisibility(View.VISIBLE);
        }
        tagGroup.setTags();
        deckNameInput.setText("");
        tagInput.setText("");

        sectionAdapter.b();

        populateDeckSections();
        sectionAdapter.e();
    }

    public com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck getDeckData() {
        return deckData;
    }

    public void shareDeck() {

        if (deckData == null)
            return;

        if (!deckData.hasMinimumCards()) {

            Toast.makeText(k(), R.string.deck_notValid_mainDeck_40_cards_atLeast, Toast.LENGTH_LONG).show();
            return;
        }

        if (App.getAppTracker() == null) {
            Toast.makeText(k(), R.string.must_create_user_account, Toast.LENGTH_SHORT).show();
            return;
        }

        showShareForm();
    }

    @Override
    public void onDone() {

        if (Utils.AppPreferences.isGrid(k())) {
            Utils.AppPreferences.setGrid(k(), false);
            ((GridLayoutManager) adapter.getLayoutManager()).a(1);
            ((GridLayoutManager) adapter.getLayoutManager()).a(new GridLayoutManager.c() {
                @Override
                public int a(int position) {
                    return 1;
                }
            });
        } else {
            Utils.AppPreferences.setGrid(k(), true);
            ((GridLayoutManager) adapter.getLayoutManager()).a(CardAdapter.SPAN_COUNT);
            ((GridLayoutManager) adapter.getLayoutManager()).a(new GridLayoutManager.c() {
                @Override
                public int a(int position) {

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
        this.coverCardId = id;
        com.squareup.picasso.u picasso = com.squareup.picasso.u.b();

        final int imgW = (int) n().getDimension(R.dimen.deck_cover_imageSize);
        final int imgH = (int) n().getDimension(R.dimen.deck_cover_imageSize);

        String imageUrl = "http://deckserver.example/ygodeck/images/cards_HQ/?card=" + id + "&w=" + imgW + "&h=" + imgH;
        picasso.a(imageUrl).a(coverImage);
        if (v() != null) {
            v().findViewById(R.id.deckShare_imageHint).setVisibility(View.GONE);
        }
    }

    public void setDeckTitle(String deckName) {
        android.support.v7.app.a_2 ab = ((android.support.v7.app.e) m()).i();
        if (ab != null) {

            if (Utils.AppPreferences.getCurrentDeck(k()) == -1) {
                return;
            }
            if (deckData != null) {
                ab.a(deckName);
                deckData.setName(deckName);
            } else {
                ab.a("Deck Manager");
            }

        }
    }

    @Override
    public void d() {
        super.d();
        if (!firstVisit && !isDeckDetailScreen()) {
            resetShareForm();
            updateGridLayout();

            if (isShareFormVisible()) {
                showShareForm();
            }
        }
        firstVisit = false;
    }

    static class ArchetypeSuggester extends com.e.a.f<String> {

        private ArchetypeAdapter adapter;

        public ArchetypeSuggester(Context context) {
            super(context);
        }

        private ArrayList<String> loadArchetypes() {

            ArrayList<String> items = new ArrayList<>();

            try {

                AssetManager am = e().getResources().getAssets();
                InputStream is = am.open("archetypes.txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line = null;
                while ((line = br.readLine()) != null) {
                    items.add(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return items;
        }

        @Override
        protected void a(CharSequence input) {
            if (input == null) {
                adapter.items.clear();
                return;
            }

            ArrayList<String> filteredList = new ArrayList<>();
            for (String str : adapter.items) {
                if (str.toLowerCase().contains(input.toString().toLowerCase()))
                    filteredList.add(str);
            }
            filteredList.add(input.toString());

            adapter.items.clear();
            adapter.items.addAll(filteredList);

            adapter.e();
        }

        @Override
        protected RecyclerView.a_2 h() {
            adapter = new ArchetypeAdapter(loadArchetypes());
            return adapter;
        }

        private class ArchetypeAdapter extends RecyclerView.a_2<ArchetypeAdapter.ArchetypeHolder> {

            private ArrayList<String> items;

            public ArchetypeAdapter(ArrayList<String> items) {
                this.items = items;
            }

            public int a() {
                return items.size();
            }

            @Override
            public ArchetypeHolder b(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(ArchetypeSuggester.this.e()).inflate(R.layout.tag_item, parent, false);
                ArchetypeHolder vh = new ArchetypeHolder(view);
                return vh;
            }

            public void a(ArchetypeHolder holder, int position) {
                holder.nameText.setText(items.get(position));
                holder.a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArchetypeSuggester.this.a(items.get(position));
                    }
                });
            }

            class ArchetypeHolder extends RecyclerView.x {

                private TextView nameText;

                ArchetypeHolder(View itemView) {
                    super(itemView);

                    nameText = (TextView) itemView.findViewById(R.id.tag_name);
                }
            }
        }
    }

}
