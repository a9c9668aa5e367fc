/*
 * Shows the details of one spell or trap card taken from the hosting CardDetailActivity, and lets
 * the user favorite it and add or remove copies in the current deck's main and side parts.
 * onCreateView fills the texts and icons, starts a loader whose finished view, the card art, is
 * put into cardImageContainer by onLoadFinished, and wires the buttons. deckId is read again from
 * preferences before every deck action, since the spinner can change the current deck after the
 * view is built. The on-screen counters are parsed from their own text and adjusted in place after
 * each change, while refreshCounters and the end of onCreateView recount from the database.
 * onResume moves the spinner back to the stored current deck.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.PropertyCard;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract.CardContract;

public class SpellTrapDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<View> {
    /**
     * Taken from the host activity and also read by the loader and the click handlers; it must be
     * a PropertyCard because of the cast in onCreateView.
     */
    private Card currentCard;
    private FrameLayout cardImageContainer;
    private TextView mainDeckCounter, sideDeckCounter;
    private Spinner deckSpinner;
    private DeckSpinnerAdapter spinnerAdapter;
    /**
     * -1 means there is no current deck; every deck button checks for it.
     */
    private int deckId;

    @Override
    public Loader<View> onCreateLoader(int id, Bundle args) {
        return new CardArtLoader(getContext(), currentCard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cast to CardDetailActivity, so this fragment needs that activity as
        // host.
        if (getActivity() != null) {
            currentCard = ((CardDetailActivity) getActivity()).getCard();
        }

        View view = inflater.inflate(R.layout.fragment_spell_detail, container, false);
        // With no card the layout is returned empty and no loader is started, so onLoadFinished
        // never runs.
        if (currentCard == null) return view; //card is not found

        //load the card image in the background
        getLoaderManager().initLoader(1, null, this);

        final TextView cardNameText = (TextView) view.findViewById(R.id.detailTxt_cardName);
        cardImageContainer = (FrameLayout) view.findViewById(R.id.detail_cardImg);
        ImageView tcgStatusImage = (ImageView) view.findViewById(R.id.detail_limitStatus_tcgImg);
        ImageView ocgStatusImage = (ImageView) view.findViewById(R.id.detail_limitStatus_ocgImg);
        TextView cardTypeText = (TextView) view.findViewById(R.id.detailTxt_cardType);
        TextView cardLoreText = (TextView) view.findViewById(R.id.detailTxt_cardLore);
        TextView propertyText = (TextView) view.findViewById(R.id.detailTxt_property);
        ImageView cardTypeImage = (ImageView) view.findViewById(R.id.detail_cardType);
        TextView tcgHeadText = (TextView) view.findViewById(R.id.tcgHead);
        TextView ocgHeadText = (TextView) view.findViewById(R.id.ocgHead);
        ImageView tcgOcgExclusiveImage = (ImageView) view.findViewById(R.id.detail_tcgOcg_execlusive);
        RelativeLayout previewLayout = (RelativeLayout) view.findViewById(R.id.previewLayout);
        sideDeckCounter = (TextView) view.findViewById(R.id.sideDeck_counter);
        mainDeckCounter = (TextView) view.findViewById(R.id.mainDeck_counter);

        // Tapping the preview area opens a dialog with the same card.
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardDetailFragment.CardPreviewDialog previewDialog = new CardDetailFragment.CardPreviewDialog(
                        getContext(),
                        currentCard
                );
                previewDialog.show();
            }
        });

        cardNameText.setText(currentCard.getName());
        // A card type of 1 is labelled a spell and any other value a trap.
        cardTypeText.setText((currentCard.getCardType() == 1) ? "Spell Card" : "Trap Card");
        // banStatusDrawable returns -1 when there is no icon, and then the image view is left
        // empty.
        int tcgRes = CardContract.banStatusDrawable(currentCard.getTcgStatus());
        int ocgRes = CardContract.banStatusDrawable(currentCard.getOcgStatus());
        if (tcgRes != -1) Picasso.get().load(tcgRes).into(tcgStatusImage);
        if (ocgRes != -1) Picasso.get().load(ocgRes).into(ocgStatusImage);
        // For status "U" the header keeps its layout text instead of a "TCG: ..." label; the OCG
        // line below follows the same rule.
        if (!currentCard.getTcgStatus().equals("U")) {
            tcgHeadText.setText("TCG: " + CardContract.banStatusText(currentCard.getTcgStatus()));
        }
        if (!currentCard.getOcgStatus().equals("U")) {
            ocgHeadText.setText("OCG: " + CardContract.banStatusText(currentCard.getOcgStatus()));
        }

        // Both exclusivity checks write into the same image view.
        if (currentCard.isJustOcg())
            Picasso.get().load(R.drawable.ocg).into(tcgOcgExclusiveImage);
        if (currentCard.isJustTcg())
            Picasso.get().load(R.drawable.tcg).into(tcgOcgExclusiveImage);

        // Spell and trap cards are read as PropertyCard here; the property id drives both the text
        // and the icon below.
        PropertyCard propertyCard = (PropertyCard) currentCard;
        cardLoreText.setText(currentCard.getText());
        propertyText.setText(CardContract.propertyName(propertyCard.getPropertyId()));
        Picasso.get().load(CardContract.propertyDrawable(propertyCard.getPropertyId())).into(cardTypeImage);

        ShineButton addToFavButton = (ShineButton) view.findViewById(R.id.favCard);
        // Starts the star checked when the card is already a favorite; the shared listener handles
        // toggling afterwards.
        if (Utils.DeckDatabase.isCardInFavorite(getContext(), currentCard)) addToFavButton.setChecked(true);
        addToFavButton.setOnClickListener(new CardDetailFragment.FavoriteClickListener(
                addToFavButton,
                getContext(),
                currentCard
        ));

        ImageView mainDeckAdd = (ImageView) view.findViewById(R.id.mainDeck_add);
        Picasso.get().load(R.drawable.add2_deck).into(mainDeckAdd);

        ImageView sideDeckAdd = (ImageView) view.findViewById(R.id.sideDeck_add);
        Picasso.get().load(R.drawable.add2_deck).into(sideDeckAdd);

        ImageView mainDeckRemove = (ImageView) view.findViewById(R.id.mainDeck_remove);
        Picasso.get().load(R.drawable.minus).into(mainDeckRemove);
        ImageView sideDeckRemove = (ImageView) view.findViewById(R.id.sideDeck_remove);
        Picasso.get().load(R.drawable.minus).into(sideDeckRemove);

        // spinner arrow
        ImageView spinnerArrow = (ImageView) view.findViewById(R.id.img_spinnerArrow);
        Picasso.get().load(R.drawable.spinner_arrow).into(spinnerArrow);

        deckSpinner = (Spinner) view.findViewById(R.id.spinner);

        // The spinner adapter is also its item-selected listener, and the selection is set to the
        // current deck's index at once.
        spinnerAdapter = new DeckSpinnerAdapter(getContext(), deckSpinner);
        deckSpinner.setOnItemSelectedListener(spinnerAdapter);
        deckSpinner.setAdapter(spinnerAdapter);
        deckSpinner.setSelection(spinnerAdapter.findCurrentDeckIndex());

        // Read after the spinner is set up; -1 here leaves the counters with their layout text at
        // the end of this method.
        deckId = Utils.AppPreferences.getCurrentDeck(getContext());

        mainDeckAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reading the preference makes the add go to the deck now chosen, not the one
                // current when the view was built.
                refreshDeckId(); //update deck id

                if (deckId == -1) { //no deck found
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Utils.DeckDatabase.addCardToDeck(getContext(), deckId, currentCard)) {
                    // The counter grows only when addCardToDeck reports success; e.g. text "2"
                    // becomes "3". The count comes from the TextView, not the database.
                    int currentNumber = Integer.valueOf(mainDeckCounter.getText().toString());
                    mainDeckCounter.setText((currentNumber + 1) + "");
                    Toast.makeText(getContext(), "Card added to the deck.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sideDeckAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDeckId(); //update deck id

                if (deckId == -1) { //no deck found
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same flow as the main deck button, but for the side deck and its own counter.
                if (Utils.DeckDatabase.addCardToSideDeck(getContext(), deckId, currentCard)) {
                    int currentNumber = Integer.valueOf(sideDeckCounter.getText().toString());
                    sideDeckCounter.setText((currentNumber + 1) + "");
                    Toast.makeText(getContext(), "Card added to the deck.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mainDeckRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDeckId();
                if (deckId == -1) { //no deck found
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                int currentCount = Integer.valueOf(mainDeckCounter.getText().toString());
                // A counter below 1 means there is nothing to remove, so the database is not
                // touched.
                if (currentCount < 1) return;
                // The removal's result is not checked; the counter drops by one after the call,
                // e.g. "3" becomes "2".
                Utils.DeckDatabase.removeCardFromDeck(getContext(), deckId, currentCard);
                mainDeckCounter.setText((currentCount - 1) + "");
                Toast.makeText(getContext(), "Card deleted from the deck.", Toast.LENGTH_SHORT).show();
            }
        });

        sideDeckRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDeckId();
                if (deckId == -1) { //no deck found
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                int currentCount = Integer.valueOf(sideDeckCounter.getText().toString());
                if (currentCount < 1) return;
                // Side deck version of the main deck removal: same guard and counter step.
                Utils.DeckDatabase.removeSideDeckCard(getContext(), deckId, currentCard);
                sideDeckCounter.setText((currentCount - 1) + "");
                Toast.makeText(getContext(), "Card deleted from the deck.", Toast.LENGTH_SHORT).show();
            }
        });

        // Tapping the loaded card art opens a preview dialog as well.
        cardImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardPreviewDialog previewDialog = new CardPreviewDialog(getContext(), currentCard);
                previewDialog.show();
            }
        });

        // Without a current deck the counters are not filled from the database.
        if (deckId == -1) return view;
        // Counts come from the database for this card's id in the current deck, replacing the
        // layout text.
        mainDeckCounter.setText("" + Deck.countInMainDeck(getContext(), deckId, currentCard.getId()));
        sideDeckCounter.setText("" + Deck.countInSideDeck(getContext(), deckId, currentCard.getId()));
        return view;
    }

    @Override
    public void onLoaderReset(Loader<View> loader) {
        if (cardImageContainer != null) {
            cardImageContainer.removeAllViews();
        }
    }

    @Override
    public void onLoadFinished(Loader<View> loader, View data) {
        // A View can have only one parent and addView throws if it already has one, so a reused
        // art view is detached first.
        if (data.getParent() != null) {
            ((ViewGroup) data.getParent()).removeView(data);
        }

        // The container is null when onCreateView returned early, so the art is then dropped.
        if (cardImageContainer != null) {
            cardImageContainer.addView(data);
        }
    }

    /**
     * Called by each deck button so the action uses the deck chosen most recently.
     */
    public void refreshDeckId() {
        deckId = Utils.AppPreferences.getCurrentDeck(getContext());
    }

    /**
     * Recounts from the database for the current deck without changing deckId; with no deck (-1)
     * the counters keep their text.
     */
    public void refreshCounters() {
        int currentDeckId = Utils.AppPreferences.getCurrentDeck(getContext());
        if (currentDeckId == -1) return;
        mainDeckCounter.setText("" + Deck.countInMainDeck(getContext(), currentDeckId, currentCard.getId()));
        sideDeckCounter.setText("" + Deck.countInSideDeck(getContext(), currentDeckId, currentCard.getId()));
    }

    /**
     * Moves the spinner back to the stored current deck when the screen returns, since the
     * selection may have changed elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (deckSpinner != null || spinnerAdapter != null) {
            deckSpinner.setSelection(spinnerAdapter.findCurrentDeckIndex());
        }
    }
}
