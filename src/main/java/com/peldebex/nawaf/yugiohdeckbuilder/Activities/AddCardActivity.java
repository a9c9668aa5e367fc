/*
 * Sets up an English-locale screen with an up arrow, a one-column card list first filled by
 * CardSearchFragment's card query, and the advanced search form in filter mode in the fragment
 * container. filterCards then swaps the adapter's cursor for the rows of a raw query run through
 * YugiProvider, so the list and the form share nothing but that adapter.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.peldebex.nawaf.yugiohdeckbuilder.AdvanceSearchFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.CardAdapter;
import com.peldebex.nawaf.yugiohdeckbuilder.CardSearchFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.R;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

/**
 * The card list with the advanced search form in filter mode, started from the deck manager:
 * a card opens its detail, where it is added to the current deck.
 */
public class AddCardActivity extends AppCompatActivity {
    private CardAdapter cardAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context that
        // LocaleContextWrapper builds for "en"; attachBaseContext runs before onCreate, so the
        // layout is inflated with it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Cards");

        // The listener is null and no mode setter is called, so rows show no copy count and a
        // click opens the card's detail screen.
        cardAdapter = new CardAdapter(null, this, new CardSearchFragment.CardCursorLoader(this).queryCards());
        RecyclerView cardList = (RecyclerView) findViewById(R.id.card_recycler_list);
        cardList.setLayoutManager(new GridLayoutManager(this, 1));
        cardList.setAdapter(cardAdapter);

        // Only on a fresh start: after a rotation the fragment manager restores the form itself,
        // and replacing it again would lose what was entered.
        if (savedInstanceState == null) {
            AdvanceSearchFragment form = new AdvanceSearchFragment();
            Bundle args = new Bundle();
            args.putBoolean("isFilter", true);
            form.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, form).commit();
        }
    }

    // shows the cards the form's query selects
    public void filterCards(String query) {
        // The query runs with no selection arguments, so any values must already be in the string.
        cardAdapter.changeCursor(YugiProvider.rawQuery(this, query, null));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
