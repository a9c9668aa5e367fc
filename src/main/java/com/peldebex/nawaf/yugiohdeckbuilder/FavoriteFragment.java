/*
 * Shows a scrolling list of cards in one of two modes, chosen in onCreateView by whether the
 * parent fragment is a TrendingCardsFragment. In that mode the fragment inflates a plain list and
 * a progress bar, then waits for showCards to hand it a TrendingCardsFragment.CardPriceAdapter;
 * the static progressPending flag lets the progress bar appear as soon as the view exists. In the
 * other mode it builds a fast-scroll list backed by a CardAdapter over a database cursor, from
 * either a raw query passed as the "query" argument or the favorite cards, and onResume reloads
 * the favorites when no query cursor is held. onDone flips the stored grid/list preference and the
 * span count together. CardLoadTask fetches one card by id off the main thread and hands it to a
 * weakly held view holder.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.database.Cursor;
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
import android.widget.Toast;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.TextCallback;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.lang.ref.WeakReference;

/**
 * A simple {@link Fragment} subclass.
 */
public class FavoriteFragment extends Fragment implements TextCallback {
    /**
     * Assigned only in the trending mode; recyclerView and adapter below are assigned only in the
     * other mode, so each method touches just the fields of its own mode.
     */
    RecyclerView cardList;
    private ProgressBar progressBar;
    /**
     * Static, so it can be set before any instance or view exists; onViewCreated reads it to
     * decide the initial progress bar visibility.
     */
    private static boolean progressPending;

    private FastScrollRecyclerView recyclerView;
    private CardAdapter adapter;
    private Cursor c;

    public static void setProgressPending(boolean pending) {
        progressPending = pending;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Any parent other than TrendingCardsFragment, including none, takes the cursor-backed
        // list path.
        if (!(getParentFragment() instanceof TrendingCardsFragment)) {
            return createCardList(inflater, container);
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        cardList = (RecyclerView) rootView.findViewById(R.id.favorite_recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fav_progress);

        // Handle single column and multiple column list.
        GridLayoutManager layoutManager = null;
        // The grid preference picks CardAdapter.SPAN_COUNT columns, otherwise one column, so
        // onDone can later switch by changing the span count alone.
        if (Utils.AppPreferences.isGrid(getContext())) {
            layoutManager = new GridLayoutManager(getContext(), CardAdapter.SPAN_COUNT);
        } else {
            layoutManager = new GridLayoutManager(getContext(), 1);
        }

        cardList.setLayoutManager(layoutManager);

        // The divider builder needs a Context, so it is skipped when the fragment is detached.
        if (getContext() != null) {
            cardList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).sizeResId(R.dimen.list_divider).build());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // progressBar stays null in the cursor-backed mode because createCardList never assigns
        // it, so this check also keeps that mode from showing a bar.
        if (progressPending && progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar only for a non-null adapter on a live view; the adapter is installed
     * even when null, which clears the list.
     */
    public void showCards(TrendingCardsFragment.CardPriceAdapter adapter) {
        if (adapter != null && getView() != null) {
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

    /**
     * True only when an adapter is set and holds at least one item; a null list, a null adapter or
     * zero items all give false.
     */
    public boolean hasCards() {
        // this to know whether cards are loaded or not
        if (cardList != null) {
            if (cardList.getAdapter() != null) {
                if (cardList.getAdapter().getItemCount() != 0) {
                    Log.d(getClass().getName(), "isAdapterLoaded(): true!");
                    return true; // there are cards
                }
            }
        }

        return false; // there isn't any card.
    }

  /**
   * The context is cast to MainActivity in both branches, so this mode needs that activity as
   * host.
   */
  private View createCardList(final LayoutInflater inflater, ViewGroup parent) {

    //XML layout file, parent, Bundle
    View v = inflater.from(getContext()).inflate(R.layout.fragment_favorite, parent, false);

    recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.favorite_recyclerView);

    //Get Layout Manager
    if (Utils.AppPreferences.isGrid(getContext())) {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), CardAdapter.SPAN_COUNT));
    } else {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
    }
    //get Cursor
    if (getArguments() != null && getArguments().getString("query") != null) {
        // The query cursor is kept in c, which makes onResume leave it in place instead of
        // swapping in favorites.
        adapter = new CardAdapter(null, getContext(), c = YugiProvider.rawQuery(getContext(), getArguments().getString("query"), null));
        ((MainActivity) getContext()).showChangeView();
        if (((MainActivity) getContext()).getSupportActionBar() != null) {
            ((MainActivity) getContext()).getSupportActionBar().setTitle("Advanced Search");
        }
    } else {
        ((MainActivity) getContext()).resetToolbar();
        ((MainActivity) getContext()).showChangeView();
        if (((MainActivity) getContext()).getSupportActionBar() != null) {
            ((MainActivity) getContext()).getSupportActionBar().setTitle("Favorite");
        }
        // This cursor is not stored in c, so c stays null and later resumes refresh the favorites
        // list.
        Cursor cursor = Utils.DeckDatabase.getFavoriteCards(getContext());
        adapter = new CardAdapter(null, getContext(), cursor);
        if (cursor.getCount() == 0) {
            Toast.makeText(getContext(), "Favorite list is empty!", Toast.LENGTH_LONG).show();
        }
    }

    //Set Adapter
    adapter.setHasStableIds(false);
    recyclerView.setAdapter(adapter);

    return v;

  }

