/*
 * Looks up listing prices for one card or one booster through the eBay Finding service and shows
 * them in a list inside a dialog. onCreateView picks card or booster mode from the arguments, and
 * the matching loader builds a search URL into the shared url field. When online, startFetch runs
 * FetchPricesTask, which downloads the JSON off the main thread and parses it with parseResults
 * and parseItem. deliverResults then shows a toast or hands the list to a PriceAdapter, whose rows
 * open each listing in a browser. When offline, a single notice row replaces the list.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Booster;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BoosterPriceDialog extends DialogFragment {
    /**
     * Set by loadCardPrices or loadBoosterPrices before startFetch reads it; null when the builder
     * caught an exception.
     */
    private String url;
    private ListView listView;


    /**
     * Backs the price list; in disconnected mode it holds one placeholder item so that getCount is
     * 1 and exactly one notice row is drawn.
     */
    private class PriceAdapter extends BaseAdapter{
        private ArrayList<PriceItem> items = null;
        private boolean disconnected = false;
        PriceAdapter(ArrayList<PriceItem> items){
            this.items = items;
            // A null list becomes empty, so getCount returns 0 instead of throwing.
            if(this.items == null){
                this.items = new ArrayList<>();
            }
        }

        /**
         * Swaps in a single blank PriceItem only to make the count 1; returns this so it can be
         * chained straight into setAdapter.
         */
        public PriceAdapter showDisconnected(){
            disconnected = true;
            items = new ArrayList<>();
            items.add(new PriceItem());
            return this;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // The notice is inflated fresh on each call and ignores any recycled view.
            if(disconnected){
                View view_temp = LayoutInflater.from(getContext()).inflate(R.layout.internet_disconnected,null);
                //remove onclick
                view_temp.setOnClickListener(null);
                return view_temp;
            }

            if(view == null){
                view = LayoutInflater.from(getContext()).inflate(R.layout.price_item,null);
            }
            TextView title_txt,price_txt;
            ImageView img_v;

            title_txt = (TextView)view.findViewById(R.id.title_txt);
            price_txt = (TextView)view.findViewById(R.id.price_txt);
            img_v = (ImageView)view.findViewById(R.id.price_img);

            title_txt.setText(items.get(position).getTitle());
            // The price is the raw string from the response, so "4.99" is shown as "$4.99 USD".
            price_txt.setText("$"+items.get(position).getPrice()+" USD");
            //get Price image
            Picasso.get().load(items.get(position).getImageUrl()).into(img_v);
            //set link for images.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getUrl()));
                        startActivity(i);
                    }catch (ActivityNotFoundException e){
                        //no activity to handle intent
                    }

                }
            });



            return view;
        }
    }

    /**
     * Holds the strings read from one search result; any field whose key is absent from the JSON
     * stays null.
     */
    private class PriceItem{
        private String imageUrl, url, title, price;

        public PriceItem(){
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }


        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            // The listing URL is encoded as the mpre parameter so its own '?' and '&' don't break
            // the outer redirect query.
            this.url = "https://rover.ebay.com/rover/1/711-53200-19255-0/1?icep_id=114&ipn=icep&toolid=20004&campid=YOUR_CAMPAIGN_ID&mpre="+Uri.encode(url);
            Log.d("traceEbay", "URL:"+this.url);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }


    /**
     * Reads one item object; each wanted value is wrapped in a one-element array, so each branch
     * opens that array and the shared endArray after the chain closes it.
     */
    private PriceItem parseItem(JsonReader reader) throws IOException {
        String name="";
        PriceItem pItem = new PriceItem();
        reader.beginObject();
        while (reader.hasNext()){
            name = reader.nextName();
            if (name.equals("galleryURL")) {
                reader.beginArray();
                pItem.setImageUrl(reader.nextString());
            }else if(name.equals("viewItemURL")) {
                reader.beginArray();
                pItem.setUrl(reader.nextString());
            }else if (name.equals("title")) {
                reader.beginArray();
                pItem.setTitle(reader.nextString());
            }else if (name.equals("sellingStatus")) {
                reader.beginArray();
                reader.beginObject();
                while (reader.hasNext()){
                    if(reader.nextName().equals("currentPrice")){
                        reader.beginArray();
                        reader.beginObject();
                        // Relies on key order: the first pair of currentPrice is skipped and the
                        // value of the second pair is taken as the price.
                        reader.nextName();
                        reader.skipValue();
                        reader.nextName();
                        pItem.setPrice(reader.nextString());
                        reader.endObject();
                        reader.endArray();
                    }else{
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }else{
                //skipped values have no array to close
                reader.skipValue();
                // continue bypasses the shared endArray, because skipValue has already consumed
                // the whole value.
                continue;
            }
            reader.endArray();
        }
        reader.endObject();
        return pItem;
    }

    /**
     * Builds the eBay search URL for a card, optionally narrowed by print tag and rarity.
     *
     * @return the URL, or null if it could not be built
     */
    public static String buildSearchUrl(Context context,Card card, String printtag, String rarity){
        try{
            String url = "https://svcs.ebay.com/services/search/FindingService/v1?";
            url+="OPERATION-NAME=findItemsAdvanced";
            url+="&SERVICE-VERSION=1.0.0";
            url+="&SECURITY-APPNAME=YOUR_EBAY_APP_ID";
            url+="&RESPONSE-DATA-FORMAT=JSON";
            url+="&REST-PAYLOAD";
            //category_code
            url+="&categoryId=31395";
            //Lowest price
            url+="&sortOrder=PricePlusShippingLowest";
            //Limit
            url+="&paginationInput.entriesPerPage=10";

            String searchQuery = card.getName();
            // A print tag containing "?" is left out; otherwise it is quoted for an exact match,
            // e.g. Dark Magician "LOB-005".
            if(printtag != null && !printtag.contains("?")) {
                searchQuery += " \"" + printtag + "\"";
                // Rarity is appended only when hasMultiplePrints returns true for the tag, giving
                // e.g. Dark Magician "LOB-005" Ultra Rare.
                if(rarity != null && Utils.DeckDatabase.hasMultiplePrints(context,printtag)){
                    searchQuery += " "+rarity;
                }
            }

                // URLEncoder turns spaces into '+' and quotes into %22.
                url += "&keywords="+ URLEncoder.encode(searchQuery,"UTF-8");


            Log.d("PriceLookup", url);
            return url;
        }catch (Exception e){
            // Any failure, including one from the card lookup or the database call, ends here, and
            // the method returns null.
            e.printStackTrace();
            return null;
        }
    }




    /**
     * Builds the eBay search URL for a booster.
     * @return the URL, or null if it could not be built
     */
    private String buildBoosterUrl(Booster booster){
        try{
            String url = "https://svcs.ebay.com/services/search/FindingService/v1?";
            url+="OPERATION-NAME=findItemsAdvanced";
            url+="&SERVICE-VERSION=1.0.0";
            url+="&SECURITY-APPNAME=YOUR_EBAY_APP_ID";
            url+="&RESPONSE-DATA-FORMAT=JSON";
            url+="&REST-PAYLOAD";
            //category_code
            url+="&categoryId=31396";
            //limit
            url+="&paginationInput.entriesPerPage=10";
            url+="&keywords="+ URLEncoder.encode(booster.getName(),"UTF-8");
            Log.d("PriceLookup", "buildUrlBooster() URL: " + url);
            return url;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Walks the response envelope: the first key of the outer object holds an array with one
     * object, whose keys are skipped until searchResult is reached.
     */
    private ArrayList<PriceItem> parseResults(InputStream in) throws IOException{
        ArrayList<PriceItem> itemList = new ArrayList<>();

        InputStreamReader i_reader = new InputStreamReader(in);
        BufferedReader b_reader = new BufferedReader(i_reader);
        JsonReader reader = new JsonReader(b_reader);
        try{
            reader.beginObject();
            reader.nextName();
            reader.beginArray();
            reader.beginObject();
            // If searchResult never appears, nextName reaches the end of the object and throws
            // IllegalStateException, which is caught below and returns null.
            while (!reader.nextName().equals("searchResult")){
                reader.skipValue();
            }
            reader.beginArray();
            reader.beginObject();
            reader.nextName(); //skip the @count name
            // A count of zero returns the empty list early; the finally block still closes the
            // reader.
            if (Integer.parseInt(reader.nextString().trim()) == 0){
                return itemList;
            }

            // The name after @count is taken to be the item array, with no check of its name.
            reader.nextName();
            reader.beginArray();
            while (reader.hasNext()){
                itemList.add(parseItem(reader));
            }
            reader.endArray();
        } catch (IllegalStateException e){
            e.printStackTrace();
            // A response of an unexpected shape gives null, while IOException propagates to
            // fetchItems, which also turns it into null.
            return null;
        } finally {
            // Closing the JsonReader also closes the wrapped readers and the connection's input
            // stream.
            reader.close();
        }

        return itemList;
    }

    private void showResults(ArrayList<PriceItem> list) {
        if(list != null || listView != null){
            listView.setAdapter(new PriceAdapter(list));
        }
    }

    /**
     * Static, with only a weak reference to the dialog, so a running download doesn't keep a
     * dismissed dialog alive; doInBackground runs on a worker thread and onPostExecute on the main
     * thread.
     */
    private static class FetchPricesTask extends AsyncTask{
        private WeakReference<BoosterPriceDialog> owner;

        public FetchPricesTask(BoosterPriceDialog owner){
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Downloads and parses the search results.
         * @return the parsed items, or null on failure
         */
        protected ArrayList<PriceItem> fetchItems(String... urls){
            // Only the first URL is used.
            try {
                URL u = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)u.openConnection();
                // parseResults is an instance method, so a dialog that has already been collected
                // makes the task give up with null.
                if(owner.get() == null){return null;}
                return owner.get().parseResults(connection.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread: null shows a failure toast, and an empty list shows "No results
         * found." but is still passed to showResults.
         */
        protected void deliverResults(ArrayList<PriceItem> results){
            if(results == null){
                if(owner.get() != null && owner.get().getContext() != null)
                    Toast.makeText(owner.get().getContext(),"Could not load the prices.",Toast.LENGTH_SHORT).show();
                return;
            }
            //return if owner has no reference to parent
            if(owner.get() == null){return;}
            else if(results.size() == 0 && owner.get() != null && owner.get().getContext() != null){
                Toast.makeText(owner.get().getContext(),"No results found.",Toast.LENGTH_SHORT).show();
            }

            owner.get().showResults(results);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because startFetch passes a String[] as the varargs array itself.
            return fetchItems((String[])params);
        }

        @Override
        protected void onPostExecute(Object list) {
            deliverResults((ArrayList<PriceItem>) list);
        }
    }

    /**
     * The URL is built even when offline, and then the notice row is shown with dividers hidden
     * instead of starting a fetch.
     */
    private void loadCardPrices() {
        Card card = Utils.DeckDatabase.getCardById(getContext(), getArguments().getInt("card_id"));
        String printTag = getArguments().getString("print_tag");
        String rarity = getArguments().getString("rarity_name");
        url = buildSearchUrl(getContext(),card, printTag,rarity);

        if (!Utils.isInternetConnected(getContext())) {
            listView.setAdapter(new PriceAdapter(null).showDisconnected());
            listView.setDividerHeight(0);
            return;
        } else {
            startFetch();
        }

    }

    private void loadBoosterPrices() {
        // Uses the booster_id argument; the resulting booster is passed to buildBoosterUrl
        // unchecked.
        Booster b = Booster.fromDatabase(getContext(), getArguments().getInt("booster_id"));
        url = buildBoosterUrl(b);


        if (!Utils.isInternetConnected(getContext())) {
            listView.setAdapter(new PriceAdapter(null).showDisconnected());
            listView.setDividerHeight(0);
            return;
        } else {
            startFetch();
        }
    }

    /**
     * Connectivity is checked again here; going offline at this point shows a toast rather than
     * the notice row.
     */
    private void startFetch(){
        //recheck, so we don't start
        if(!Utils.isInternetConnected(getContext())){
            Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }else{
            new FetchPricesTask(this).execute(new String[]{url});
        }
    }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.price_fragment, parent, false);
      listView = (ListView) view.findViewById(R.id.price_list);

      // A card_id of 0 means the argument is absent, so booster mode is used; getArguments must
      // not be null.
      if( getArguments().getInt("card_id") != 0) { //card_id default is 0
            loadCardPrices();
      } else {
            loadBoosterPrices();
      }
      return view;
  }



}
