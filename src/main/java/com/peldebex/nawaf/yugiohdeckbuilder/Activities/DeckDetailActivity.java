/*
 * Shows a shared deck in two pages: a deck page with comments and a page listing its cards.
 * onCreate builds the deck from intent extras and sets up the pager, then posts the server request
 * so it runs after the pager's first layout. A reply whose "state" is "success" has its "comments"
 * array passed to page 0 and its "cards" array, with the deck, passed to page 1. Network errors
 * and other replies hide the progress bar, show the pager and toast a message. Leaving with back
 * returns the deck's rated, flagged and score values to the caller. The options menu toggles the
 * card list between grid and list layout and keeps the icon in step with the preference.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.peldebex.nawaf.yugiohdeckbuilder.R;
import com.peldebex.nawaf.yugiohdeckbuilder.DeckAdapter;
import com.peldebex.nawaf.yugiohdeckbuilder.DeckManagerFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.DeckPageFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeckDetailActivity extends AppCompatActivity {
    /**
     * Created in readIntentExtras before anything else, so it is never null after onCreate. Its
     * fields keep their defaults when the intent has no extras.
     */
    private DeckAdapter.DeckItem deck;
    private ViewPager viewPager;
    private Menu menu;
    private ProgressBar progressBar;
    private App app;
    private DeckPagerAdapter pagerAdapter;

    private class DeckPagerAdapter extends FragmentPagerAdapter {
       /**
        * Starts as a fresh instance but is replaced in instantiateItem by any fragment the manager
        * restored, so loadDeckData feeds the fragment actually on screen.
        */
       private DeckPageFragment commentsFragment;
       private DeckManagerFragment cardsFragment;

        DeckPagerAdapter(FragmentManager fm) {
            super(fm);
            commentsFragment = new DeckPageFragment();
            cardsFragment = new DeckManagerFragment();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return commentsFragment;
                case 1:
                    return cardsFragment;
            }
            return null;
        }

        // a page the fragment manager restored (after a rotation) takes the place of the new one
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Position 0 is the comments page and every other position is the cards page, matching
            // getItem and getCount of 2.
            if (position == 0)
                commentsFragment = (DeckPageFragment) fragment;
            else
                cardsFragment = (DeckManagerFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position){
            switch(position){
                case 0:
                    return getString(R.string.deck_page);
                case 1:
                    return getString(R.string.deck_detail);
            }
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, "en"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // deck getter
    public DeckAdapter.DeckItem getDeck() {
        return deck;
    }

    // pass the server response to the fragments.
    private void loadDeckData(JSONObject response)
            throws JSONException
    {
        JSONArray cardsArray, commentsArray;

        // getJSONArray throws when a key is missing. Both arrays are read before either fragment
        // is touched, so a missing key leaves both pages unfilled and leads to the unknown-error
        // toast in onResponse.
        cardsArray = response.getJSONArray("cards");
        commentsArray = response.getJSONArray("comments");

        pagerAdapter.commentsFragment.loadComments(commentsArray);
        pagerAdapter.cardsFragment.setDeck(deck, cardsArray);
    }

    @Override
    public void onBackPressed() {
        // The caller receives the deck's current rated, flagged and score values under "isRated",
        // "isFlagged" and "rateScore", always with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("isRated", deck.isRated());
        intent.putExtra("isFlagged", deck.isFlagged());
        intent.putExtra("rateScore", deck.getScore());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**************** Methods **************************************/

    // read intent extras and parcel them into deck.
    private void readIntentExtras(){
        deck = new DeckAdapter.DeckItem();
        // With no extras the deck stays a default DeckItem, and the later request uses its default
        // id.
        if(getIntent().getExtras() == null)
            return;
        deck.setDeckId(getIntent().getExtras().getLong("deck_id"));
        deck.setDeckName(getIntent().getExtras().getString("deck_name"));
        deck.setUserId(getIntent().getExtras().getLong("user_id"));
        deck.setUsername(getIntent().getExtras().getString("username"));
        deck.setImageId(getIntent().getExtras().getInt("image_id"));
        deck.setRated(getIntent().getExtras().getBoolean("isRatted"));
        deck.setFlagged(getIntent().getExtras().getBoolean("isFlagged"));
        deck.setTags(getIntent().getExtras().getStringArrayList("tags"));
        deck.setScore(getIntent().getExtras().getInt("score"));
    }

    private void initApp (){
        app = (App) getApplication();
        app.onAdTrigger(this);
    }

    private void setupViews(){
        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.deckDetail_view_pager);
        // The adapter must exist before the request is sent, because loadDeckData reaches the
        // fragments through it.
        pagerAdapter = new DeckPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_strip);
        pagerTabStrip.setTextColor(Color.WHITE);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        getSupportActionBar().setTitle(R.string.deck_page);
    }

    private void initProgressBar(){
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    // request the deck's cards and comments from the server.
    private void fetchDeckDetail(){
        String url = "http://decks.example/ygodeck/server-db/deckDetail.php";
        // Sends the deck id as the "deckId" query parameter and expects a JSON object with
        // "state", "cards" and "comments".
        AndroidNetworking.get(url)
            .addQueryParameter("deckId", String.valueOf(deck.getDeckId()))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // On failure the pager is still shown, with its pages left without server data.
                progressBar.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                Toast.makeText(DeckDetailActivity.this, R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(JSONObject response) {
                if (isDestroyed()) return; // left or rotated before the reply
                Log.d("deckDetail response", response.toString());
                progressBar.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);

                try {
                    // A missing "state" key throws and is handled by the same unknown-error toast
                    // as a non-success state.
                    if(response.getString("state").equals("success"))
                        loadDeckData(response);
                    else
                        Toast.makeText(DeckDetailActivity.this, R.string.unkownError, Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DeckDetailActivity.this, R.string.unkownError, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*************** OVERRIDES *********************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deck_detail_activity);

        readIntentExtras();
        initApp();
        setupViews();
        initProgressBar();
        // the pages get their views in the pager's first layout: the reply is handed to them after it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                fetchDeckDetail();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.start_menu, menu);
        // The search item is hidden here. When the preference says list, the toggle shows the grid
        // icon, so the icon always offers the other layout.
        menu.findItem(R.id.searchView).setVisible(false);
        if(!Utils.AppPreferences.isGrid(this)){
            menu.findItem(R.id.change_view).setIcon(R.drawable.grid);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items leaves them to the default handling, which includes the
        // up button routed to onSupportNavigateUp.
        if(item.getItemId() != R.id.change_view){
            return false;
        }

        // The list is refreshed right after onDone so the grid adapter redraws its items. The icon
        // below is then chosen from the preference as it stands after that call: grid shows the
        // list icon.
        pagerAdapter.cardsFragment.onDone();
        ((RecyclerView) findViewById(R.id.gridView_mainDeck)).getAdapter().notifyDataSetChanged();

        if(Utils.AppPreferences.isGrid(this.getBaseContext())){
            menu.findItem(R.id.change_view).setIcon(R.drawable.list);
        }else{
            menu.findItem(R.id.change_view).setIcon(R.drawable.grid);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Pads the content by the banner height before attaching the banner to the root layout, so
        // the banner does not cover the pages.
        findViewById(R.id.deckDetail_linearLayout).setPadding(0, 0,0,  App.getBannerHeight(getBaseContext()));
        app.attachBanner((ConstraintLayout) findViewById(R.id.constraintLayout_deckActivity));
        super.onResume();
    }
}