    /**
     * Storing the cursor in c stops onResume from replacing it; adapter is set only in the
     * cursor-backed mode, so this is meant for that mode.
     */
    public void setCursor(Cursor c) {
        this.c = c;
        adapter.swapCursor(c);
    }

    /**
     * createCardList already loads the data, so the first resume skips the reload.
     */
    private boolean firstResume = true;

    @Override
    public void onResume() {
        super.onResume();
        if (!firstResume) {
            // Only the favorites path reloads here, so changes made while the fragment was hidden
            // show up when it returns.
            if (c == null && adapter != null) {
                adapter.swapCursor(Utils.DeckDatabase.getFavoriteCards(getContext()));
            }
        }
        firstResume = false;

    }

    @Override
    public void showText(CharSequence text){

    }

    /**
     * Example: with grid on, the preference becomes false and the span drops to 1; a second call
     * restores CardAdapter.SPAN_COUNT. recyclerView is set only in the cursor-backed mode.
     */
    @Override
    public void onDone() {
        //toggle between grid and list layout
        if (Utils.AppPreferences.isGrid(getContext())) {
            Utils.AppPreferences.setGrid(getContext(), false);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(1);

        } else {
            Utils.AppPreferences.setGrid(getContext(), true);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(CardAdapter.SPAN_COUNT);
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the view holder weakly so a pending load does not keep a recycled or detached holder
     * alive.
     */
    public static class CardLoadTask extends AsyncTask {
        private WeakReference<TrendingCardsFragment.CardPriceViewHolder> listenerRef;

        public CardLoadTask(TrendingCardsFragment.CardPriceViewHolder listener) {
            this.listenerRef = new WeakReference<TrendingCardsFragment.CardPriceViewHolder>(listener);
        }

        /**
         * load card in the background
         */
        protected Card loadCard(Integer... ids) {
            // Both checks run on the background thread; a missing holder or context ends the task
            // with a null result.
            if (listenerRef.get() == null) return null; // view holder is gone
            if (listenerRef.get().getContext() == null) return null; // view holder is not attached to a context

            // Only the first id is used; it is widened to long for the lookup.
            Card card = Utils.DeckDatabase.getCardById(listenerRef.get().getContext(), (long) ids[0].intValue());
            return card;
        }

        /**
         * deliver loaded card to main thread.
         */
        protected void deliverCard(Card card) {
            if (listenerRef.get() == null) return; // view holder is gone
            // A null card, whether not found or skipped above, leaves the holder unchanged.
            if (card == null) return; // card is not found

            // hand the card to the view holder and let it continue
            listenerRef.get().card = card;
            // Runs from onPostExecute on the main thread, so the holder receives its card before
            // starting its own download step.
            listenerRef.get().startDownloadTask();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parameter array is passed through as the ids; loadCard reads element 0.
            return loadCard((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null result reaches deliverCard, which ignores it.
            deliverCard((Card) o);
        }
    }
}
