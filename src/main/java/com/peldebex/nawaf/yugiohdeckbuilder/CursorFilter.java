/*
 * Runs a search through a CursorFilterSource: the query is made in performFiltering, which Filter
 * runs on a worker thread, and the resulting cursor is installed in publishResults on the UI
 * thread, which then reports the result count to the source's listener.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.database.Cursor;
import android.widget.Filter;

public class CursorFilter extends Filter {
    abstract interface CursorFilterSource {

        Cursor runQueryOnBackgroundThread(CharSequence constraint);
        CharSequence convertToString(Cursor cursor);
        void changeCursor(Cursor cursor);
        Cursor getCursor();
        DeckListener getFilterListener();

    }


    private CursorFilterSource adapter;

    CursorFilter(CursorFilterSource searchAdapter) {
        adapter = searchAdapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return adapter.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = adapter.runQueryOnBackgroundThread(constraint);

        FilterResults results = new FilterResults();
        // A null cursor counts as zero results and is passed on as null.
        if (cursor != null) {
            results.count = cursor.getCount();
        } else {
            results.count = 0;
            cursor = null;
        }
        results.values = cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Update the adapter.
        Cursor oldCursor = adapter.getCursor();
        // Only a new, non-null cursor replaces the current one, and changeCursor closes the one it
        // replaces.
        if (results.values != null && results.values != oldCursor) {
            adapter.changeCursor((Cursor) results.values);
        }

        // The listener, if any, gets the count even when the cursor was not replaced.
        if (adapter != null && adapter.getFilterListener() != null) {
            adapter.getFilterListener().onCardRemoved(results.count);
        }
    }
}
