/*
 * Shows one card's details inside CardDetailActivity and lets the user add or remove copies of it
 * in the currently selected deck. The card comes from the parent activity; a loader builds its art
 * view, and onLoadFinished places that view into previewContainer. The add and remove buttons
 * re-read the current deck from AppPreferences on every tap, call DeckDatabase, and then adjust
 * the on-screen counters locally. The counters are read from Deck only when the view is built or
 * when refreshCounters is called. The nested listener class handles the favorite toggle, and the
 * nested dialog class loads a network preview image.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils.AppPreferences;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils.DeckDatabase;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.LinkMonsterCard;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.MonsterCard;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.PendulumMonsterCard;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.XyzMonsterCard;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.XyzPendulumMonsterCard;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract.CardContract;

public class CardDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<View> {

    /**
     * Filled from the parent activity in onCreateView; the loader, the listeners and the counter
     * methods all read it afterwards.
     */
    private Card card;
    private TextView mainDeckCounter, sideDeckCounter;
    private DeckSpinnerAdapter deckSpinnerAdapter;
    private Spinner deckSpinner;
    /**
     * The deck that the add and remove buttons act on. A value of -1 means no deck exists yet.
     */
    private int deckId;
    /**
     * Holds the art view that the loader delivers; it stays null until onCreateView has run.
     */
    private FrameLayout previewContainer;

    @Override
    public Loader<View> onCreateLoader(int id, Bundle args) {
        // Loader id 1 is started from onCreateView, and the loader receives the card that was
        // pulled from the activity there.
        return new CardArtLoader(getContext(), card);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pull current selected card from parent activity
        if (getActivity() != null) {
            // This cast requires the host activity to be a CardDetailActivity.
            card = ((CardDetailActivity) getActivity()).getCard();
        }
        View rootView = inflater.inflate(R.layout.fragment_monster_detail, container, false);
        // Without a card, the bare layout is returned before the loader starts or any listener is
        // attached.
        if (card == null) {
            return rootView;
        }

        // load card art into cardImg frame
        getLoaderManager().initLoader(1, null, this);

        TextView cardName       = (TextView) rootView.findViewById(R.id.detailTxt_cardName);
        previewContainer        = (FrameLayout) rootView.findViewById(R.id.detail_cardImg);
        ImageView tcg           = (ImageView) rootView.findViewById(R.id.detail_limitStatus_tcgImg);
        ImageView ocg           = (ImageView) rootView.findViewById(R.id.detail_limitStatus_ocgImg);
        TextView atk_def        = (TextView) rootView.findViewById(R.id.detailTxt_atfDef);
        TextView cardType       = (TextView) rootView.findViewById(R.id.detail_cardType);
        ImageView attributeImg  = (ImageView) rootView.findViewById(R.id.detail_attrImg);
        ImageView starsImg      = (ImageView) rootView.findViewById(R.id.detail_starImg);
        TextView starNumber     = (TextView) rootView.findViewById(R.id.detailTxt_starNumber);
        TextView scaleNumber    = (TextView) rootView.findViewById(R.id.detailTxt_scaleNumber);
        TextView text           = (TextView) rootView.findViewById(R.id.detailTxt_cardLore);
        TextView tcgHead        = (TextView) rootView.findViewById(R.id.tcgHead);
        TextView ocgHead        = (TextView) rootView.findViewById(R.id.ocgHead);
        ImageView excIcon       = (ImageView) rootView.findViewById(R.id.detail_tcgOcg_execlusive);

        RelativeLayout previewLayout = (RelativeLayout) rootView.findViewById(R.id.previewLayout);
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open preview dialog
                new CardPreviewDialog(getContext(), card).show();
            }
        });

        previewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fully qualified name points to the package-level CardPreviewDialog, not the
                // nested class that previewLayout uses.
                com.peldebex.nawaf.yugiohdeckbuilder.CardPreviewDialog previewDialog = new com.peldebex.nawaf.yugiohdeckbuilder.CardPreviewDialog(getContext(), card);
                previewDialog.show();
            }
        });

        // deck counter
        mainDeckCounter = (TextView)rootView.findViewById(R.id.mainDeck_counter);
        // These two labels double as the running counts: the button handlers parse and rewrite
        // their text instead of querying the database again.
        sideDeckCounter = (TextView)rootView.findViewById(R.id.sideDeck_counter);

        cardName.setText(card.getName());
        // A result of -1 means there is no drawable for that status, so the icon is left as it is
        // in the layout.
        int tcgBanStatus = CardContract.banStatusDrawable(card.getTcgStatus());
        int ocgBanStatus = CardContract.banStatusDrawable(card.getOcgStatus());
        if (tcgBanStatus != -1) {
            Picasso.get().load(tcgBanStatus).into(tcg);
        }
        if (ocgBanStatus != -1) {
            Picasso.get().load(ocgBanStatus).into(ocg);
        }

        // A status of "U" leaves the header text unchanged, while any other status gets its
        // readable label appended.
        if (!card.getTcgStatus().equals("U")) {
            tcgHead.setText("TCG: " + CardContract.banStatusText(card.getTcgStatus()));
        }
        if (!card.getOcgStatus().equals("U")) {
            ocgHead.setText("OCG: " + CardContract.banStatusText(card.getOcgStatus()));
        }

        // Both flags are checked independently; if both were true, the later TCG image would be
        // loaded into the same icon.
        if (card.isJustOcg()) {
            Picasso.get().load(R.drawable.ocg).into(excIcon);
        }

        if (card.isJustTcg()) {
            Picasso.get().load(R.drawable.tcg).into(excIcon);
        }
        text.setText(card.getText());

        if (card instanceof LinkMonsterCard) {
            LinkMonsterCard linkMonster = (LinkMonsterCard)card;
            // set link monster atk_def and atk_link stat
            TextView textHead = (TextView)rootView.findViewById(R.id.atk_def_header);
            textHead.setText("ATK / LINK: ");
            atk_def.setText(linkMonster.getAtk() + " / " + linkMonster.getLink());

            // set race/type text
            String rawType = linkMonster.getLabel();
            // Drops the first and last character of the label, so the label must be at least two
            // characters long.
            cardType.setText(rawType.substring(1, rawType.length() - 1));

            // set attribute icon
            Picasso.get().load(CardContract.attributeDrawable(linkMonster.getCategory())).into(attributeImg);
        } else {  // not link monster!

            // Every non-link card is assumed to be a MonsterCard here; any other Card subtype
            // would fail this cast.
            MonsterCard monsterCard = (MonsterCard)card;
            atk_def.setText(monsterCard.getAtk() + " / " + monsterCard.getDef());

            // set race/type text
            String rawType = monsterCard.getLabel();
            cardType.setText(rawType.substring(1, rawType.length() - 1));

            // set attribute icon
            Picasso.get().load(CardContract.attributeDrawable(monsterCard.getCategory())).into(attributeImg);

            // Xyz cards show a rank with the rank icon, and all other monsters show their level.
            if (CardContract.isXyz(card.getCardType())) {
                // set xyz star
                Picasso.get().load(R.drawable.rank1).into(starsImg);
                // set xyz rank
                int rank;
                // Any Xyz card that is not an XyzMonsterCard is assumed to be an
                // XyzPendulumMonsterCard.
                if (card instanceof XyzMonsterCard) {
                    XyzMonsterCard xyzCard = (XyzMonsterCard)card;
                    rank = xyzCard.getRank(); // level for xyz monster
                } else {
                    XyzPendulumMonsterCard xyzPendulumCard = (XyzPendulumMonsterCard)card;
                    rank = xyzPendulumCard.getRank(); // level for xyz monster
                }
                starNumber.setText("" + rank);
            } else {
                Picasso.get().load(R.drawable.level2).into(starsImg);
                int level = monsterCard.getLevel();
                starNumber.setText("" + level);
            }

            // set scale number for pendulum
            if (card instanceof PendulumMonsterCard) {
                // Pendulum cards also get a scale number and icon, and their pendulum effect is
                // appended after a blank line below the monster text.
                PendulumMonsterCard pendulumCard = (PendulumMonsterCard) card;
                scaleNumber.setText("" + pendulumCard.getPendulumScale());
                ImageView scaleImg = (ImageView) rootView.findViewById(R.id.detail_scaleImg);
                Picasso.get().load(R.drawable.scale_left).into(scaleImg);
                // append pendulum effect with the original monster effect
                text.setText(card.getText() + "\n\n" + ((PendulumMonsterCard) card).getPendulumEffect());
            }
        }

        final ShineButton likeButton = (ShineButton)rootView.findViewById(R.id.favCard);
        // Sets the initial checked state from the database before the listener is attached.
        if (DeckDatabase.isCardInFavorite(getContext(), card)) {
            likeButton.setChecked(true);
        }
        likeButton.setOnClickListener(new FavoriteClickListener(likeButton, getContext(), card)); // fav click
        Picasso.get().load(R.raw.star).noFade().into(likeButton);

        // preview button drawable
        ImageView previewBtn = (ImageView) rootView.findViewById(R.id.preview_ImageView);
        Picasso.get().load(R.drawable.preview).into(previewBtn);

        // add buttons drawables
        ImageView mainDeckIcon = (ImageView)rootView.findViewById(R.id.mainDeck_add);
        Picasso.get().load(R.drawable.add2_deck).into(mainDeckIcon);
        ImageView sideDeckIcon = (ImageView)rootView.findViewById(R.id.sideDeck_add);
        Picasso.get().load(R.drawable.add2_deck).into(sideDeckIcon);

        // remove buttons drawables
        ImageView mainDeckRemIcon = (ImageView)rootView.findViewById(R.id.mainDeck_remove);
        Picasso.get().load(R.drawable.minus).into(mainDeckRemIcon);
        ImageView sideDeckRemIcon = (ImageView)rootView.findViewById(R.id.sideDeck_remove);
        Picasso.get().load(R.drawable.minus).into(sideDeckRemIcon);

        // set spinner arrow icon
        ImageView spinnerArrow = (ImageView)rootView.findViewById(R.id.img_spinnerArrow);
        Picasso.get().load(R.drawable.spinner_arrow).into(spinnerArrow);

        // deck spinner adapter
        deckSpinner = (Spinner)rootView.findViewById(R.id.spinner);
        // The adapter serves as both the data source and the selection listener for the spinner.
        deckSpinnerAdapter = new DeckSpinnerAdapter(getContext(), deckSpinner);
        deckSpinner.setOnItemSelectedListener(deckSpinnerAdapter);
        deckSpinner.setAdapter(deckSpinnerAdapter);
        // Preselects the spinner entry that matches the deck stored as current.
        deckSpinner.setSelection(deckSpinnerAdapter.findCurrentDeckIndex());

        // Read once here to fill the counters; the click handlers read it again because the
        // current deck can change while this view is shown.
        deckId = AppPreferences.getCurrentDeck(getContext()); // get current deck

        mainDeckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every handler refreshes deckId first, so it acts on the deck that is current at
                // tap time.
                refreshDeckId();
                if (deckId == -1) {
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The counter moves only if the database reports that the add succeeded.
                if (DeckDatabase.addCardToDeck(getContext(), deckId, card)) {
                    // Parses the label's own text, so the label must always hold an integer.
                    int currentCount = Integer.valueOf(mainDeckCounter.getText().toString());
                    currentCount += 1;
                    mainDeckCounter.setText("" + currentCount);
                    Toast.makeText(getContext(), "Card added to the deck.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sideDeckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshDeckId();
                if (deckId == -1) {
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same flow as the main deck, but this one uses the side-deck table and counter.
                if (DeckDatabase.addCardToSideDeck(getContext(), deckId, card)) {
                    int currentCount = Integer.valueOf(sideDeckCounter.getText().toString());
                    currentCount += 1;
                    sideDeckCounter.setText("" + currentCount);
                    Toast.makeText(getContext(), "Card added to the deck.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mainDeckRemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshDeckId();
                if (deckId == -1) {
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A count below 1 means there is nothing to remove, so the database is not
                // touched.
                int currentCount = Integer.valueOf(mainDeckCounter.getText().toString());
                if (currentCount < 1) {
                    return;
                }

                // The result of the removal is not checked; the counter is lowered after the call
                // either way.
                DeckDatabase.removeCardFromDeck(getContext(), deckId, card);
                currentCount -= 1;
                mainDeckCounter.setText("" + currentCount);
                Toast.makeText(getContext(), "Card deleted from the deck.", Toast.LENGTH_SHORT).show();
            }
        });

        sideDeckRemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshDeckId();
                if (deckId == -1) {
                    Toast.makeText(getContext(), "Please create deck first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                int currentCount = Integer.valueOf(sideDeckCounter.getText().toString());
                if (currentCount < 1) {
                    return;
                }

                DeckDatabase.removeSideDeckCard(getContext(), deckId, card);
                currentCount -= 1;
                sideDeckCounter.setText("" + currentCount);
                Toast.makeText(getContext(), "Card deleted from the deck.", Toast.LENGTH_SHORT).show();
            }
        });

        // With no deck, the counters keep their layout text and are not read from the database.
        if(deckId == -1) {
            return rootView;
        }
        // Fills both counters with the number of copies of this card in each part of the deck.
        mainDeckCounter.setText("" + Deck.countInMainDeck(getContext(), deckId, card.getId()));
        sideDeckCounter.setText("" + Deck.countInSideDeck(getContext(), deckId, card.getId()));

        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<View> loader) {
        // Clears the art view when the loader is reset; the null check covers a reset before the
        // view exists.
        if (previewContainer != null) {
            previewContainer.removeAllViews();
        }
    }

    @Override
    public void onLoadFinished(Loader<View> loader, View data) {
        // A view can have only one parent, so a previously delivered view is detached from its old
        // container before it is added again.
        if (data.getParent() != null) {
            ((ViewGroup)data.getParent()).removeView(data);
        }
        if (previewContainer != null) {
            previewContainer.addView(data);
        }
    }

    /**
     * Lets code outside the click handlers re-sync deckId with the stored current deck.
     */
    public void refreshDeckId() {
        deckId = AppPreferences.getCurrentDeck(getContext());
    }

    /**
     * Reloads both counts for the stored current deck and does nothing when no deck exists. It
     * needs onCreateView to have run with a card.
     */
    public void refreshCounters() {
        int id = AppPreferences.getCurrentDeck(getContext());
        if (id == -1) {
            return;
        }
        mainDeckCounter.setText("" + Deck.countInMainDeck(getContext(), id, card.getId()));
        sideDeckCounter.setText("" + Deck.countInSideDeck(getContext(), id, card.getId()));
    }

    /**
     * Uses its own stored context and card, not the fragment's, so it depends only on what it was
     * given.
     */
    static class FavoriteClickListener implements View.OnClickListener {

        private final ShineButton button;
        private final Context context;
        private final Card card;

        FavoriteClickListener(ShineButton button, Context context, Card card) {
            this.button = button;
            this.context = context;
            this.card = card;
        }

        @Override
        public void onClick(View v) {
            // The action follows the button's checked state at click time: checked adds the card
            // to favorites with a toast, and unchecked removes it silently.
            if (button.isChecked()) {
                DeckDatabase.addCardToFavorite(context, card);
                Toast.makeText(context, "Card Added to favorite.", Toast.LENGTH_SHORT).show();
            }else {
                DeckDatabase.removeFavoriteCard(context, card);
            }
        }
    }

    /**
     * A network preview dialog with an image that closes on any tap. The dialog is built once in
     * the constructor and shown on demand.
     */
    static class CardPreviewDialog {

        private AlertDialog.Builder dialogBuilder;
        private AlertDialog dialog;
        private Card card;
        private Context context;

        CardPreviewDialog(Context context, Card card) {
            this.context = context;
            this.card = card;
            // Building here means the image request starts as soon as the object is created,
            // before show() checks connectivity.
            buildDialog();
        }

        private void buildDialog() {

            View dialogView = LayoutInflater.from(context).inflate(R.layout.card_preview, null);

            dialogView
                    .findViewById(R.id.preview_img)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog field is set at the end of buildDialog, and it is already
                            // set by the time a click can arrive.
                            dialog.dismiss();
                        }
                    });

            dialogView
                    .findViewById(R.id.preview_root)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            final ImageView previewImage = (ImageView) dialogView.findViewById(R.id.preview_img);

            // fill the dialog image with image preview
            final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
            // Tries the preview image first. On failure it falls back to the full image, and the
            // spinner is hidden in both cases.
            Picasso.get().load(card.getPreviewUrl())
                    .into(previewImage, new Callback() {
                @Override
                public void onSuccess() {  // success load
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) { // failed loading preview card image, load full card image
                    // This second load has no callback, so a failure here leaves the view empty.
                    Picasso.get().load(card.getFullImageUrl()).into(previewImage);
                    progressBar.setVisibility(View.GONE);
                }
            });

            dialogBuilder = new AlertDialog.Builder(context);

            dialogBuilder.setView(dialogView);
            // Creating the dialog here gives the click listeners above a dialog to dismiss.
            dialog = dialogBuilder.create();
        }

        public void show() {
            // check internet
            if (!Utils.isInternetConnected(context)) {
                // Without a connection the dialog is not shown; only this toast appears.
                Toast.makeText(context, "Internet not connected.", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return to this screen, reselects the spinner entry for the stored current deck, which
        // may have changed elsewhere.
        if (deckSpinner != null || deckSpinnerAdapter != null)
            deckSpinner.setSelection(deckSpinnerAdapter.findCurrentDeckIndex());
    }
}
