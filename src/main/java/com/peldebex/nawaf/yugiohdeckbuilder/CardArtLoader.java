/*
 * Renders a card view off the main thread with CardMaker, then loads its art through Picasso once
 * the view is delivered. loadInBackground runs buildCardView, which also records the art size.
 * deliverResult hands the view to fillArtImage, which uses that size for both the image URL and
 * the resize. onStartLoading forces a fresh load each time loading starts.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.CardMaker;

/**
 * used to create and load a card view asynchronously containing card art and card frame.
 */

class CardArtLoader extends android.support.v4.content.AsyncTaskLoader {
    private Card cardData;
    /**
     * Art size is set by buildCardView on the load thread and read by fillArtImage, so both values
     * stay 0 until a load has finished.
     */
    private int artWidth;
    private int artHeight;

    public CardArtLoader(Context context, Card card) {
        super(context);
        cardData = card;
    }


    public void fillArtImage(View cardView) {
        super.deliverResult(cardView);
        ImageView artView = (ImageView) cardView.findViewById(R.id.card_maker_art);

        // Only an art view tagged "noArt" gets remote art. Its old bitmap is cleared first so
        // nothing stale shows while Picasso loads.
        if (artView.getTag() != null && artView.getTag().equals("noArt")) {
            artView.setImageBitmap(null);
            com.squareup.picasso.Picasso.get()
                    .load(cardData.getImageUrl(getContext(), artWidth, artHeight))
                    .resize(artWidth, artHeight).into(artView);
        }
    }

    @Override
    public void deliverResult(Object data) {
        fillArtImage((View) data);
    }


    @Override
    public Object loadInBackground() {
        return buildCardView();
    }


    @Override
    protected void onStartLoading() {
        forceLoad();
    }


    public View buildCardView() {
        CardMaker maker = new CardMaker(getContext(), cardData);
        maker.setBackgroundEnabled(true);

        View v = maker.createSizedCardView(2);
        artWidth = maker.getArtWidth();
        artHeight = maker.getArtHeight();

        return v;
    }
}
