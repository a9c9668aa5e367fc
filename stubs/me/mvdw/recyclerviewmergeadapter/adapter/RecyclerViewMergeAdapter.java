// Stand-in for RecyclerViewMergeAdapter (not served by the registry): only the members this app calls.
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // each piece is a header View or a sub-adapter, in order
    private final List<Object> pieces = new ArrayList<>();
    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();
    // a view type is an index in these lists: the piece that owns it and the piece's own type
    private final List<Object> typeOwners = new ArrayList<>();
    private final List<Integer> typeLocals = new ArrayList<>();
    private int localPosition;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public void addViews(View... views) {
        pieces.addAll(Arrays.asList(views));
    }

    public void addAdapter(RecyclerView.Adapter adapter) {
        pieces.add(adapter);
        adapters.add(adapter);
        adapter.registerAdapterDataObserver(observer);
    }

    public void clearAdapters() {
        for (RecyclerView.Adapter adapter : adapters) {
            adapter.unregisterAdapterDataObserver(observer);
        }
        pieces.clear();
        adapters.clear();
    }

    public int getSubAdapterCount() {
        return adapters.size();
    }

    public RecyclerView.Adapter getSubAdapter(int index) {
        return adapters.get(index);
    }

    private static int countOf(Object piece) {
        return piece instanceof View ? 1 : ((RecyclerView.Adapter) piece).getItemCount();
    }

    // the piece at this position; sets localPosition to the position inside it
    private Object pieceAt(int position) {
        for (Object piece : pieces) {
            if (position < countOf(piece)) {
                localPosition = position;
                return piece;
            }
            position -= countOf(piece);
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += countOf(piece);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Object piece = pieceAt(position);
        int local = piece instanceof View ? 0 : ((RecyclerView.Adapter) piece).getItemViewType(localPosition);
        for (int type = 0; type < typeOwners.size(); type++) {
            if (typeOwners.get(type) == piece && typeLocals.get(type) == local) {
                return type;
            }
        }
        typeOwners.add(piece);
        typeLocals.add(local);
        return typeOwners.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Object owner = typeOwners.get(viewType);
        if (owner instanceof View) {
            View view = (View) owner;
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return ((RecyclerView.Adapter) owner).onCreateViewHolder(parent, typeLocals.get(viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object piece = pieceAt(position);
        if (!(piece instanceof View)) {
            ((RecyclerView.Adapter) piece).onBindViewHolder(holder, localPosition);
        }
    }
}
