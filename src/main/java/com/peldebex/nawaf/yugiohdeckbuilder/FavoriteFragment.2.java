package com.peldebex.nawaf.yugiohdeckbuilder;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.TextCallback;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

public class FavoriteFragment extends android.support.v4.app.i implements TextCallback {

    private FastScrollRecyclerView recyclerView;
    private CardAdapter adapter;
    private Cursor c;

  @Override
  public View a(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

    //XML layout file, parent, Bundle
    View v = inflater.from(k()).inflate(R.layout.fragment_favorite, parent, false);

    recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.favorite_recyclerView);

    //Get Layout Manager
    if (Utils.AppPreferences.isGrid(k())) {
        recyclerView.setLayoutManager(new GridLayoutManager(k(), CardAdapter.GRID_SPAN));
    } else {
        recyclerView.setLayoutManager(new GridLayoutManager(k(), 1));
    }
    //get Cursor
    if (i() != null && i().getString("query") != null) {
        adapter = new CardAdapter(null, k(), YugiProvider.rawQuery2(k(), i().getString("query"), null));
        ((MainActivity) k()).q();
        if (((MainActivity) k()).i() != null) {
            ((MainActivity) k()).i().a("Advanced Search");
        }
    } else {
        ((MainActivity) k()).o();
        ((MainActivity) k()).q();
        if (((MainActivity) k()).i() != null) {
            ((MainActivity) k()).i().a("Favorite");
        }
        Cursor cursor = Utils.DeckDatabase.getFavoriteCards(k());
        adapter = new CardAdapter(null, k(), cursor);
        if (cursor.getCount() == 0) {
            Toast.makeText(k(), "Favorite list is empty!", Toast.LENGTH_LONG).show();
        }
    }

    //Set Adapter
    adapter.c(false);
    recyclerView.setAdapter(adapter);

    return v;

  }

    public void setCursor(Cursor c) {
        this.c = c;
        ((CursorAdapter) adapter).swapCursor(c);
    }

    private boolean firstResume = true;

    @Override
    public void d() {
        super.d();
        if (!firstResume) {
            if (c == null) {
                ((CursorAdapter) adapter).swapCursor(Utils.DeckDatabase.getFavoriteCards(k()));
            }
        }
        firstResume = false;

    }

    @Override
    public void showText(CharSequence text){

    }

    @Override
    public void onDone() {
        //toggle between grid and list layout
        if (Utils.AppPreferences.isGrid(k())) {
            Utils.AppPreferences.setGrid(k(), false);
            ((GridLayoutManager) recyclerView.getLayoutManager()).a(1);

        } else {
            Utils.AppPreferences.setGrid(k(), true);
            ((GridLayoutManager) recyclerView.getLayoutManager()).a(CardAdapter.GRID_SPAN);
        }
    }
}
