/*
 * Shows card price trends in three pager tabs (rising, falling, top 100), built from JSON fetched
 * from a web price service. A background loader parses the JSON into static lists that the
 * fragment and the loader share: loader id 1 fetches rising and falling together, and loader id 2
 * fetches the top 100 when its tab is first opened. The rising list reaches the UI mid-parse
 * through runOnUiThread, while the falling or top-100 list arrives through onLoadFinished. Each
 * list is wrapped in a RecyclerView adapter whose rows show name, price, shift and card image over
 * a card-back placeholder. The grid preference is switched off while the view exists and restored
 * when it is destroyed.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TrendingCardsFragment extends Fragment
        implements
        LoaderManager.LoaderCallbacks<ArrayList<TrendingCardsFragment.CardPrice>>, ViewPager.OnPageChangeListener {

    /**
     * Stays null until loader 2 delivers a result; onPageSelected uses null here plus an empty
     * top100Cards to decide whether the top-100 download must be started.
     */
    private CardPriceAdapter top100Adapter;
    private CardPriceAdapter risingAdapter;
    private TrendingPagerAdapter pagerAdapter;
    /**
     * Filled on the loader thread by parseCards and read by the adapters on the UI thread;
     * onCreateView replaces all three with empty lists, and fetchCards returns them without
     * downloading when they are already filled.
     */
    private static ArrayList<CardPrice> risingCards;
    private static ArrayList<CardPrice> fallingCards;
    private static ArrayList<CardPrice> top100Cards;
    /**
     * Kept in a field while the card-back bitmap load is pending and cleared once the bitmap
     * arrives.
     */
    private Target imageLoaderTarget;
    /**
     * Null until the card-back bitmap has loaded, so rows bound before that get no placeholder
     * background.
     */
    private BitmapDrawable cardBackDrawable;
    private boolean savedGridSetting;

    /**
     * One parsed price entry; the shift is stored already converted to a percentage string, and
     * the id is the local database id found for the card number.
     */
    static class CardPrice {

        private String name;
        private String price;
        private String shift;
        private String cardNumber;
        private String setName;
        private String rarity;
        private int id;

        public CardPrice(String name, String price, String shift, String cardNumber, String setName, String rarity, int id) {
            this.name = name;
            this.price = price;
            this.rarity = rarity;
            this.cardNumber = cardNumber;
            // A shift that cannot be parsed, including the empty string parseCards uses when the
            // field is absent, is treated as 0.
            double d;
            try {
                d = Double.parseDouble(shift);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                d = 0;
            }
            this.shift = formatShift(d);
            this.setName = setName;
            this.id = id;
        }

        /**
         * Turns a fractional shift into a percentage with at most two decimals, using the US
         * locale so the separator is always a dot; e.g. 0.1234 becomes "12.34" and -0.05 becomes
         * "-5". The leading minus sign is what onBindViewHolder checks to choose the arrow and
         * colour.
         */
        private String formatShift(double d) {
            Log.d("xtft", String.valueOf(d));
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            DecimalFormat df = (DecimalFormat) nf;
            df.applyPattern("##.##");
            return df.format(d * 100);
        }

        private int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getShift() {
            return shift;
        }

        public String getSetName() {
            return setName;
        }

        /**
         * Joins card number and rarity, e.g. "ABC-EN001" and "Rare" give "ABC-EN001 (Rare)".
         */
        public String getSetLabel() {
            String setLabel;
            setLabel = cardNumber + " (" + rarity + ")";
            return setLabel;
        }
    }

    /**
     * Creates its three child fragments once and always returns the same instances, so the outer
     * fragment can call showCards and showProgress on them directly. Positions 0, 1 and 2 mean
     * rising, falling and top 100 here, in getPageTitle and in onPageSelected, and must stay in
     * step.
     */
    public class TrendingPagerAdapter extends FragmentPagerAdapter {
        private FavoriteFragment risingFragment;
        private FavoriteFragment fallingFragment;
        private FavoriteFragment top100Fragment;

        public TrendingPagerAdapter(FragmentManager fm) {
            super(fm);
            risingFragment = new FavoriteFragment();
            fallingFragment = new FavoriteFragment();
            top100Fragment = new FavoriteFragment();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return risingFragment;
                case 1:
                    return fallingFragment;
                case 2:
                    return top100Fragment;
            }
            // getCount is 3, so the pager never asks for other positions.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Rising";
                case 1:
                    return "Falling";
                case 2:
                    return "Top 100";
            }
            return null;
        }
    }

    public TrendingCardsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks progress as pending only when a connection exists, so the list pages expect a load
        // only when one can run.
        FavoriteFragment.setProgressPending(Utils.isInternetConnected(getContext()));
    }

    /**
     * Passes a null adapter to all three tabs, clearing their lists.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<CardPrice>> loader) {
        Log.d(getClass().getName(), "onLoaderReset() start");
        pagerAdapter.risingFragment.showCards(null);
        pagerAdapter.fallingFragment.showCards(null);
        pagerAdapter.top100Fragment.showCards(null);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    /**
     * The rising tab reuses the cached risingAdapter if its page has none yet; the falling tab
     * does nothing here because onLoadFinished fills it; the top-100 tab always re-shows
     * top100Adapter, which may still be null.
     */
    @Override
    public void onPageSelected(int i) {
        Log.d(getClass().getName(), "start onPageSelected() position:"
                + String.valueOf(i));

        // update rising list when page selected, if was not previously shown...
        if (i == 0 && !pagerAdapter.risingFragment.hasCards()) {
            Log.d(getClass().getName(), "onPageSelected() update position 0");
            pagerAdapter.risingFragment.showCards(risingAdapter);
        }
        // update top100 list when page selected, if was not previously shown
        // OR loaded
        else if (i == 2) {
            pagerAdapter.top100Fragment.showCards(top100Adapter);
            // restartLoader rather than initLoader, so a loader left from an earlier failed
            // attempt (null result, empty list) is replaced and the download runs again.
            if (top100Adapter == null && top100Cards.size() == 0) {
                getLoaderManager().restartLoader(2, null, this);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Runs on the UI thread through notifyFragment as soon as the rising array is parsed, wrapping
     * the shared risingCards in a fresh adapter.
     */
    private void refreshRisingAdapter() {
        risingAdapter = new CardPriceAdapter(
                risingCards);
        pagerAdapter.risingFragment.showCards(risingAdapter);
    }

    /**
     * Loads one of the two price lists on a background thread; it is static and holds the fragment
     * only through a weak reference, so every use of the fragment is null-checked first.
     */
    static class PriceListLoader extends AsyncTaskLoader<ArrayList<CardPrice>> {

        private WeakReference<TrendingCardsFragment> trendingRef;
        private boolean top100Mode;

        PriceListLoader(Context context, boolean isTop100Mode, TrendingCardsFragment tF) {
            super(context);
            top100Mode = (isTop100Mode);
            trendingRef = new WeakReference<>(tF);

        }

        @Override
        public ArrayList<CardPrice> loadInBackground() {
            return fetchCards();
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        /**
         * Expects a root object whose first member is skipped and whose second member's name is
         * read without checking. In top-100 mode that member must be an array of cards; otherwise
         * it must be an object holding "rising" then "falling" arrays in that order. If a name
         * differs, its value is left unread and the next nextName throws IllegalStateException,
         * which fetchCards catches and turns into a null result.
         */
        private void parseRoot(JsonReader reader) throws IOException {
            reader.beginObject();

            reader.nextName();
            reader.skipValue();
            Log.d("dsdffs",reader.nextName());

            if (!top100Mode)
                reader.beginObject();

            // Parse top100 cards
            if (top100Mode) {

                Log.d(getClass().getName(), "handleJson() start of isTop100");
                reader.beginArray();
                parseCards(reader, false);
                reader.endArray();
            }
            // Parse rising and falling cards.
            else {

                // Rising list.
                if (reader.nextName().equals("rising")) {
                    Log.d(getClass().getName(), "handleJson() start of: rising");
                    reader.beginArray();
                    parseCards(reader, false);
                    reader.endArray();
                    // Pushes the rising list to the UI before the falling array is read, so the
                    // first tab fills without waiting for the whole response.
                    notifyFragment();
                }

                // Falling list.
                if (reader.nextName().equals("falling")) {
                    Log.d(getClass().getName(), "handleJson() start of: falling");
                    reader.beginArray();
                    parseCards(reader, true);
                    reader.endArray();
                }
            }
            reader.close();
        }
        /**
         * Reads each object in the current array; fields that are absent stay as empty strings.
         * Values are read with nextString, which gives the string form of JSON numbers too.
         */
        private void parseCards(JsonReader reader, boolean isFalling)
                throws IOException {
            while (reader.hasNext()) {
                reader.beginObject();
                String name = "";
                String shift = "";
                String price = "";
                String cardNumber = "";
                String boosterCode = "";
                String rarity = "";

                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "name":
                            name = reader.nextString();
                            break;
                        case "price":
                            price = reader.nextString();
                            break;
                        case "price_shift":
                            shift = reader.nextString();
                            break;
                        case "card_number":
                            cardNumber = reader.nextString();
                            break;
                        case "card_set":
                            boosterCode = reader.nextString();
                            break;
                        case "rarity":
                            rarity = reader.nextString();
                            break;
                    }
                }
                CardPrice cardPrice;
                // Entries whose card number has no match in the local deck database (id -1) are
                // dropped, so a list can hold fewer cards than the response.
                int id = Utils.DeckDatabase.getCardIdByPrintTag(getContext(), cardNumber);
                if (id != -1) {
                    // Top-100 mode always goes to top100Cards; in trending mode the isFalling flag
                    // passed by parseRoot picks falling or rising.
                    if (top100Mode) {
                        cardPrice = new CardPrice(name, price, shift,
                                cardNumber, boosterCode, rarity, id);
                        top100Cards.add(cardPrice);
                    } else if (isFalling) {
                        cardPrice = new CardPrice(name, price, shift,
                                cardNumber, boosterCode, rarity, id);
                        fallingCards.add(cardPrice);
                    } else {
                        cardPrice = new CardPrice(name, price, shift,
                                cardNumber, boosterCode, rarity, id);
                        risingCards.add(cardPrice);
                    }
                }
                reader.endObject();
            }
        }

        /**
         * Returns quietly if the fragment or its activity is gone; the reference is checked again
         * inside the Runnable because the fragment can be collected between posting and running.
         */
        private void notifyFragment() {
            if (trendingRef.get() == null || trendingRef.get().getActivity() == null)
                return;
            trendingRef.get().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (trendingRef != null && trendingRef.get() != null)
                        trendingRef.get().refreshRisingAdapter();
                }
            });
        }

        public ArrayList<CardPrice> fetchCards() {
            /*
             * Rising and falling cards come in one response and are parsed
             * together; the rising list is shown as soon as it is parsed.
             */
            try {

                // Reuses filled lists: top-100 mode needs only top100Cards to be non-empty,
                // trending mode needs both rising and falling to be non-empty, otherwise the
                // download runs.
                if (top100Mode && top100Cards.size() != 0)
                    return top100Cards;
                else if (!top100Mode && (risingCards.size() != 0 && fallingCards.size() != 0))
                    return fallingCards;

                Log.d(getClass().getName(), "loadInBackground() start");
                String url = top100Mode ? top100Url : trendingUrl;
                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(
                        url)).openConnection();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                (urlConnection.getInputStream())));
                JsonReader json = new JsonReader(reader);
                try {
                    parseRoot(json);
                } finally {
                    json.close();
                }
                // Trending mode returns the falling list because the rising list was already
                // delivered through notifyFragment. A null return, from an IOException or from
                // JSON that doesn't match the expected layout, is read by onLoadFinished as "no
                // response".
                return top100Mode ? top100Cards : fallingCards;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * With no connection it shows a toast and returns no loader. Id 1 is the rising-and-falling
     * load and id 2 the top-100 load, which also shows progress on the top-100 tab before
     * starting; any other id gets null.
     */
    @Override
    public Loader<ArrayList<CardPrice>> onCreateLoader(int id, Bundle args) {
        if (!Utils.isInternetConnected(getContext())) {
            Toast.makeText(getContext(),
                    "Check Your Internet Connection!",
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        FavoriteFragment.setProgressPending(true);

        switch (id) {
            case 1:
                return new PriceListLoader(getContext(), false, this);
            case 2:
                pagerAdapter.top100Fragment.showProgress();
                return new PriceListLoader(getContext(), true, this);
        }
        return null;
    }

    /**
     * Loader 1 always ends the progress on the rising and falling tabs. A null list shows the
     * no-response message and, for loader 2, ends the top-100 progress while leaving top100Adapter
     * null so opening the tab again retries. On success loader 2 stores top100Adapter for
     * onPageSelected to reuse, and loader 1 fills the falling tab.
     */
    @Override
    public void onLoadFinished(
            Loader<ArrayList<CardPrice>> loader, ArrayList<CardPrice> cardPriceArrayList) {
        if (loader == null)
            return;
        if (loader.getId() == 1) {
            pagerAdapter.risingFragment.hideProgress();
            pagerAdapter.fallingFragment.hideProgress();
        }
        if (cardPriceArrayList == null) {
            // say so, and leave top 100 unset so that turning to it again loads it again
            Toast.makeText(getContext(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
            if (loader.getId() == 2)
                pagerAdapter.top100Fragment.hideProgress();
        } else if (loader.getId() == 2) {
            top100Adapter = new CardPriceAdapter(top100Cards);
            pagerAdapter.top100Fragment.showCards(top100Adapter);

        } else
            pagerAdapter.fallingFragment.showCards(new CardPriceAdapter(
                    fallingCards));
    }

    /**
     * Row holder for one price entry; setCardId must run before loadCardImage, because the image
     * task is started with the stored card id.
     */
    class CardPriceViewHolder extends CardAdapter.CardViewHolderBase {
        private TextView boosterNameView;
        private TextView priceView;
        private TextView shiftView;
        private FrameLayout imageFrame;
        private String cardNumber;
        private int cardId;

        CardPriceViewHolder(View view) {
            super(view);
            imageFrame = (FrameLayout) view
                    .findViewById(R.id.cardImg_frame);
            boosterNameView = (TextView) view
                    .findViewById(R.id.card_price_boosterName);
            priceView = (TextView) view
                    .findViewById(R.id.price_value);
            shiftView = (TextView) view
                    .findViewById(R.id.shift_value);
        }

        private void setCardId(int cardId) {
            this.cardId = cardId;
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
        public void loadCardImage(String cardNumber) {
            this.cardNumber = cardNumber;
            new FavoriteFragment.CardLoadTask(this).execute(new Integer[]{cardId});
        }

        /**
         * Depends on cardNumber having been set by loadCardImage first.
         */
        void startDownloadTask() {
            downloadTask = new CardAdapter.CardDownloadTask(
                    this, cardNumber);
            downloadTask.execute(card);
        }

        /**
         * Does nothing when no download was started or it has already finished.
         */
        @Override
        public void cancelDownloadTask() {
            if (downloadTask == null)
                return;
            if (!(downloadTask.getStatus() == AsyncTask.Status.FINISHED) )
                downloadTask.cancel(true);
        }
    }

    /**
     * Keeps the given list by reference, so cards added later to the shared static list show up in
     * later counts and binds. If the fragment is detached the constructor returns before loading
     * the placeholder or setting up downloads.
     */
    class CardPriceAdapter extends RecyclerView.Adapter<CardPriceViewHolder> {
        private ArrayList<CardPrice> cards;

        public CardPriceAdapter(ArrayList<CardPrice> cardsList) {
            cards = cardsList;
            if (getContext() == null)
                return;
            int width = (int) getContext().getResources().getDimension(
                    R.dimen.monster_item_image_width);
            int height = (int) getContext().getResources().getDimension(
                    R.dimen.monster_item_image_height);
            // The card back image is loaded once and used as placeholder background.
            if (cardBackDrawable == null) {
                imageLoaderTarget = new Target() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        cardBackDrawable = new BitmapDrawable(bitmap);
                        Log.d(getClass().getName(), "onBitmapLoaded() Card back bitmap");
                        imageLoaderTarget = null;
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                Picasso.get().load(R.drawable.card_back).resize(width, height)
                        .into(imageLoaderTarget);
            }
            // Prepares the download task class with a context each time an adapter is built.
            CardAdapter.CardDownloadTask.init(getContext());
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public CardPriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getContext()).inflate(R.layout.card_price_item, parent, false);
            return new CardPriceViewHolder(view);
        }

        /**
         * A recycled row may still hold the previous card's image, so the frame is emptied and
         * given the placeholder, then tagged with the card number before the image load starts;
         * the card id is set first because loadCardImage uses it.
         */
        @Override
        public void onBindViewHolder(CardPriceViewHolder holder, int position) {
            holder.setCardId(cards.get(position).getId());
            holder.getImageFrame().removeAllViews();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.getImageFrame().setBackground(cardBackDrawable);
            } else {
                holder.getImageFrame()
                        .setBackgroundDrawable(cardBackDrawable);
            }

            String cardNumber = String.valueOf(cards.get(position).getCardNumber());
            holder.getImageFrame().setTag(cardNumber);
            holder.loadCardImage(cardNumber);
            holder.cardNameView.setText(cards.get(position)
                    .getName());
            // E.g. price "1.23" shows as "Price: 1.23 $US".
            holder.priceView.setText("Price: "
                    + cards.get(position)
                    .getPrice()
                    + " $US");
            holder.cardInfoView.setText(cards.get(position)
                    .getSetLabel());
            // A shift of "-5" shows "Shift: ↓ -5%" in red; "12.34" shows "Shift: ↑ 12.34%" in
            // priceColor, and a zero shift also takes the up-arrow branch.
            if (cards.get(position).getShift().contains("-")) {
                holder.shiftView.setText("Shift: \u2193 "
                        + cards.get(position)
                        .getShift() + "%");
                holder.shiftView.setTextColor(Color.RED);
            } else {
                holder.shiftView.setText("Shift: \u2191 "
                        + cards.get(position)
                        .getShift() + "%");
                // API 23 and later use the getColor overload that takes a theme; older versions
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.shiftView.setTextColor(getResources()
                            .getColor(
                                    R.color.priceColor, null));
                } else {
                    holder.shiftView.setTextColor(getResources()
                            .getColor(
                                    R.color.priceColor));
                }
            }
            holder.boosterNameView.setText(cards.get(position)
                    .getSetName());
        }
    }

    /**
     * The trending endpoint returns rising and falling lists in one response and the top-100
     * endpoint returns only that list; parseRoot handles each layout according to the loader's
     * mode.
     */
    private final static String trendingUrl = "http://yugiohprices.com/api/rising_and_falling";
    private final static String top100Url = "http://yugiohprices.com/api/top_100_cards";

    /**
     * Requires the host to be MainActivity, because the context is cast to it. Shared lists are
     * replaced by empty ones on every view creation, so data from an earlier view is not reused,
     * and loader 1 starts only when a connection exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        ((MainActivity) getContext()).resetToolbar();
        if (((MainActivity) getContext()).getSupportActionBar() != null)
            ((MainActivity) getContext()).getSupportActionBar().setTitle("Trending Card");

        // Pages are nested inside this fragment, so the child fragment manager is used; the
        // adapter and lists exist before initLoader because the loader callbacks and parser write
        // into them.
        pagerAdapter = new TrendingPagerAdapter(getChildFragmentManager());
        risingCards = new ArrayList<>();
        fallingCards = new ArrayList<>();
        top100Cards = new ArrayList<>();
        // Remember the grid setting and turn it off while this screen is shown.
        savedGridSetting = Utils.AppPreferences.isGrid(getContext());
        Utils.AppPreferences.setGrid(getContext(), false);
        if (Utils.isInternetConnected(getContext())) {
            getLoaderManager().initLoader(1, null, this);
        }
        Log.d(getClass().getName(), "onCreateView() start");
        View v = inflater.inflate(R.layout.fragment_pager_advsearch, container, false);
        ViewPager pager = (ViewPager) v.findViewById(R.id.fragment_view_pager);
        // Lets onPageSelected fill the rising tab or start the top-100 load when the user switches
        // tabs.
        pager.addOnPageChangeListener(this);
        PagerTabStrip pagerStrip = (PagerTabStrip) v.findViewById(R.id.pager_strip);
        pagerStrip.setTextColor(Color.WHITE);
        pagerStrip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        pager.setAdapter(pagerAdapter);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restore the grid setting saved in onCreateView.
        Utils.AppPreferences.setGrid(getContext(), savedGridSetting);
    }

}
