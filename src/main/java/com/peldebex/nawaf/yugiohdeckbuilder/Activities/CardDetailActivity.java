/*
 * Shows one card in a two-page pager: a detail page and a "Versions & Prices" page. onCreate
 * starts loader 1, and CardLoader reads the card for the "card_id" extra off the main thread and
 * attaches its versions. onLoadFinished hands the result to showCard. showCard builds the adapter,
 * picks the versions page and attaches the adapter, and it relies on viewPager already being
 * assigned in onCreate. getCard exposes the loaded card, and refreshCounters and refreshDeckId
 * forward to whichever detail fragment page 0 last created.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.Activities;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.peldebex.nawaf.yugiohdeckbuilder.R;
import com.peldebex.nawaf.yugiohdeckbuilder.BoosterPriceDialog;
import com.peldebex.nawaf.yugiohdeckbuilder.CardDetailFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.PriceFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.SpellTrapDetailFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;

/**
 * Implements the framework (non-support) LoaderCallbacks without a type argument, so
 * onLoadFinished receives a plain Object and casts it to Card.
 */
public class CardDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks{
      /**
       * Null until the loader finishes, and stays null if no card matches the id or the loader had
       * no context.
       */
      private Card card;
      private ViewPager viewPager;
      private CardPagerAdapter pagerAdapter;
      private App app;

    // card getter
    public Card getCard() {
        return card;
    }
    // pager adapter
    private class CardPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must be set through setVersionsFragment before the adapter is given to the pager, since
         * getItem(1) returns it as is.
         */
        private Fragment versionsFragment;
        /**
         * Holds the page-0 fragment most recently built by getItem; the refresh methods act on it
         * and do nothing while it is null.
         */
        private Fragment cardFragment;
        CardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void setVersionsFragment(Fragment f) {
            versionsFragment = f;
        }

        @Override
        public Fragment getItem(int position) {
            // A missing extra defaults to 1, so it counts as a spell/trap type: 1 or 2 gives
            // SpellTrapDetailFragment, and any other value, such as 3, gives CardDetailFragment.
            int cardTypeId = getIntent().getIntExtra("cardType_id", 1);
            switch (position){
                case 0:
                    if(cardTypeId != 1 && cardTypeId != 2)
                        cardFragment = new CardDetailFragment();
                    else
                        cardFragment = new SpellTrapDetailFragment();
                    return cardFragment;
                case 1:
                    return versionsFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return  "Card Detail";
                case 1:
                    return  "Versions & Prices";
            }
            return null;
        }

        public void refreshCounters(){
            if(cardFragment == null)
                return;
            // The cast follows the branch in getItem: anything that is not a
            // SpellTrapDetailFragment was built as a CardDetailFragment.
            if(cardFragment instanceof SpellTrapDetailFragment)
                ((SpellTrapDetailFragment) cardFragment).refreshCounters();
            else
                ((CardDetailFragment) cardFragment).refreshCounters();
        }

        public void refreshDeckId(){
            if(cardFragment == null)
                return;
            if(cardFragment instanceof SpellTrapDetailFragment)
                ((SpellTrapDetailFragment) cardFragment).refreshDeckId();
            else
                ((CardDetailFragment) cardFragment).refreshDeckId();
        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the activity always resolves English resources, whatever the
        // device locale.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, "en"));
    }

    private void initApp(){
        app = (App) getApplication();
        app.onAdTrigger(this);
    }
    private void setupToolbar(){
        Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(my_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // an aync loader for loading the card in background.
    private static class CardLoader extends AsyncTaskLoader {
        private int cardId;
        CardLoader(Context context, int cardId) {
            super(context);
            this.cardId = cardId;
        }

        /*
        * loads the card by its Id and its versions
         */
        public Card loadCard(){
            // Returning null here reaches showCard as a null card, which then gets the
            // PriceFragment page.
            if(getContext() == null)
                return null;

            Card card = Utils.DeckDatabase.getCardById(getContext(), cardId);
            // load versions

            if(card != null)
                card.setVersions(card.getVersions(getContext()));

            return card;
        }


        @Override
        public Object loadInBackground() {
            return loadCard();
        }
    }

    /**
     * Creates the loader that reads the card in a background thread.
     */
    @Override
    public Loader<Card> onCreateLoader(int i, Bundle bundle) {
        // Defaults to 1 when the caller passed no "card_id".
        int cardId =  getIntent().getIntExtra("card_id", 1);
        return new CardLoader(this, cardId);
    }

    /****
     * display all the required data for this card.
     * @param cardLoader
     * @param cards
     */
    public void showCard(Loader<Card> cardLoader, Card cards){
        card = cards;
        pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());

        // A loaded card with zero versions gets a BoosterPriceDialog carrying its id as "card_id".
        // A card with versions, or a null card, gets a PriceFragment.
        if (card != null && card.getVersionList().size() == 0) {
            BoosterPriceDialog boosterPriceDialog = new BoosterPriceDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("card_id", card.getId());
            boosterPriceDialog.setArguments(bundle);
            pagerAdapter.setVersionsFragment(boosterPriceDialog);
        } else {
            PriceFragment priceFragment =  new PriceFragment();
            pagerAdapter.setVersionsFragment(priceFragment);
        }

        // Attaching the adapter is what makes the pager call getItem and create both pages.
        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        showCard(loader, (Card) o);
    }
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void refreshCounters(){
        pagerAdapter.refreshCounters();
    }

    public void refreshDeckId(){
        // pagerAdapter exists only after showCard, so calls made before the card loads are
        // ignored.
        if(pagerAdapter != null)
            pagerAdapter.refreshDeckId();
    }


    /*******************OVERRIDES************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);

        // initializing the async loader.
        getLoaderManager().initLoader(1, null, this).forceLoad();
        initApp();
        setupToolbar();

        viewPager = (ViewPager) findViewById(R.id.cardDetail_view_pager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_strip);
        pagerTabStrip.setTextColor(Color.WHITE);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        getSupportActionBar().setTitle("Card Detail");
    }

    /*
    * on resume add padding to the layout
    * and attach the banner.
    * */
    @Override
    protected void onResume() {
        View innerLayout = findViewById(R.id.cardDetail_linearLayout);
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.constraintLayout_cardActivity);

        if(innerLayout != null && constraintLayout != null) {
            // Bottom padding equal to the banner height keeps the content clear of the banner; it
            // is applied only when both layouts are found.
            innerLayout.setPadding(0, 0,0,  App.getBannerHeight(getBaseContext()));
            app.attachBanner(constraintLayout);
        }
        super.onResume();
    }
}
