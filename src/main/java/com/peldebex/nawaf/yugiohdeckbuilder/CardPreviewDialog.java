/*
 * Shows a card rendered by CardMaker in an AlertDialog that closes when tapped. The constructor
 * builds the dialog and starts CardPreviewTask at once, so rendering begins before show() is
 * called. The task renders the view off the main thread. Back on the main thread, it loads art
 * with Picasso for views tagged "noArt" and adds the view to the dialog's frame. The task holds
 * the context, card and frame only weakly, and it stops quietly once any of them is gone.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.CardMaker;

import java.lang.ref.WeakReference;

class CardPreviewDialog {
    private Context context;
    private Card cardData;
    private AlertDialog dialog;

    public CardPreviewDialog(Context context, Card card) {
        this.context = context;
        this.cardData = card;
        buildView();
    }

    /**
     * A private helper method for creating dialog to fill with card preview result.
     */
    private void buildView() {
        View view = LayoutInflater.from(context).inflate(R.layout.card_preview2, null);
        view.findViewById(R.id.preview_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is only assigned at the end of buildView, but taps can only happen after
                // show(), so it is set by then.
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.preview_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        FrameLayout cardViewFrame = (FrameLayout) view.findViewById(R.id.preview_frame);
        // Started before the dialog exists, so the card may appear a moment after the dialog
        // opens.
        new CardPreviewTask(context, cardData, cardViewFrame).execute();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    private static class CardPreviewTask extends AsyncTask<Void, Void, View> {
        private WeakReference<Card> cardRef;
        private WeakReference<Context> contextRef;
        private WeakReference<FrameLayout> frameRef;
        /**
         * Art size is filled in by renderCard on the background thread and read in attachCardView
         * for the image URL and resize.
         */
        private int cachedWidth;
        private int cachedHeight;

        public CardPreviewTask(Context context, Card card, FrameLayout frame) {
            this.contextRef = new WeakReference<>(context);
            this.cardRef = new WeakReference<>(card);
            this.frameRef = new WeakReference<>(frame);
        }

        protected View renderCard(Void... voids) {
            // Returns null once the context or card has been collected, and attachCardView then
            // does nothing.
            if (contextRef.get() == null || cardRef.get() == null) {
                return null;
            }

            CardMaker maker = new CardMaker(contextRef.get(), cardRef.get());
            maker.setBackgroundEnabled(true);
            int width = (int) contextRef.get().getResources().getDimension(R.dimen.maker_result_width);
            int height = (int) contextRef.get().getResources().getDimension(R.dimen.maker_result_height);
            View v = maker.createCardView(width, height);
            cachedWidth = maker.getArtWidth();
            cachedHeight = maker.getArtHeight();
            return v;
        }

        protected void attachCardView(View cardView) {
            if (cardView == null || contextRef.get() == null || cardRef.get() == null) {
                return;
            }
            ImageView artView = (ImageView) cardView.findViewById(R.id.card_maker_art);

            // Only an art view tagged "noArt" gets remote art. The old bitmap is cleared first so
            // nothing stale shows while Picasso loads.
            if (artView.getTag() != null && artView.getTag().equals("noArt")) {
                artView.setImageBitmap(null);
                com.squareup.picasso.Picasso.get()
                        .load(cardRef.get().getImageUrl(contextRef.get(), cachedWidth, cachedHeight))
                        .resize(cachedWidth, cachedHeight).into(artView);
            }

            // If the frame has been collected, the view is dropped even though its art load has
            // already started.
            if (frameRef == null || frameRef.get() == null) {
                return;
            }
            frameRef.get().addView(cardView);

        }

        @Override
        protected View doInBackground(Void... params) {
            return renderCard(params);
        }

        @Override
        protected void onPostExecute(View view) {
            attachCardView(view);
        }
    }
}
