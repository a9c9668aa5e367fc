// Stand-in for the Autocomplete library (not served by the registry): only the members this app calls.
package com.otaliastudios.autocomplete;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewPresenter<T> {

    private final Context context;
    Autocomplete<T> autocomplete;

    public RecyclerViewPresenter(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract RecyclerView.Adapter instantiateAdapter();

    protected abstract void onQuery(CharSequence query);

    protected void dispatchClick(T item) {
        autocomplete.onItemClicked(item);
    }

    RecyclerView buildView() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(instantiateAdapter());
        return recyclerView;
    }
}
