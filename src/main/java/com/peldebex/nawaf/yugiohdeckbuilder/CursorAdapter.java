/*
 * Feeds a RecyclerView from a database Cursor and makes it searchable through CursorFilter. A
 * dataValid flag gates every read of the cursor: counts, ids and binds only touch it while it is
 * valid, and two observers registered on the cursor flip that flag and refresh the list when its
 * data changes or is invalidated. swapCursor and changeCursor move those observers from the old
 * cursor to the new one, and a filter query provider set in init turns a search string into a new
 * cursor over the card table. Subclasses supply bindView, which receives the cursor already moved
 * to the row.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.CursorFilterSource {
    /**
     * a listener for filter results
     */
    private DeckListener listener;
    private Context context;
    /**
     * True only while cursor holds usable rows; set by init, swapCursor and the data-set observer.
     */
    private boolean dataValid;
    /**
     * Index of the _id column in the current cursor, or -1 when there is none.
     */
    private int rowIdColumn;
    private DataSetObserver dataSetObserver;
    private ChangeObserver changeObserver;
    private Cursor cursor;
    private FilterQueryProvider filterQueryProvider;
    private CursorFilter cursorFilter;


    /**
     * init runs before context is assigned, which works because the filter provider reads the
     * context field only when a query is actually run.
     */
    public CursorAdapter(Context context, Cursor cursor) {
        init(cursor);
        this.context = context;
    }

    public CursorAdapter(DeckListener listener, Context context, Cursor cursor) {
        init(cursor);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (dataValid) {
            return cursor != null ? cursor.getCount() : 0;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor to the row to read its _id; a position it cannot reach, or an
        // invalid or absent cursor, yields id 0.
        if (dataValid && cursor != null) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(rowIdColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * Runs on the filter's worker thread; without a provider the current cursor is returned
     * unchanged, which CursorFilter then leaves in place because it equals the shown one.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }

        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            bindView(holder, cursor);
        }
    }

    abstract public void bindView(VH viewHolder, Cursor cursor);

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        this.filterQueryProvider = filterQueryProvider;
    }

    /**
     * Returns null when the same cursor is passed again; otherwise returns the previous cursor
     * still open, leaving the caller to decide whether to close it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            // The count is taken before the swap because getItemCount reads the old cursor; with a
            // null new cursor those rows are reported as removed, e.g. 12 old rows gives
            // notifyItemRangeRemoved(0, 12).
            int oldCount = getItemCount();
            if (oldCursor != null) {
                if (changeObserver != null) {
                    oldCursor.unregisterContentObserver(changeObserver);
                }

                if (dataSetObserver != null) {
                    oldCursor.unregisterDataSetObserver(dataSetObserver);
                }
            }

            this.cursor = newCursor;
            if (newCursor != null) {
                if (changeObserver != null) {
                    newCursor.registerContentObserver(changeObserver);
                }

                if (dataSetObserver != null) {
                    newCursor.registerDataSetObserver(dataSetObserver);
                }

                // Throws if the new cursor has no _id column.
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                notifyDataSetChanged();
            } else {
                rowIdColumn = -1;
                dataValid = false;
                notifyItemRangeRemoved(0, oldCount);
            }

            return oldCursor;
        }
    }

    /**
     * Unlike swapCursor, closes the previous cursor, so nothing else may still be reading it.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    void init(Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        if (this.cursor != null) {
            dataValid = cursorPresent;
        }

        rowIdColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;

        changeObserver = new ChangeObserver();
        dataSetObserver = new NotifyingDataSetObserver();
        if (cursorPresent) {
            if (changeObserver != null) {
                cursor.registerContentObserver(changeObserver);
            }

            if (dataSetObserver != null) {
                cursor.registerDataSetObserver(dataSetObserver);
            }
        }

        // An empty constraint returns the full card table; otherwise the name must contain the
        // trimmed, lower-cased text, e.g. " Blue " becomes the argument %blue%.
        setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint.length() == 0) {

                    return context.getContentResolver()
                            .query(DatabaseContract.CardContract.CONTENT_URI, DatabaseContract.CardContract.getFullProjection(),
                                    null, null, null);
                } else {

                    return context.getContentResolver()
                            .query(DatabaseContract.CardContract.CONTENT_URI, DatabaseContract.CardContract.getFullProjection(),
                                    "name LIKE  ? ",
                                    new String[]{"%" + constraint.toString().toLowerCase().trim() + "%"}, null);
                }
            }
        });
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public Filter getFilter() {
        if (cursorFilter == null) {
            cursorFilter = new CursorFilter(this);
        }
        return cursorFilter;
    }

    @Override
    public DeckListener getFilterListener() {
        return listener;
    }

    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // new Handler() binds to the Looper of the thread constructing the adapter, and
            // onChange is delivered there.
            super(new Handler());
        }

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        public void onChanged() {
            CursorAdapter.this.dataValid = true;
            CursorAdapter.this.notifyDataSetChanged();
        }

        public void onInvalidated() {
            // The count is read before dataValid is cleared, since getItemCount returns 0 once
            // data is invalid.
            int count = CursorAdapter.this.getItemCount();
            CursorAdapter.this.dataValid = false;
            CursorAdapter.this.notifyItemRangeRemoved(0, count);
        }
    }

    /**
     * Hook for subclasses, called from the content observer; the base does nothing.
     */
    protected void onContentChanged() {

    }


    protected Context getContext() {
        return context;
    }
}
