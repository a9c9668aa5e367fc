package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.CardMaker;

/**
 * used to create and load a card view asynchronously containing card art and card frame.
 */

class CardArtLoader extends android.support.v4.a.a_2 {
    private Card cardData;
    private int cardWidth;
    private int cardHeight;

    public CardArtLoader(Context context, Card card) {
        super(context);
        cardData = card;
    }


    public void fillArtImage(View cardView) {
        super.b(cardView);
        ImageView artView = (ImageView) cardView.findViewById(R.id.card_maker_art);

        if (artView.getTag() != null && artView.getTag().equals("noArt")) {
            artView.setImageBitmap(null);
            com.squareup.picasso.u.b()
                    .a(cardData.getImageUrl(h(), cardWidth, cardHeight))
                    .a(cardWidth, cardHeight).a(artView);
        }
    }

    @Override
    public void b(Object data) {
        fillArtImage((View) data);
    }


    @Override
    public Object d() {
        return buildCardView();
    }


    @Override
    protected void l() {
        n();
    }


    public View buildCardView() {
        CardMaker maker = new CardMaker(h(), cardData);
        maker.setBackgroundEnabled(true);

        View v = maker.createSizedCardView(2);
        cardWidth = maker.getArtWidth();
        cardHeight = maker.getArtHeight();

        return v;
    }
}
