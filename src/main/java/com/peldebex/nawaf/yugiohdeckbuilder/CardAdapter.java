/*
 * Binds cursor rows to card tiles. Each bind reads a light Card from the row, sets the name and
 * the type with an optional copy count, then starts a CardDownloadTask that draws the card with
 * CardMaker off the main thread. In read-only mode the count comes from the DeckListener; in main
 * or side mode it comes from Deck for the current deck. Views are recycled, so the image frame is
 * tagged with the card id, and a finished task fills only a frame whose tag still matches. The
 * holder's older task is cancelled first. The constructor runs CardDownloadTask.init, which tasks
 * need before they execute.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.CardMaker;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

/**
 * The card list adapter: card list, favourites, search results and the deck sections.
 * Each row shows the card drawn by CardMaker, its name and its type.
 */
public class CardAdapter extends CursorAdapter<CardAdapter.CardViewHolder> {
    public static final int SPAN_COUNT = 3;
    private boolean shareMode = false;
    private boolean sideDeck = false;
    private boolean mainDeck = false;
    private boolean readOnly = false;

    public CardAdapter(DeckListener listener, Context context, Cursor cursor) {
        super(listener, context, cursor);
        // Stores the application context statically for every task, so no task holds an activity.
        CardDownloadTask.init(context);
    }

    // in share mode a click picks the deck's cover instead of opening the card
    public void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
    }

    public void setSideDeck(boolean sideDeck) {
        this.sideDeck = sideDeck;
    }

    public void setMainDeck(boolean mainDeck) {
        this.mainDeck = mainDeck;
    }

    // a shared deck's cards: the copies come from the deck, not from the database
    public void setReadOnly() {
        readOnly = true;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void bindView(final CardViewHolder holder, Cursor cursor) {
        final Card card = Card.fromCursorLite(cursor);
        holder.card = card;
        holder.cardNameView.setText(card.getName());
        int copies = 0;
        // readOnly is checked first, so a shared deck's counts come from the listener even when
        // mainDeck or sideDeck is also set. In the deck branch the side deck wins: with both flags
        // true and not read-only, countInSideDeck is used.
        if (readOnly) {
            copies = getFilterListener().countCards(card.getId(), sideDeck);
        } else if (mainDeck || sideDeck) {
            int deckId = Utils.AppPreferences.getCurrentDeck(getContext());
            copies = sideDeck ? com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInSideDeck(getContext(), deckId, card.getId())
                    : com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck.countInMainDeck(getContext(), deckId, card.getId());
        }
        // The count is shown only when positive: 3 copies gives the type name followed by "  x3",
        // and 0 gives the type alone.
        holder.cardInfoView.setText(DatabaseContract.CardContract.cardTypeName(card.getCardType()) + (copies > 0 ? "  x" + copies : ""));
        // in the grid the drawn card stands alone
        ((View) holder.cardNameView.getParent()).setVisibility(Utils.AppPreferences.isGrid(getContext()) ? View.GONE : View.VISIBLE);

        // The order matters. The previous task is cancelled, the frame is emptied, and then the
        // frame is retagged, so any late result of an old task fails the key check in
        // onPostExecute.
        holder.cancelDownloadTask();
        holder.clearView();
        String key = String.valueOf(card.getId());
        holder.getImageFrame().setTag(key);
        holder.loadCardImage(key);

        // A new listener on each bind captures this row's card, so a recycled view never opens the
        // card it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share mode only reports the id to the listener and starts no detail screen.
                if (shareMode) {
                    getFilterListener().onCardAdded(card.getId());
                    return;
                }
                Intent intent = new Intent(getContext(), CardDetailActivity.class);
                intent.putExtra("card_id", card.getId());
                intent.putExtra("cardType_id", card.getCardType());
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * A base for holders that show a drawn card; CardDownloadTask works only through these
     * members, so any subclass can host it.
     */
    public abstract static class CardViewHolderBase extends RecyclerView.ViewHolder {
        TextView cardNameView;
        TextView cardInfoView;
        Card card;
        CardDownloadTask downloadTask;

        public CardViewHolderBase(View itemView) {
            super(itemView);
            cardNameView = (TextView) itemView.findViewById(R.id.card_name);
            cardInfoView = (TextView) itemView.findViewById(R.id.card_info);
        }

        public Context getContext() {
            return itemView.getContext();
        }

        public abstract void clearView();

        public abstract FrameLayout getImageFrame();

        public abstract void loadCardImage(String key);

        public abstract void cancelDownloadTask();
    }

    static class CardViewHolder extends CardViewHolderBase {
        private FrameLayout imageFrame;

        CardViewHolder(View itemView) {
            super(itemView);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.cardImg_frame);
        }

        @Override
        public void clearView() {
            imageFrame.removeAllViews();
        }

        @Override
        public FrameLayout getImageFrame() {
            return imageFrame;
        }

        @Override
        public void loadCardImage(String key) {
            downloadTask = new CardDownloadTask(this, key);
            downloadTask.execute(card);
        }

        @Override
        public void cancelDownloadTask() {
            // A finished task is left alone. cancel(true) may interrupt doInBackground, and a
            // cancelled AsyncTask calls onCancelled instead of onPostExecute, so its view is never
            // attached.
            if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED)
                downloadTask.cancel(true);
        }
    }

    /**
     * Draws a card with CardMaker in the background and puts it in the holder's frame
     * if the frame still shows the same key; the art comes from the card's image url.
     */
    public static class CardDownloadTask extends AsyncTask<Card, Void, View> {
        /**
         * Set by init and read by every doInBackground. It holds the application context, not an
         * activity, so pending tasks keep no screen alive.
         */
        private static Context appContext;
        /**
         * Weak, so a pending task keeps no row alive; if the holder has been collected, the result
         * is dropped.
         */
        private final WeakReference<CardViewHolderBase> holderRef;
        private final String key;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background step returns.
         */
        private Card card;
        private int artWidth;
        private int artHeight;

        public CardDownloadTask(CardViewHolderBase holder, String key) {
            holderRef = new WeakReference<>(holder);
            this.key = key;
        }

        public static void init(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        protected View doInBackground(Card... cards) {
            card = cards[0];
            if (card == null)
                return null;
            CardMaker maker = new CardMaker(appContext, card);
            maker.setBackgroundEnabled(true);
            View view = maker.createSizedCardView(1);
            // The art size is read after the view is built, for the Picasso request in
            // onPostExecute.
            artWidth = maker.getArtWidth();
            artHeight = maker.getArtHeight();
            return view;
        }

        @Override
        protected void onPostExecute(View view) {
            CardViewHolderBase holder = holderRef.get();
            // The result is dropped if nothing was drawn, if the holder is gone, or if the frame
            // now carries another card's key.
            if (view == null || holder == null || !key.equals(holder.getImageFrame().getTag()))
                return;
            holder.getImageFrame().removeAllViews();
            holder.getImageFrame().addView(view);
            ImageView art = (ImageView) view.findViewById(R.id.card_maker_art);
            // The art is fetched through Picasso only when the art view is tagged "noArt", resized
            // to the size measured in doInBackground.
            if ("noArt".equals(art.getTag())) {
                Picasso.get().load(card.getImageUrl(appContext, artWidth, artHeight))
                        .resize(artWidth, artHeight).into(art);
            }
        }
    }
}
