/*
 * Lists every printed version of the card held by the hosting CardDetailActivity. Each row shows
 * the booster name, print tag, rarity, a rendered card image and a price summary. For each row,
 * VersionAdapter either binds the PriceInfo already stored on the version or starts a
 * PriceFetchTask. That task reads the remote price API in the background, parses the reply with
 * parsePriceStream, then on the main thread binds the result and stores it on the version, so
 * later binds skip the network. CardImageTask renders the card through CardMaker in the background
 * and puts it in the row's frame. Tasks keep weak references to views, adapter and context and
 * drop their result once any of these is gone.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.CardMaker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PriceFragment extends Fragment {
    private ListView listView;
    private Card card;

    /**
     * Holds one print's lowest, highest and average prices as the strings the API returned, plus
     * the shift formatted as a percentage.
     */
    public class PriceInfo {
        private String lowest;
        private String highest;
        private String average;
        private String shift;


     PriceInfo(String lowest, String highest, String average, double shift) {
            this.lowest = lowest;
            this.highest = highest;
            this.average = average;
            this.shift = formatShift(shift);
        }
    private String formatShift(double shift) {
        Log.d("xtft", shift + "");
        // Formats shift times 100 with at most two decimals in US style, so the separator is a dot
        // and a fall keeps a leading minus, which bindPrice tests for; 0.1234 gives "12.34", -0.05
        // gives "-5" and 1.5 gives "150".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        DecimalFormat formatter = (DecimalFormat) nf;
        formatter.applyPattern("##.##");
        return formatter.format(shift * 100.0);

    }
    public String getLowest() {
        return lowest;
    }
    public String getHighest() {
        return highest;
    }
    public String getAverage() {
        return average;
    }
    public String getShift() {
        return shift;
    }
}

    private static class CardImageTask extends AsyncTask<Void, Void, View> {
        private WeakReference<FrameLayout> layoutRef;
        private WeakReference<Context> contextRef;
        private Card card;
        /**
         * Shared by all tasks and read from dimension resources only by the first task
         * constructed.
         */
        private static int imageWidth = -1;
        private static int imageHeight = -1;
        /**
         * Art size reported by CardMaker in the background, used to size the Picasso request in
         * showArt.
         */
        private int artWidth;
        private int artHeight;

        private CardImageTask(Context context, FrameLayout layout, Card card) {
            // Weak references let the row frame and the context be collected while a render is
            // still running.
            contextRef = new WeakReference<>(context);
            layoutRef = new WeakReference<>(layout);
            this.card = card;
            if (imageWidth == -1) {
                imageWidth = (int) context.getResources().getDimension(R.dimen.grid_imgWidth);
                imageHeight = (int) context.getResources().getDimension(R.dimen.grid_imgHeight);
            }
        }

        @Override
        protected View doInBackground(Void... params) {
            return buildArtView(params);
        }

        @Override
        protected void onPostExecute(View view) {
            showArt(view);
        }


        protected View buildArtView(Void... params) {
            if (contextRef.get() == null)
                return null;
            // CardMaker builds the whole card view at the grid image size; the art size is read
            // after createCardView so it matches the view just built.
            CardMaker dummy = new CardMaker(contextRef.get(), card);
            dummy.setBackgroundEnabled(true);
            View view = dummy.createCardView(imageWidth, imageHeight);
            artWidth = dummy.getArtWidth();
            artHeight = dummy.getArtHeight();
            return view;
        }

        protected void showArt(View view) {
            if (view == null || contextRef.get() == null || layoutRef.get() == null)
                return;

            ImageView art = (ImageView) view.findViewById(R.id.card_maker_art);
            // When the art view is tagged "noArt", its bitmap is cleared and Picasso loads this
            // card's image URL into it, resized to the recorded art size.
            if (art.getTag() != null && art.getTag().equals("noArt")) {
                art.setImageBitmap(null);
                Picasso.get().load(card.getImageUrl(contextRef.get(), artWidth, artHeight))
                        .resize(artWidth, artHeight)
                        .into(art);
            }
            // The frame is checked again before its children are replaced with the rendered card.
            if (layoutRef.get() == null)
                return;
            layoutRef.get().removeAllViews();
            layoutRef.get().addView(view);
        }
    }

    private static class PriceFetchTask extends AsyncTask<Void, Void, PriceInfo> {

        /**
         * Weak, so a pending fetch does not keep the adapter or the row alive; position indexes
         * the adapter's versions.
         */
        private WeakReference<VersionAdapter> adapterRef;
        private WeakReference<View> viewRef;
        private int position;
        public PriceFetchTask(View view, VersionAdapter adapter, int position) {
            this.position = position;
            this.viewRef = new WeakReference<>(view);
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected PriceInfo doInBackground(Void... params) {
            return fetchPrice(params);
        }

        protected PriceInfo fetchPrice(Void... params) {
            try {
                // The adapter is checked before the URL is built and again after the connection
                // opens, since the weak reference can clear in between; the URL ends with the
                // print tag of the version at position.
                if (adapterRef.get() == null) {
                    return null;
                }
                if (adapterRef.get().getVersions() == null) {
                    return null;
                }
                String url = "http://yugiohprices.com/api/price_for_print_tag/" +
                        adapterRef.get().getVersions().get(position).getPrintTag();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (adapterRef.get() == null) {
                    return null;
                }
                // parsePriceStream closes the stream; an IOException from connecting or reading is
                // logged and yields null.
                return adapterRef.get().parsePriceStream(connection.getInputStream(), position);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PriceInfo priceInfo) {
            showPrice(priceInfo);
        }

        protected void showPrice(PriceInfo priceInfo) {
            // Nothing is bound when the fetch failed, the rarity did not match, or the row or
            // adapter is gone.
            if (priceInfo == null ||
                    adapterRef.get() == null ||
                    viewRef.get() == null)
                return;
            if (adapterRef.get().getVersions() == null)
                return;

            adapterRef.get().bindPrice(viewRef.get(), position, priceInfo);
            // Storing the result on the version lets getView bind it later without another
            // request.
            adapterRef.get().getVersions().get(position).setPriceInfo(priceInfo);
        }
    }

    private class VersionAdapter extends BaseAdapter {

        /**
         * The card's own version list, or an empty list when there is no card, which makes
         * getCount 0.
         */
        private ArrayList<Card.CardVersion> versions;
        VersionAdapter(Card card) {
            if (card != null) {
                versions = card.getVersionList();
            } else
                versions = new ArrayList<>();
        }

        /**
         * Walks a fixed JSON shape. The second top-level field holds an object whose "price_data"
         * object carries "rarity" and a second "price_data", and that one leads to "data" and then
         * "prices". Each search skips unrelated fields. If a name is missing, nextName meets the
         * end of the object and throws IllegalStateException, which is caught below and gives
         * null.
         */
        private PriceInfo parsePriceStream(InputStream in, int pos) throws IOException {
            try {
                JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(in)));

                // Starting Object
                reader.beginObject();

                // first field, skip this
                reader.nextName();
                reader.skipValue();

                // second field holds an object, look for "price_data" in it
                reader.nextName();
                reader.beginObject();
                while (!reader.nextName().equals("price_data")) {
                    reader.skipValue();
                }
                // start new object
                reader.beginObject();

                // Now find the field "rarity"
                while (!reader.nextName().equals("rarity")) {
                    reader.skipValue();
                }
                // check if the rarity is equal to the current rarity of the booster
                String rarity = reader.nextString().trim();
                // A reply for a rarity other than this row's version yields null, so the row keeps
                // its dashes.
                if (!rarity.equals(versions.get(pos).getRarityName().trim()))
                    return null;
                // ok now we need to go to the field named "price_data" once again.
                while (!reader.nextName().equals("price_data"))
                    reader.skipValue();
                // start to read this field
                reader.beginObject();

                // now find a field/object called "data"
                while (!reader.nextName().equals("data"))
                    reader.skipValue();
                // start to read this field
                reader.beginObject();

                // Once again, find the fields "prices"
                while (!reader.nextName().equals("prices"))
                    reader.skipValue();
                // start to read this field
                reader.beginObject();

                // name of PriceInfo fields
                String priceHigh = "Highest = -"; // Highest
                // Placeholders that stay in place when a field is absent from "prices".
                String priceLow = "Lowest = -"; // lowest
                String priceAverage = "Average = -"; // average
                double shiftPercentage = 0; // percentage

                // loop through all entries
                while (reader.hasNext()) {
                    String field = reader.nextName();

                    // branch based off field name
                    if (field.equals("high")) {
                        priceHigh = reader.nextString();
                    } else if (field.equals("low")) {
                        priceLow = reader.nextString();
                    } else if (field.equals("average")) {
                        priceAverage = reader.nextString();
                    } else if (field.equals("shift_21")) {
                        shiftPercentage = reader.nextDouble();
                    } else {
                        reader.skipValue();
                    }
                }

                // return information
                return new PriceInfo(priceLow, priceHigh, priceAverage, shiftPercentage);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether parsing returns a result, returns early or throws.
                in.close();
            }
            return null;
        }

        private void loadPrice(View view, int position) {
            new PriceFetchTask(view, this, position).execute();
        }
        private void bindPrice(View view, int position, PriceInfo priceInfo) {
            // Rows are recycled, so the tag holds the position the row now shows, and a result for
            // an older position is dropped; the attach check guards the getResources calls below.
            if (priceInfo == null || (Integer) view.getTag() != position)
                return;
            if (!PriceFragment.this.isAdded())
                return;

            TextView priceLow = (TextView) view.findViewById(R.id.lowest_value);
            TextView priceHigh = (TextView) view.findViewById(R.id.price_value);
            TextView priceAverage = (TextView) view.findViewById(R.id.average_value);
            TextView priceShift = (TextView) view.findViewById(R.id.shift_value);

            // set information
            priceLow.setText(priceInfo.getLowest() + " $USD");
            priceHigh.setText(priceInfo.getHighest() + " $USD");
            priceAverage.setText(priceInfo.getAverage() + " $USD");

            int shiftColor;
            // A shift starting with a minus shows a down arrow in red, such as "↓ -5%"; zero or a
            // rise shows an up arrow in priceColor.
            if (priceInfo.getShift().contains("-")) {
                priceShift.setText("↓ " + priceInfo.getShift() + "%");
                shiftColor = Color.RED;
            } else {
                priceShift.setText("↑ " + priceInfo.getShift() + "%");
                // From API 23, getColor takes a theme argument; earlier versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shiftColor = PriceFragment.this.getResources().getColor(R.color.priceColor, null);
                } else {
                    shiftColor = PriceFragment.this.getResources().getColor(R.color.priceColor);
                }
            }
            priceShift.setTextColor(shiftColor);
        }
        private void loadCardImage(FrameLayout frame) {
            // Every row renders the same card, the one set in setupAdapter.
            new CardImageTask(PriceFragment.this.getContext(), frame, card).execute();
        }

        public ArrayList<Card.CardVersion> getVersions() {
            return versions;
        }
        @Override
        public int getCount() {
            return versions.size();
        }

        @Override
        public Object getItem(int position) {
            return versions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The image task runs only when a row is inflated; a recycled row keeps its image,
            // which shows the same card.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PriceFragment.this.getContext());

                convertView = inflater.inflate(R.layout.card_version_item, null);


                FrameLayout frame = (FrameLayout) convertView.findViewById(R.id.card_imgFrame);
                loadCardImage(frame);
            }

            TextView boosterName = (TextView) convertView.findViewById(R.id.booster_name);
            TextView printTag = (TextView) convertView.findViewById(R.id.printTag_text);
            Button priceShow = (Button) convertView.findViewById(R.id.price_show);

            // if the item is weird
            if (versions.get(position) == null)
                return convertView;

            // Show booster name and print tag
            boosterName.setText(versions.get(position).getBoosterName());
            printTag.setText(versions.get(position).getPrintTag() + " (" + versions.get(position).getRarityName() + ")");

            // On click listener for seeing price
            priceShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // create new price dialog box
                    if (!Utils.isInternetConnected(getContext())) {
                        Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev =  getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    BoosterPriceDialog fragment = new BoosterPriceDialog();
                    Bundle args = new Bundle();
                    args.putInt("card_id", card.getId()); // put card id
                    if (versions.get(position) == null)
                        return;
                    args.putString("print_tag", versions.get(position).getPrintTag()); // put print tag
                    args.putString("rarity_name", versions.get(position).getRarityName()); // put rarity
                    fragment.setArguments(args);

                    // OK show the dialog.
                    fragment.show(ft, "dialog");
                }
            });

            // remove price
            ((TextView) convertView.findViewById(R.id.lowest_value)).setText("-");
            ((TextView) convertView.findViewById(R.id.price_value)).setText("-");
            ((TextView) convertView.findViewById(R.id.average_value)).setText("-");
            ((TextView) convertView.findViewById(R.id.shift_value)).setText("-");

            // Don't bother tracking price if we don't have internet connection.
            if (!Utils.isInternetConnected(getContext()))
                return convertView;

            // The tag is set only when online, because bindPrice compares it with the position;
            // offline rows keep the dashes set above.
            convertView.setTag(position);

            if (versions.get(position) == null)
                return convertView;
            // A cached PriceInfo is bound at once; otherwise a fetch starts for this row.
            if (versions.get(position).getPriceInfo() != null) {
                bindPrice(convertView, position, versions.get(position).getPriceInfo());
            } else {
                loadPrice(convertView, position);
            }
            return convertView;
        }
    }

    private void setupAdapter() {
        // Only a CardDetailActivity host supplies the card; any other host leaves the list without
        // an adapter.
        if (getActivity() != null && getActivity() instanceof CardDetailActivity) {
            card = ((CardDetailActivity) getActivity()).getCard();
            listView.setAdapter(new VersionAdapter(card));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater i =  LayoutInflater.from(getContext());
        View v =  i.inflate(R.layout.price_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.price_list);

        setupAdapter();

        return v;
    }
}
