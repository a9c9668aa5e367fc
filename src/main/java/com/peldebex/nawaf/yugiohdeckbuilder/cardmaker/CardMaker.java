/*
 * Builds an Android View that draws one card from a Card model, picking a spell/trap, monster,
 * pendulum, link or effect (anime) layout from the card type, the anime-mode preference and the
 * forced flags. createCardView (or createSizedCardView, which first picks a size from dimension
 * resources) stores the target pixel size, then calls one create*View method. Each of those
 * inflates its layout and places the art using fractions of that size, then fills in the name,
 * attribute icon, stars, stats and passcode. The setters only affect views built after they are
 * called, and getArtWidth/getArtHeight report the art box of the last view built. Every icon and
 * the art load through Picasso's blocking get(), which Picasso rejects on the main thread, so view
 * creation must run on a background thread.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.AutoSizeTextView;
import com.peldebex.nawaf.yugiohdeckbuilder.R;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

// Builds the view of a card (spell/trap, monster, pendulum, link or anime layout).
public class CardMaker {
    /**
     * The model being drawn; each layout casts it to the subclass it needs (PropertyCard,
     * MonsterCard, XyzMonsterCard, PendulumMonsterCard, LinkMonsterCard), so the card type must
     * match the class or the cast throws.
     */
    private Card card;
    private Context context;
    private int imageWidth;
    private int imageHeight;
    /**
     * Written by updateSizes; 1 selects the list or grid item dimensions and any other value
     * selects the detail dimensions.
     */
    private int sizeMode;
    /**
     * Written by each create*View just before it calls loadArt, which uses them as its resize
     * target, so they must be computed first; also read back through the public getters.
     */
    private int artWidth,artHeight;
    private boolean showBackground = false;
    // Color.WHITE (-1) means the default name color is used
    private int nameColor = Color.WHITE;
    /**
     * When both flags are true, createCardView uses the effect layout and loadBackground the
     * cardJpDrawable background; forceCardLayout alone ignores the anime preference and uses the
     * regular layouts; with forceCardLayout false the anime preference and isStandardType decide.
     */
    private boolean forceCardLayout = false;
    private boolean forceLowRes = false;

    public CardMaker(Context context, Card card) {
        this.context = context;
        this.card = card;
        sizeMode = 0;
        Log.d("cxxc","====== CardMaker ========");

    }

    /**
     * Pixel size of the card being built, set by createCardView; every margin, art box and icon
     * resize below is a fraction of these two values.
     */
    private int cardWidth, cardHeight;

    /**
     * Fills the passcode view only when the trimmed passcode parses as an int; null, non-numeric
     * text, or digits beyond int range such as "9999999999" leave the view as the layout inflated
     * it. The untrimmed original text is what gets displayed.
     */
    private void bindPasscode(View maker) {
        boolean canParse = false;
        try {
            if (card.getPasscode() != null) {
                // The parsed value is discarded; the call only checks that the text is numeric.
                Integer.parseInt(card.getPasscode().trim());
                canParse = true;
            }
        } catch (NumberFormatException ignore) {
        }

        if (canParse) {
            TextView passcodeTxtv = (TextView) maker.findViewById(R.id.passcode_txtv);
            // Size scales with the card's dp height: imageHeight 400 gives 400 * 0.04 / 1.62,
            // about 9.9 dip.
            passcodeTxtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) ((imageHeight * 0.04) / 1.62));
            passcodeTxtv.setText(card.getPasscode());
            // On black frames the passcode switches to white so it stays readable; otherwise the
            // layout's own color stays.
            if (card.hasBlackFrame()) {
                passcodeTxtv.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Spell/trap layout: art, name, attribute icon, a "[SPELL CARD" or "[TRAP CARD" line with its
     * closing bracket, an optional property icon and the passcode. Returns null without a context.
     */
    private View createSpellView() {
        if (context == null) {
            return null;
        }

        View maker = LayoutInflater.from(context).inflate(R.layout.card_maker_spell, null, false);
        maker.setLayoutParams(new PercentRelativeLayout.LayoutParams(cardWidth, cardHeight));
        // Four fractions of the card size: art width, art height, left margin and top margin;
        // adding 0.5 before the int cast rounds to the nearest pixel, so 0.5 * 421 = 210.5 becomes
        // 211.
        double[] artBounds = card.getArtBounds();
        artWidth = (int) (artBounds[0] * cardWidth + 0.5);
        artHeight = (int) (artBounds[1] * cardHeight + 0.5);
        int marginLeft = (int) (artBounds[2] * cardWidth + 0.5);
        int marginTop = (int) (artBounds[3] * cardHeight + 0.5);
        // Must come after artWidth and artHeight are set, since loadArt resizes to them.
        Bitmap art = loadArt();

        ImageView artImageView = maker.findViewById(R.id.card_maker_art);
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(artWidth, artHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);
        artImageView.setLayoutParams(params);
        // The "noArt" tag lets other code tell that the image view holds no art;
        // setImageBitmap(null) then leaves it empty.
        if (art == null) {
            artImageView.setTag("noArt");
        }
        artImageView.setImageBitmap(art);

        //SetName
        PercentRelativeLayout nameContainer = (PercentRelativeLayout) maker.findViewById(R.id.spell_maker_name_container);
        AutoSizeTextView cardName = new AutoSizeTextView(context, 0, imageHeight);

        cardName.setMaxLines(1);
        cardName.setMinTextSize(1);
        cardName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cardName.setGravity(Gravity.CENTER_VERTICAL);
        // A name color other than Color.WHITE overrides the spell layout's card_name_white
        // default.
        cardName.setTextColor(nameColor != Color.WHITE ? nameColor : ContextCompat.getColor(context, R.color.card_name_white));
        cardName.setText(card.getName().toUpperCase());
        cardName.setTypeface(Typeface.SERIF, Typeface.BOLD);
        nameContainer.addView(cardName);

        ImageView typeImageView = (ImageView) maker.findViewById(R.id.spell_maker_attr);
        Bitmap attributeArt = null;

        try {
            // Attribute icon box is 10% of card width by 7% of height, e.g. 421 x 614 px gives 42
            // x 42 after truncation.
            int width = (int) (cardWidth * 0.1);
            int height = (int) (cardHeight * 0.07);
            int attributeType = DatabaseContract.CardContract.attributeDrawable(card.getCategory());
            // attributeDrawable returns -1 when there is no icon for this category; the view then
            // gets a null bitmap.
            if (attributeType != -1) {
                // RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
                attributeArt = Picasso.get().load(attributeType).config(Bitmap.Config.RGB_565).resize(width, height).get();
            }

        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardArt" + e.getMessage());
        }

        typeImageView.setImageBitmap(attributeArt);

        TextView textBlock = (TextView) maker.findViewById(R.id.spell_maker_block_text);
        textBlock.setTextColor(ContextCompat.getColor(context, R.color.card_name_black));
        textBlock.setGravity(Gravity.CENTER_VERTICAL);
        textBlock.setTypeface(Typeface.SERIF, Typeface.BOLD);
        // Shared by the bracket and the type line; imageHeight 400 gives 400 * 0.05 / 1.79, about
        // 11.2 sp.
        float textSize = (float) ((imageHeight * 0.05) / 1.79);
        textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The closing bracket lives in its own view so the property icon can sit between it and
        // the type text.
        textBlock.setText("]");

        TextView spellTrapText = (TextView) maker.findViewById(R.id.spell_maker_spelltrap_text);
        spellTrapText.setTextColor(ContextCompat.getColor(context, R.color.card_name_black));
        // Card type 1 reads as a spell; every other type reaching this layout reads as a trap.
        spellTrapText.setText(card.getCardType() == 1 ? "[SPELL CARD" : " [TRAP CARD");
        spellTrapText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        //property maker
        int propertyValue = ((PropertyCard) card).getPropertyId();
        ImageView propertyImageView = (ImageView) maker.findViewById(R.id.spell_maker_property_image);
        // Property 7 leaves the type text where the layout put it and the property image empty;
        // any other value moves the text to a 52% left margin to make room for the icon.
        if (propertyValue != 7) {
            PercentRelativeLayout.LayoutParams spellTrapTextParam = (PercentRelativeLayout.LayoutParams) spellTrapText.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = spellTrapTextParam.getPercentLayoutInfo();
            // Changing the percent info in place takes effect when PercentRelativeLayout next
            // measures, which it has not yet done for this freshly inflated view.
            info.leftMarginPercent = 0.52f;
            info.startMarginPercent = 0.52f;

            int width = (int) (cardWidth * 0.06);
            int height = (int) (cardHeight * 0.045);
            Bitmap propertyArt = null;

            try {
                int propertyType = DatabaseContract.CardContract.propertyDrawable(propertyValue);
                if (propertyType != -1) {
                    // NO_STORE keeps the result out of Picasso's memory cache.
                    propertyArt = Picasso.get().load(propertyType).memoryPolicy(MemoryPolicy.NO_STORE).config(Bitmap.Config.RGB_565).resize(width, height).get();
                }

            } catch (IOException e) {
                Log.e("traceCard", "CardMaker IOException cardProperty" + e.getMessage());
            }

            propertyImageView.setImageBitmap(propertyArt);
        }

        bindPasscode(maker);

        return maker;
    }

    // Types that return false are never drawn with the anime layout.
    public static boolean isStandardType(int cardType) {
        switch (cardType) {
            case 10:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
                return false;
        }
        return true;
    }

    /**
     * Decode options from Utils for the given sample size; used only for the link arrow bitmaps.
     */
    private BitmapFactory.Options sampleOptions(int inSampleSize) {
        return Utils.createDecodeOptions(inSampleSize);
    }

    /**
     * Monster layout, also used for Xyz monsters: art, name, attribute, level or rank stars,
     * ATK/DEF, type label and passcode. Returns null without a context.
     */
    private View createMonsterView() {
        if (context == null) {
            return null;
        }

        View maker = LayoutInflater.from(context).inflate(R.layout.card_maker_monster, null, false);
        maker.setLayoutParams(new PercentRelativeLayout.LayoutParams(cardWidth, cardHeight));
        double[] artBounds = card.getArtBounds();
        artWidth = (int) (artBounds[0] * cardWidth + 0.5);
        artHeight = (int) (artBounds[1] * cardHeight + 0.5);
        int marginLeft = (int) (artBounds[2] * cardWidth + 0.5);
        int marginTop = (int) (artBounds[3] * cardHeight + 0.5);
        Bitmap art = loadArt();

        ImageView artImageView =  maker.findViewById(R.id.card_maker_art);
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(artWidth, artHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);

        artImageView.setLayoutParams(params);

        if (art == null) {
            artImageView.setTag("noArt");
        }

        artImageView.setImageBitmap(art);

        // Xyz cards default to a white name and all others to black; a custom nameColor overrides
        // either.
        int color = (card instanceof XyzMonsterCard) ? ContextCompat.getColor(context, R.color.card_name_white) : ContextCompat.getColor(context, R.color.card_name_black);

        int nameColorToUse = nameColor != Color.WHITE ? nameColor : color;

        PercentRelativeLayout nameContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_maker_name_container);
        AutoSizeTextView cardName = new AutoSizeTextView(context, 0, imageHeight);
        cardName.setMaxLines(1);
        cardName.setMinTextSize(1);
        cardName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        cardName.setGravity(Gravity.CENTER_VERTICAL);

        cardName.setTextColor(nameColorToUse);
        cardName.setText(card.getName().toUpperCase());
        cardName.setTypeface(Typeface.SERIF, Typeface.BOLD);
        nameContainer.addView(cardName);

        Bitmap icon = null;
        ImageView monsterAttrImageView = (ImageView)maker.findViewById(R.id.monster_maker_attr);
        try {
            int attributeType = DatabaseContract.CardContract.attributeDrawable(card.getCategory());
            int sw = (int) (cardWidth * 0.1);
            // Monster-family attribute icons use 10% of width by 6.5% of height, slightly shorter
            // than the spell icon.
            int sh = (int) (cardHeight * 0.065);
            icon = Picasso.get().load(attributeType).resize(sw, sh).get();


        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardAttr" + e.getMessage());

        }

        monsterAttrImageView.setImageBitmap(icon);

        //Check if is xyz base not anime
        PercentRelativeLayout levelContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_level_container);
        int level;
        // The drawable picked here also decides the fill direction below: level stars fill from
        // star1, rank stars from star12.
        if (DatabaseContract.CardContract.isXyz(card.getCardType())) {
            level = R.drawable.rank1;
        } else {

            level = R.drawable.level2;
        }

        // XyzPendulumMonsterCard takes its rank first; otherwise a level drawable reads
        // MonsterCard.getLevel and a rank drawable reads XyzMonsterCard.getRank.
        int numLevel = (card instanceof XyzPendulumMonsterCard) ? ((XyzPendulumMonsterCard) card).getRank() : ((level == R.drawable.level2) ? ((MonsterCard) card).getLevel() : ((XyzMonsterCard) card).getRank());

        // Stars are square at 4.6% of card height, e.g. 614 px gives 28 px.
        int s = (int) (cardHeight * 0.046);

        Bitmap starIcon = null;
        try {
            starIcon = Picasso.get().load(level).resize(s, s).get();
        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardStar" + e.getMessage());
        }

        int[] stars = new int[]{
                R.id.star1, R.id.star2, R.id.star3,
                R.id.star4, R.id.star5, R.id.star6,
                R.id.star7, R.id.star8, R.id.star9,
                R.id.star10, R.id.star11, R.id.star12
        };

        // Unused star views are removed from the container rather than cleared, so they take no
        // space; a level of 4 fills star1 to star4 and removes star5 to star12, and 0 removes all
        // twelve.
        if (level == R.drawable.level2) {
            int i;
            for (i = 0; i < numLevel; i++) {
                ImageView starImg = (ImageView) maker.findViewById(stars[i]);
                starImg.setImageBitmap(starIcon);
            }

            // Starts where the fill loop stopped, so each star is either filled or removed, never
            // both.
            for (int j = i; j < stars.length; j++) {
                ImageView star = (ImageView) maker.findViewById(stars[j]);
                levelContainer.removeView(star);
            }

        } else {
            int j;
            for (j = 0; j < numLevel; j++) {
                ImageView starImg = (ImageView) maker.findViewById(stars[11 - j]);
                starImg.setImageBitmap(starIcon);
            }

            for (int i = j; i < stars.length; i++) {
                ImageView star = (ImageView) maker.findViewById(stars[11 - i]);
                levelContainer.removeView(star);
            }

            // Xyz monsters push the whole star row down to a 12.5% top margin.
            if (card instanceof XyzMonsterCard) {
                PercentRelativeLayout.LayoutParams levelParams = (PercentRelativeLayout.LayoutParams) levelContainer.getLayoutParams();
                PercentLayoutHelper.PercentLayoutInfo info = levelParams.getPercentLayoutInfo();
                info.topMarginPercent = 0.125f;
            }
        }


        TextView atkTxt = (TextView) maker.findViewById(R.id.atk_txt);
        TextView defTxt = (TextView) maker.findViewById(R.id.def_txt);
        // Shared by ATK and DEF; imageHeight 400 gives 400 * 0.034 / 1.377, about 9.9 dip.
        float textSize = (float) ((imageHeight * 0.034) / 1.377);

        atkTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        atkTxt.setText(((MonsterCard) card).getAtk());
        defTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        defTxt.setText(((MonsterCard) card).getDef());

        //get cardType ......
        PercentRelativeLayout typeContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_type_container);
        // Type line under the art, forced to one line and uppercased, always black whatever
        // nameColor is.
        AutoSizeTextView labelText = new AutoSizeTextView(context, 1, imageHeight);
        labelText.setMaxLines(1);
        labelText.setMinTextSize(1);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        labelText.setGravity(Gravity.CENTER_VERTICAL);
        labelText.setTextColor(ContextCompat.getColor(context, R.color.card_name_black));
        labelText.setText(((MonsterCard) card).getLabel().toUpperCase());
        labelText.setTypeface(Typeface.SERIF, Typeface.BOLD);
        typeContainer.addView(labelText);
        bindPasscode(maker);
        return maker;
    }

    /**
     * Pendulum layout: the monster elements plus left and right scale numbers, with star, scale
     * and margin adjustments chosen by card type. Returns null without a context.
     */
    private View createPendulumView() {
        if (context == null) {
            return null;
        }

        View maker = LayoutInflater.from(context).inflate(R.layout.card_maker_pendulum, null, false);

        maker.setLayoutParams(new PercentRelativeLayout.LayoutParams(cardWidth, cardHeight));
        double[] artBounds = card.getArtBounds();
        artWidth = (int) (artBounds[0] * cardWidth + 0.5);
        artHeight = (int) (artBounds[1] * cardHeight + 0.5);
        int marginLeft = (int) (artBounds[2] * cardWidth + 0.5);
        int marginTop = (int) (artBounds[3] * cardHeight + 0.5);
        Bitmap art = loadArt();

        ImageView artImageView = (ImageView) maker.findViewById(R.id.card_maker_art);
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(artWidth, artHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);

        artImageView.setLayoutParams(params);

        if (art == null) {
            artImageView.setTag("noArt");
        }

        artImageView.setImageBitmap(art);

        // Xyz pendulum cards default to a white name, the rest to black.
        int color = (card instanceof XyzPendulumMonsterCard) ? ContextCompat.getColor(context, R.color.card_name_white) : ContextCompat.getColor(context, R.color.card_name_black);

        int nameColorToUse = nameColor != Color.WHITE ? nameColor : color;

        PercentRelativeLayout nameContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_maker_name_container);
        AutoSizeTextView cardName = new AutoSizeTextView(context, 0, imageHeight);
        cardName.setMaxLines(1);
        cardName.setMinTextSize(1);
        cardName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        cardName.setGravity(Gravity.CENTER_VERTICAL);
        cardName.setTextColor(nameColorToUse);
        cardName.setText(card.getName().toUpperCase());
        cardName.setTypeface(Typeface.SERIF, Typeface.BOLD);
        nameContainer.addView(cardName);


        Bitmap attributeArt = null;
        ImageView monsterAttrImageView = (ImageView)maker.findViewById(R.id.monster_maker_attr);
        try {
            int attributeType = DatabaseContract.CardContract.attributeDrawable(card.getCategory());
            int sw = (int) (cardWidth * 0.1);
            int sh = (int) (cardHeight * 0.065);
            attributeArt = Picasso.get().load(attributeType).resize(sw, sh).get();


        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardAttr" + e.getMessage());

        }

        monsterAttrImageView.setImageBitmap(attributeArt);


        //Check if is xyz base not anime
        PercentRelativeLayout levelContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_level_container);
        int level;
        if (DatabaseContract.CardContract.isXyz(card.getCardType())) {
            level = R.drawable.rank1;
        } else {

            level = R.drawable.level2;
        }

        // The card must be a PendulumMonsterCard when it has a level, or an XyzPendulumMonsterCard
        // when it has a rank.
        int numLevel = (level == R.drawable.level2) ? ((PendulumMonsterCard) card).getLevel() : ((XyzPendulumMonsterCard) card).getRank();

        int s = (int) (cardHeight * 0.046);

        Bitmap icon = null;
        try {
            icon = Picasso.get().load(level).resize(s, s).get();
        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardStar" + e.getMessage());
        }

        int[] stars = new int[]{
                R.id.star1, R.id.star2, R.id.star3,
                R.id.star4, R.id.star5, R.id.star6,
                R.id.star7, R.id.star8, R.id.star9,
                R.id.star10, R.id.star11, R.id.star12
        };

        if (level == R.drawable.level2) {
            int i;
            for (i = 0; i < numLevel; i++) {
                ImageView starImg = (ImageView) maker.findViewById(stars[i]);
                starImg.setImageBitmap(icon);
            }

            for (int j = i; j < stars.length; j++) {
                ImageView star = (ImageView) maker.findViewById(stars[j]);
                levelContainer.removeView(star);
            }

        } else {
            int j;
            for (j = 0; j < numLevel; j++) {
                ImageView starImg = (ImageView) maker.findViewById(stars[11 - j]);
                starImg.setImageBitmap(icon);
            }

            for (int i = j; i < stars.length; i++) {
                ImageView star = (ImageView) maker.findViewById(stars[11 - i]);
                levelContainer.removeView(star);
            }
        }

        // Types 25 and 27 move the star row down, to 12.5% and 12.4% top margin respectively;
        // other pendulum types keep the layout's position.
        if (card.getCardType() == 25) {
            PercentLayoutHelper.PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) levelContainer.getLayoutParams()).getPercentLayoutInfo();
            info.topMarginPercent = 0.125f;
        } else if (card.getCardType() == 27) {
            PercentLayoutHelper.PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) levelContainer.getLayoutParams()).getPercentLayoutInfo();
            info.topMarginPercent = 0.124f;
        }

        TextView atkTxt = (TextView) maker.findViewById(R.id.atk_txt);
        TextView defTxt = (TextView) maker.findViewById(R.id.def_txt);
        float textSize = (float) ((imageHeight * 0.034) / 1.377);
        atkTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);


        atkTxt.setText(((MonsterCard) card).getAtk());
        defTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        defTxt.setText(((MonsterCard) card).getDef());

        //get cardType ......
        PercentRelativeLayout typeContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_type_container);
        AutoSizeTextView labelText = new AutoSizeTextView(context, 1, imageHeight);
        labelText.setMaxLines(1);
        labelText.setMinTextSize(1);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        labelText.setGravity(Gravity.CENTER_VERTICAL);
        labelText.setTextColor(ContextCompat.getColor(context, R.color.card_name_black));
        labelText.setText(((MonsterCard) card).getLabel().toUpperCase());
        labelText.setTypeface(Typeface.SERIF, Typeface.BOLD);
        typeContainer.addView(labelText);

        TextView pLeftTxt = (TextView)maker.findViewById(R.id.leftScale);
        TextView pRightTxt = (TextView)maker.findViewById(R.id.rightScale);
        // A single getPendulumScale value is shown on both sides; concatenating with "" hands
        // setText a String.
        String scaleNum = ""+((PendulumMonsterCard)card).getPendulumScale();
        pLeftTxt.setText(scaleNum);
        pRightTxt.setText(scaleNum);

        // imageHeight 400 gives 400 * 0.07 / 1.667, about 16.8 dip for the scale digits.
        float scaleTextSize = (float) ((imageHeight * 0.07) / 1.667);
        pLeftTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize);
        pRightTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize);

        // For types 25, 27 and 30 the right scale moves to an 86% left margin; setLayoutParams
        // requests a new layout with the changed info.
        if(card.getCardType() == 27 || card.getCardType() == 30 || card.getCardType() == 25)
        {
            PercentRelativeLayout.LayoutParams lParams = (PercentRelativeLayout.LayoutParams)pRightTxt.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = lParams.getPercentLayoutInfo();
            info.leftMarginPercent= 0.86f;
            info.startMarginPercent = 0.86f;
            pRightTxt.setLayoutParams(lParams);
        }

        bindPasscode(maker);
        return maker;
    }

    /**
     * Picks imageWidth/imageHeight in pixels from dimension resources: in mode 1 the grid or list
     * size by the grid preference, otherwise the detail size; getDimension returns a float that is
     * truncated here.
     */
    private void updateSizes(int sizeMode) {
        this.sizeMode = sizeMode;
        if (this.sizeMode == 1) {
            if (Utils.AppPreferences.isGrid(context)) {
                imageHeight = (int) context.getResources().getDimension(R.dimen.grid_imgHeight);
                imageWidth = (int) context.getResources().getDimension(R.dimen.grid_imgWidth);
            } else {
                imageHeight = (int) context.getResources().getDimension(R.dimen.monster_item_image_height);
                imageWidth = (int) context.getResources().getDimension(R.dimen.monster_item_image_width);
            }


        } else {
            imageHeight = (int) context.getResources().getDimension(R.dimen.card_image_detail_version_height);
            imageWidth = (int) context.getResources().getDimension(R.dimen.card_image_detail_version_width);
        }
    }

    /**
     * Uses the same condition as createCardView's effect-layout choice, so an effect layout gets
     * the cardJpDrawable background and every other layout the cardTypeDrawable one.
     */
    private BitmapDrawable loadBackground(int cardType) {
        int background;

        // && binds tighter than ||: (forceCardLayout && forceLowRes) || (!forceCardLayout && anime
        // mode && standard type).
        if(forceCardLayout && forceLowRes || !forceCardLayout && Utils.AppPreferences.isAnimeMode(context) && isStandardType(cardType)){
            background = DatabaseContract.CardContract.cardJpDrawable(cardType);
        }else{
            background = DatabaseContract.CardContract.cardTypeDrawable(cardType);
        }

        try {
            // The background is resized to the exact card pixel size; on an IOException null is
            // returned and createCardView leaves the view without a background.
            return new BitmapDrawable(Picasso.get().load(background).resize(cardWidth, cardHeight).get());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Link layout: art, name, attribute, ATK, link rating, type label, eight arrows and passcode;
     * there is no DEF and no star row. Returns null without a context.
     */
    private View createLinkView() {
        if (context == null) {
            return null;
        }

        View maker = LayoutInflater.from(context).inflate(R.layout.card_maker_link, null, false);
        maker.setLayoutParams(new PercentRelativeLayout.LayoutParams(cardWidth, cardHeight));

        double[] artBounds = card.getArtBounds();
        artWidth = (int) (artBounds[0] * cardWidth + 0.5);
        artHeight = (int) (artBounds[1] * cardHeight + 0.5);
        int marginLeft = (int) (artBounds[2] * cardWidth + 0.5);
        int marginTop = (int) (artBounds[3] * cardHeight + 0.5);
        Bitmap art = loadArt();

        ImageView artImageView = (ImageView) maker.findViewById(R.id.card_maker_art);
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(artWidth, artHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);
        artImageView.setLayoutParams(params);

        if (art == null) {
            artImageView.setTag("noArt");
        }

        artImageView.setImageBitmap(art);


        // Link names default to white for every link card.
        int color = ContextCompat.getColor(context, R.color.card_name_white);

        int nameColorToUse = nameColor != Color.WHITE ? nameColor : color;

        PercentRelativeLayout nameContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_maker_name_container);
        AutoSizeTextView cardName = new AutoSizeTextView(context, 0, imageHeight);
        cardName.setMaxLines(1);
        cardName.setMinTextSize(1);
        cardName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        cardName.setGravity(Gravity.CENTER_VERTICAL);

        cardName.setTextColor(nameColorToUse);
        cardName.setText(card.getName().toUpperCase());
        cardName.setTypeface(Typeface.SERIF, Typeface.BOLD);
        nameContainer.addView(cardName);

        Bitmap attributeArt = null;
        ImageView monsterAttrImageView = (ImageView)maker.findViewById(R.id.monster_maker_attr);
        try {
            int attributeType = DatabaseContract.CardContract.attributeDrawable(card.getCategory());
            int sw = (int) (cardWidth * 0.1);
            int sh = (int) (cardHeight * 0.065);
            attributeArt = Picasso.get().load(attributeType).resize(sw, sh).get();


        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardAttr" + e.getMessage());

        }

        monsterAttrImageView.setImageBitmap(attributeArt);


        TextView atkTxt = (TextView) maker.findViewById(R.id.atk_txt);
        TextView linkTxt = (TextView) maker.findViewById(R.id.link_txt);
        float textSize = (float) ((imageHeight * 0.034) / 1.377);
        atkTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        atkTxt.setText(((LinkMonsterCard) card).getAtk());
        linkTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Adding "" turns the rating into a String; setText with a bare int would look it up as a
        // string resource id.
        linkTxt.setText(((LinkMonsterCard) card).getLink() + "");


        //get cardType ......
        PercentRelativeLayout typeContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_type_container);
        AutoSizeTextView labelText = new AutoSizeTextView(context, 1, imageHeight);
        labelText.setMaxLines(1);
        labelText.setMinTextSize(1);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        labelText.setGravity(Gravity.CENTER_VERTICAL);
        labelText.setTextColor(ContextCompat.getColor(context, R.color.card_name_black));
        labelText.setText(((LinkMonsterCard) card).getLabel().toUpperCase());
        labelText.setTypeface(Typeface.SERIF, Typeface.BOLD);
        typeContainer.addView(labelText);


        // One sample size, worked out by Utils for a 25% by 7% box, is used for all four arrow
        // decodes.
        int maxW = (int) (cardWidth * 0.25);
        int maxH = (int) (cardHeight * 0.07);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scaleSize = Utils.calculateInSampleSize(options, maxW, maxH);
        // Four bitmaps serve eight views: the straight on/off pair goes to top, right, bottom and
        // left, and the diagonal pair to the four corners.
        Bitmap topOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.top, sampleOptions(scaleSize));
        Bitmap topLeftOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_left, sampleOptions(scaleSize));
        Bitmap topOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_black, sampleOptions(scaleSize));
        Bitmap topLeftOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_left_black, sampleOptions(scaleSize));

        ImageView arrowTop = (ImageView) maker.findViewById(R.id.arrow_top);
        ImageView arrowTopRight = (ImageView) maker.findViewById(R.id.arrow_topRight);
        ImageView arrowRight = (ImageView) maker.findViewById(R.id.arrow_right);
        ImageView arrowBottomRight = (ImageView) maker.findViewById(R.id.arrow_bottomRight);
        ImageView arrowBottom = (ImageView) maker.findViewById(R.id.arrow_bottom);
        ImageView arrowBottomLeft = (ImageView) maker.findViewById(R.id.arrow_bottomLeft);
        ImageView arrowLeft = (ImageView) maker.findViewById(R.id.arrow_left);
        ImageView arrowTopLeft = (ImageView) maker.findViewById(R.id.arrow_topLeft);

        // Read as eight flags clockwise from the top: index 0 top, 1 top-right, 2 right, 3
        // bottom-right, 4 bottom, 5 bottom-left, 6 left, 7 top-left. Only '1' lights an arrow, so
        // "10100000" lights top and right and any other character counts as off.
        String arrows = ((LinkMonsterCard) card).getLinkArrows();

        if(arrows.length() <=6){
            Log.d("conanE","ERERERER:"+card.getName()+"||:"+arrows);

        }

        if (arrows.charAt(0) == '1') {
            arrowTop.setImageBitmap(topOn);
        } else {
            arrowTop.setImageBitmap(topOff);
        }

        if (arrows.charAt(1) == '1') {
            arrowTopRight.setImageBitmap(topLeftOn);
        } else {
            arrowTopRight.setImageBitmap(topLeftOff);
        }

        if (arrows.charAt(2) == '1') {
            arrowRight.setImageBitmap(topOn);
        } else {
            arrowRight.setImageBitmap(topOff);
        }

        if (arrows.charAt(3) == '1') {
            arrowBottomRight.setImageBitmap(topLeftOn);
        } else {
            arrowBottomRight.setImageBitmap(topLeftOff);
        }

        if (arrows.charAt(4) == '1') {
            arrowBottom.setImageBitmap(topOn);
        } else {
            arrowBottom.setImageBitmap(topOff);
        }

        if (arrows.charAt(5) == '1') {
            arrowBottomLeft.setImageBitmap(topLeftOn);
        } else {
            arrowBottomLeft.setImageBitmap(topLeftOff);
        }

        if (arrows.charAt(6) == '1') {
            arrowLeft.setImageBitmap(topOn);
        } else {
            arrowLeft.setImageBitmap(topOff);
        }

        if (arrows.charAt(7) == '1') {
            arrowTopLeft.setImageBitmap(topLeftOn);
        } else {
            arrowTopLeft.setImageBitmap(topLeftOff);
        }

        bindPasscode(maker);
        return maker;
    }

    // Loads the stored card art, or null if there is none
    private Bitmap loadArt() {
        String path = context.getDir("filesdir", Context.MODE_PRIVATE) + "/card_images/" + card.getId() + ".webp";

        if (!new File(path).exists()) {
            return null;
        }

        try {
            return Picasso.get().load(new File(path)).resize(artWidth, artHeight).get();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Anime-mode entry point: card types 1 and 2 get the art-only view, every other type the one
     * with attribute, stats and stars.
     */
    private View createEffectView() {
        if (context == null) {
            return null;
        }

        return (card.getCardType() == 1 || card.getCardType() == 2)
                ? createSimpleEffectView()
                : createAnimeEffectView();

    }

    /**
     * Uses the anime layout but fills only the art, placed by getFrameBounds instead of
     * getArtBounds; no name, icons or passcode are set.
     */
    private View createSimpleEffectView() {
        View maker = LayoutInflater.from(context).inflate(R.layout.anime_maker_effect, null, false);
        maker.setLayoutParams(new PercentRelativeLayout.LayoutParams(cardWidth, cardHeight));

        double[] artBounds = card.getFrameBounds();
        artWidth = (int) (artBounds[0] * cardWidth + 0.5);
        artHeight = (int) (artBounds[1] * cardHeight + 0.5);
        int marginLeft = (int) (artBounds[2] * cardWidth + 0.5);
        int marginTop = (int) (artBounds[3] * cardHeight + 0.5);
        Bitmap art = loadArt();

        ImageView artImageView = (ImageView) maker.findViewById(R.id.card_maker_art);
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(artWidth, artHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);

        artImageView.setLayoutParams(params);

        if (art == null) {
            artImageView.setTag("noArt");
        }

        artImageView.setImageBitmap(art);



        return maker;
    }

    /**
     * Anime monster view: frame-bounded art, attribute icon, ATK/DEF and a star row filled from
     * the centre; no name, label or passcode.
     */
    private View createAnimeEffectView() {
        View maker = LayoutInflater.from(context).inflate(R.layout.anime_maker_effect, null, false);
        maker.setLayoutParams(new PercentRelativeLayout.LayoutParams(cardWidth, cardHeight));

        double[] artBounds = card.getFrameBounds();
        artWidth = (int) (artBounds[0] * cardWidth + 0.5);
        artHeight = (int) (artBounds[1] * cardHeight + 0.5);
        int marginLeft = (int) (artBounds[2] * cardWidth + 0.5);
        int marginTop = (int) (artBounds[3] * cardHeight + 0.5);
        Bitmap art = loadArt();

        ImageView artImageView = (ImageView) maker.findViewById(R.id.card_maker_art);
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(artWidth, artHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);

        artImageView.setLayoutParams(params);

        if (art == null) {
            artImageView.setTag("noArt");
        }

        artImageView.setImageBitmap(art);

        //get cardType ......
        Bitmap attributeArt = null;
        ImageView monsterAttrImageView = (ImageView)maker.findViewById(R.id.attr_img);

        try {
            int width = (int) (cardWidth * 0.1);
            int height = (int) (cardHeight * 0.07);
            // Unlike the spell layout, the attribute drawable id is passed to Picasso without a -1
            // check.
            attributeArt = Picasso.get().load(DatabaseContract.CardContract.attributeDrawable(card.getCategory())).resize(width, height).get();
        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardArt" + e.getMessage());
        }

        monsterAttrImageView.setImageBitmap(attributeArt);

        // Anime stats use a plain 6.9% of dp height with no divisor: imageHeight 400 gives 27.6
        // dip.
        float textSize = (float) ((imageHeight * 0.069));
        TextView atkText = (TextView) maker.findViewById(R.id.anime_atk);
        TextView defText = (TextView) maker.findViewById(R.id.anime_def);
        atkText.setText(((MonsterCard) card).getAtk());
        atkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        defText.setText(((MonsterCard) card).getDef());
        defText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        //Check if is xyz base not anime
        PercentRelativeLayout levelContainer = (PercentRelativeLayout) maker.findViewById(R.id.monster_level_container);
        int level;
        if (DatabaseContract.CardContract.isXyz(card.getCardType())) {
            level = R.drawable.rank1;
        } else {

            level = R.drawable.level2;
        }

        // Same rank-or-level choice as the monster layout, so the card must be one of the monster
        // classes named here.
        int numLevel = (card instanceof XyzPendulumMonsterCard) ? ((XyzPendulumMonsterCard) card).getRank() : ((level == R.drawable.level2) ? ((MonsterCard) card).getLevel() : ((XyzMonsterCard) card).getRank());

        int s = (int) (cardHeight * 0.046);

        Bitmap icon = null;
        try {
            icon = Picasso.get().load(level).resize(s, s).get();
        } catch (IOException e) {
            Log.e("traceCard", "CardMaker IOException cardStar" + e.getMessage());
        }

        // Ordered from the middle outward, alternating right and left, so a level of 3 fills
        // star6, star7 and star5 and a level of 4 adds star8; the rest are removed.
        int[] stars = new int[]{
            R.id.star6, R.id.star7, R.id.star5,
            R.id.star8, R.id.star4, R.id.star9,
            R.id.star3, R.id.star10, R.id.star2,
            R.id.star11, R.id.star1, R.id.star12
        };

        int i;
        for (i = 0; i < numLevel; i++) {
            ImageView starImg = (ImageView) maker.findViewById(stars[i]);
            starImg.setImageBitmap(icon);
        }

        for (int j = i; j < stars.length; j++) {
            ImageView star = (ImageView) maker.findViewById(stars[j]);
            levelContainer.removeView(star);
        }

        return maker;
    }

    /**
     * Width in pixels of the art box of the most recently built view; 0 before any view is built.
     */
    public int getArtWidth() {
        return artWidth;
    }

    /**
     * Takes the card size in pixels: the pixel values drive layout and icon sizes, while the dp
     * conversions in imageWidth/imageHeight drive text sizes. The first matching case wins: effect
     * layout (anime or forced), types 1 and 2 spell/trap, the listed pendulum types, 32 and 33
     * link, and monster for everything else.
     */
    public View createCardView(int cardWidth, int cardHeight) {
        this.imageWidth = Utils.pxToDp(context, cardWidth);
        this.imageHeight = Utils.pxToDp(context, cardHeight);
        this.cardHeight = cardHeight;
        this.cardWidth = cardWidth;

        int cardType = card.getCardType();
        // Types for which isStandardType is false never reach createEffectView here unless both
        // forced flags are set, so in anime mode they fall through to the type checks below.
        View view = (forceCardLayout && forceLowRes || !forceCardLayout && Utils.AppPreferences.isAnimeMode(context) && isStandardType(card.getCardType()))
                ? createEffectView()
                : cardType == 1 || cardType == 2
                ? createSpellView()
                : cardType == 10
                || cardType == 21
                || cardType == 24
                || cardType == 25
                || cardType == 26
                || cardType == 27
                || cardType == 30
                || cardType == 34
                || cardType == 35
                        ? createPendulumView()
                        : cardType == 32 || cardType == 33
                        ? createLinkView()
                        : createMonsterView();

        // The background is drawn only after setBackgroundEnabled(true); otherwise the inflated
        // layout's own background stays.
        if (showBackground) {
            BitmapDrawable background = loadBackground(cardType);

            if (background != null) {
                // View.setBackground exists from API 16 (Jelly Bean); older versions need the
                // deprecated setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(background);
                } else {
                    view.setBackgroundDrawable(background);
                }
            }
        }

        return view;
    }

    /**
     * Read when a layout builds its name, so it affects only later createCardView calls; effect
     * layouts never show a name and ignore it.
     */
    public void setNameColor(int nameColor) {
        this.nameColor = nameColor;
    }

    /**
     * Read by createCardView after the layout is built; it decides whether loadBackground runs at
     * all.
     */
    public void setBackgroundEnabled(boolean enable) {
        showBackground = enable;
    }

    /**
     * Both flags feed the same layout condition in createCardView and loadBackground, so set them
     * before building a view.
     */
    public void setForcedFlags(boolean forcedCardLayout, boolean forcedLowRes) {
        this.forceCardLayout = forcedCardLayout;
        this.forceLowRes = forcedLowRes;
    }

    /**
     * Height in pixels of the art box of the most recently built view; 0 before any view is built.
     */
    public int getArtHeight() {
        return artHeight;
    }

    /**
     * updateSizes fills imageWidth/imageHeight with resource pixels, which are passed on as the
     * card pixel size; createCardView then overwrites those fields with their dp equivalents for
     * text sizing.
     */
    public  View createSizedCardView(int sizeMode){
        updateSizes(sizeMode);

        return createCardView(imageWidth,imageHeight);
    }
}
