/*
 * Shows every card in the database as a fast-scroll list or grid. A background cursor fills it,
 * and text sent by the hosting MainActivity filters it. onCreateView starts loader 1, whose
 * CardCursorLoader selects the summary columns of the card table sorted by name. onLoadFinished
 * hands that cursor to CardAdapter, and showText runs the adapter's filter over it. onDone flips
 * the grid preference and changes the span count in place. The host must be MainActivity, since
 * its toolbar methods are called through a cast.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.TextCallback;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class CardSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextCallback,
                                                            DeckListener {

    private FastScrollRecyclerView cardList;
    private CardAdapter cardAdapter;

    public static class CardCursorLoader extends AsyncTaskLoader<Cursor> {
        public CardCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            return queryCards();
        }

        /**
         * Each summary column gets a trailing comma, and the last comma is then deleted; columns
         * id and name give "SELECT id,name FROM card ORDER by name".
         */
        public Cursor queryCards() {
            // Just get the summary fields
            String[] summary = DatabaseContract.CardContract.getSummaryProjection();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < summary.length; i++) {
                builder.append(summary[i]);
                builder.append(",");
            }
            builder.deleteCharAt(builder.lastIndexOf(","));

            String query = "SELECT " + builder.toString() + " FROM card ORDER by name";
            Cursor cursor = YugiProvider.rawQuery(getContext(), query, null);
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader is created while the fragment has no context.
        if (getContext() == null)
            return null;

        CardCursorLoader loader = new CardCursorLoader(getContext());
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader does not override onStartLoading, so forceLoad is what starts the query; if
        // loader 1 already exists, initLoader reuses it.
        getLoaderManager().initLoader(1, null, this).forceLoad();
        View rootView = inflater.inflate(R.layout.fragment_card_search, container, false);
        if (getContext() == null)
            return rootView;
        ((MainActivity) getContext()).resetToolbar();
        ((MainActivity) getContext()).showSearch();
        ((MainActivity) getContext()).showChangeView();
        if (((MainActivity) getContext()).getSupportActionBar() != null)
            ((MainActivity) getContext()).getSupportActionBar().setTitle("Card List");
        // init card adapter
        cardAdapter = new CardAdapter(this, getContext(), null);
        cardAdapter.setHasStableIds(false);

        // init the recycler list
        cardList = (FastScrollRecyclerView) rootView.findViewById(R.id.card_recycler_list);
        cardList.setAdapter(cardAdapter);

        // Both layouts use GridLayoutManager, with a span of 1 acting as a plain list, so onDone
        // can switch by changing only the span count.
        GridLayoutManager manager = (Utils.AppPreferences.isGrid(getContext())) ? new GridLayoutManager(getContext(), CardAdapter.SPAN_COUNT) : new GridLayoutManager(getContext(), 1);
        cardList.setLayoutManager(manager);
        cardList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).sizeResId(R.dimen.list_divider).build());
        cardList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the loader's cursor from the adapter when the loader is reset.
        cardAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // A closed cursor cannot be read, so it is not handed to the adapter.
            if (data.isClosed())
                return;
            cardAdapter.swapCursor(data);
            // Passes the row count to onCardRemoved, whose body here is empty.
            onCardRemoved(data.getCount());
        }
    }

    @Override
    public void showText(CharSequence text) {
        // The cast needs CardAdapter.getFilter to return a CursorFilter, which filters the cursor
        // already swapped in.
        CursorFilter filter = (CursorFilter) cardAdapter.getFilter();
        filter.filter(text);
    }


    @Override
    public void onCardAdded(int count) {

    }

    @Override
    public void onCardRemoved(int count) {

    }

    public void updateCardList() {
        // Reruns the query through the same loader id; the new cursor arrives through
        // onLoadFinished.
        getLoaderManager().initLoader(1, null, this).forceLoad();
        Log.d("CardSearchFragment", "updateCardList()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int countCards(int cardId, boolean inSideDeck) {
        return 0;
    }

    @Override
    public void onDone() {

        // Toggles the stored preference and applies the matching span count to the current
        // manager, without rebuilding the adapter.
        if (Utils.AppPreferences.isGrid(getContext())) {
            Utils.AppPreferences.setGrid(getContext(), false);
            GridLayoutManager m = (GridLayoutManager) cardList.getLayoutManager();
            m.setSpanCount(1);
        } else {
            Utils.AppPreferences.setGrid(getContext(), true);
            GridLayoutManager m = (GridLayoutManager) cardList.getLayoutManager();
            m.setSpanCount(CardAdapter.SPAN_COUNT);
        }
    }
}
