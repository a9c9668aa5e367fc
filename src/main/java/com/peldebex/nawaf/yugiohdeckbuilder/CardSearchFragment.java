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

public class CardSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextCallback,
                                                            DeckListener {

    private FastScrollRecyclerView cardList;
    private CardAdapter cardAdapter;

    public static class CardCursorLoader extends AsyncTaskLoader<Cursor> {
        public CardCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor d() {
            return queryCards();
        }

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
            Cursor cursor = YugiProvider.rawQuery2(h(), query, null);
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (k() == null)
            return null;

        CardCursorLoader loader = new CardCursorLoader(k());
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        u().a(1, null, this).n();
        View rootView = inflater.inflate(R.layout.fragment_card_search, container, false);
        if (k() == null)
            return rootView;
        ((MainActivity) k()).o();
        ((MainActivity) k()).p();
        ((MainActivity) k()).q();
        if (((MainActivity) k()).i() != null)
            ((MainActivity) k()).i().a("Card List");
        // init card adapter
        cardAdapter = new CardAdapter(this, k(), null);
        cardAdapter.c(false);

        // init the recycler list
        cardList = (FastScrollRecyclerView) rootView.findViewById(R.id.card_recycler_list);
        cardList.setAdapter(cardAdapter);

        GridLayoutManager manager = (Utils.AppPreferences.isGrid(k())) ? new GridLayoutManager(k(), CardAdapter.spanCount) : new GridLayoutManager(k(), 1);
        cardList.setLayoutManager(manager);
        cardList.a(new com.h.a.b_2.a_2(k()).b(R.dimen.list_divider).b());
        cardList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cardAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            if (data.isClosed())
                return;
            cardAdapter.swapCursor(data);
            onCardRemoved(data.getCount());
        }
    }

    @Override
    public void showText(CharSequence text) {
        CursorFilter filter = (CursorFilter) cardAdapter.getFilter();
        filter.filter(text);
    }


    @Override
    public void onCardAdded(int count) {

    }

    @Override
    public void onCardRemoved(int count) {

    }

    public void updateCardList2() {
        u().a(1, null, this).n();
        Log.d("CardSearchFragment", "updateCardList()");
    }

    @Override
    public void x() {
        super.x();
    }

    @Override
    public int countCards(int cardId, boolean isExtraDeck) {
        return 0;
    }

    @Override
    public void onDone() {

        if (Utils.AppPreferences.isGrid(k())) {
            Utils.AppPreferences.setGrid(k(), false);
            GridLayoutManager m = (GridLayoutManager) cardList.getLayoutManager();
            m.a(1);
        } else {
            Utils.AppPreferences.setGrid(k(), true);
            GridLayoutManager m = (GridLayoutManager) cardList.getLayoutManager();
            m.a(CardAdapter.spanCount);
        }
    }
}
