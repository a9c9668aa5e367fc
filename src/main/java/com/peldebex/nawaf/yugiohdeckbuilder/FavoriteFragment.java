package com.peldebex.nawaf.yugiohdeckbuilder;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;

import java.lang.ref.WeakReference;

/**
 * A simple {@link Fragment} subclass.
 */
public class FavoriteFragment extends Fragment {
    RecyclerView cardList;
    private ProgressBar progressBar;
    private static boolean progressPending;

    public static void setProgressPending(boolean pending) {
        progressPending = pending;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        cardList = (RecyclerView) rootView.findViewById(R.id.favorite_recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fav_progress);

        // Handle single column and multiple column list.
        GridLayoutManager layoutManager = null;
        if (Utils.AppPreferences.isGrid(k())) {
            layoutManager = new GridLayoutManager(k(), CardAdapter.spanCount);
        } else {
            layoutManager = new GridLayoutManager(k(), 1);
        }

        cardList.setLayoutManager(layoutManager);

        if (k() != null) {
            cardList.a(new com.h.a.b_2.a_2(k()).b(R.dimen.list_divider).b());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (progressPending)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void showCards(TrendingCardsFragment.CardPriceAdapter adapter) {
        if (adapter != null && v() != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (cardList != null) {
            cardList.setAdapter(adapter);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public boolean hasCards() {
        // this to know whether cards are loaded or not
        if (cardList != null) {
            if (cardList.getAdapter() != null) {
                if (cardList.getAdapter().a() != 0) {
                    Log.d(getClass().getName(), "isAdapterLoaded(): true!");
                    return true; // there are cards
                }
            }
        }

        return false; // there isn't any card.
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static class CardLoadTask extends AsyncTask {
        private WeakReference<TrendingCardsFragment.CardPriceViewHolder> listenerRef;

        public CardLoadTask(TrendingCardsFragment.CardPriceViewHolder listener) {
            this.listenerRef = new WeakReference<TrendingCardsFragment.CardPriceViewHolder>(listener);
        }

        /**
         * load card in the background
         */
        protected Card loadCard(Integer... ids) {
            if (listenerRef.get() == null) return null; // view holder is gone
            if (listenerRef.get().getContext() == null) return null; // view holder is not attached to a context

            Card card = Utils.DeckDatabase.getCardById(listenerRef.get().getContext(), (long) ids[0].intValue());
            return card;
        }

        /**
         * deliver loaded card to main thread.
         */
        protected void deliverCard(Card card) {
            if (listenerRef.get() == null) return; // view holder is gone
            if (card == null) return; // card is not found

            // hand the card to the view holder and let it continue
            listenerRef.get().card = card;
            listenerRef.get().startPriceTask();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCard((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverCard((Card) o);
        }
    }
}
