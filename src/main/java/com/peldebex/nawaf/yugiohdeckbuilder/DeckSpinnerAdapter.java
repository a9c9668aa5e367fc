/*
 * Presents the user's decks in a spinner and handles creating, renaming, clearing and deleting
 * them. The list comes from the deck content provider with "Favorite" removed and a final "New
 * Deck" entry appended; that entry renders as an add button and is never left selected. Choosing
 * or creating a deck stores its id as the current deck in app preferences, looking ids up by name,
 * so names act as unique keys and "New Deck" and "Favorite" are reserved. The nested dialogs write
 * through Utils.DeckDatabase or the content resolver, then refresh the adapter and reset the deck
 * manager's share form when a fragment is given.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.CardDetailActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

import java.util.ArrayList;

public class DeckSpinnerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
    private Context context;
    private ArrayList<String> deckNames = new ArrayList<>();
    /**
     * Lets the anonymous listener in getView pass this adapter to AddDeckDialog, where a plain
     * this would mean the listener itself.
     */
    private DeckSpinnerAdapter self = this;
    /**
     * Null when the one-argument constructor is used; selection then goes through the spinner
     * owned by MainActivity.
     */
    private Spinner spinner;

    /**
     * In add mode, both adapter and fragment may be null, and each is checked before use.
     */
    public static class AddDeckDialog{
        private final Context context;
        private AlertDialog dialog;
        private AlertDialog.Builder builder;
        private EditText nameInput;
        private DeckManagerFragment fragment;
        private DeckSpinnerAdapter adapter;
        private View dialogView;

        public AddDeckDialog(Context context, DeckSpinnerAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
            setupDialog();
        }

        private void setupDialog() {
            dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_deck, null);
            builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            dialog = builder.create();

            TextView cancelTxtView = dialogView.findViewById(R.id.cancel_deck);
            TextView saveTxtView = dialogView.findViewById(R.id.save_deck);
            nameInput = dialogView.findViewById(R.id.editText_deckName);

            cancelTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            saveTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in order: reserved names first, then empty input after trimming,
                    // then a database lookup for a duplicate. A row is inserted only when all of
                    // them pass.
                    if (nameInput.getText().toString().trim().equals("New Deck") || nameInput.getText().toString().trim().equals("Favorite")) {
                        Toast.makeText(context, "Please change deck name, This name reserved.",
                                Toast.LENGTH_LONG).show();
                    } else if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                        Toast.makeText(context, "Please enter deck name.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        ContentValues values = new ContentValues();
                        if (!Utils.DeckDatabase.isDeckNameExists(context, nameInput.getText().toString().trim())) {
                            values.put("name", nameInput.getText().toString().trim());
                            Uri newUri = context.getContentResolver().insert(DatabaseContract.DeckContract.CONTENT_URI, values);
                            Toast.makeText(context, "Deck added successfully!", Toast.LENGTH_SHORT).show();
                            // The new id is parsed from the Uri that the insert returns, and it
                            // becomes the current deck before the spinner is refreshed.
                            int deckId = (int) ContentUris.parseId(newUri);
                            Utils.AppPreferences.setCurrentDeck(context, deckId);
                            dialog.dismiss();

                            // refresh runs before selectLastDeck so that deckNames already holds
                            // the new deck.
                            if (adapter != null) {
                                // If using spinner.
                                adapter.refresh();
                                adapter.selectLastDeck();
                            }

                            if (fragment != null) {
                                fragment.resetShareForm();
                            }
                        } else
                            Toast.makeText(context, "This deck name already exist, Please Choose Another name.",
                                    Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        public void show() {
            dialog.show();
        }

        public void setFragment(DeckManagerFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Does nothing when rename is false. Otherwise it retitles the dialog and replaces the
         * save listener with one that updates the row for deckId. That listener calls fragment and
         * adapter without null checks, so setFragment must be called and an adapter supplied
         * before the button is tapped.
         */
        public void setRenameMode(boolean rename, int deckId) {
            if (!rename) return;
            // If rename mode
            TextView title_popUpDeck = (TextView) dialogView.findViewById(R.id.title_popUpDeck);
            title_popUpDeck.setText("Rename Deck");
            TextView saveTxtView = dialogView.findViewById(R.id.save_deck);
            saveTxtView.setText("RENAME");
            saveTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nameInput.getText().toString().trim().equals("New Deck") || nameInput.getText().toString().trim().equals("Favorite")) {
                        Toast.makeText(context, "Please change deck name, This name reserved.",
                                Toast.LENGTH_LONG).show();
                    } else if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                        Toast.makeText(context, "Please enter deck name.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!Utils.DeckDatabase.isDeckNameExists(context, nameInput.getText().toString().trim())) {
                            ContentValues values = new ContentValues();
                            values.put("name", nameInput.getText().toString().trim());
                            // The selection "id = ?" with deckId as its argument limits the update
                            // to that one deck.
                            context.getContentResolver().update(
                                    DatabaseContract.DeckContract.CONTENT_URI,
                                    values,
                                    "id = ?",
                                    new String[]{"" + deckId}
                            );

                            fragment.setDeckTitle(nameInput.getText().toString().trim());
                            adapter.refresh();
                            dialog.dismiss();
                        } else
                            Toast.makeText(context, "This deck name already exist, Please Choose Another name.",
                                    Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Confirmation dialog that removes every card from one deck while keeping the deck itself.
     */
    public static class ClearDeckDialog {
        private final int deckId;
        private final Context context;
        private AlertDialog dialog;
        private AlertDialog.Builder builder;
        private DeckManagerFragment fragment;

        public ClearDeckDialog(Context context, DeckManagerFragment fragment, int deckId) {
            this.context = context;
            this.deckId = deckId;
            this.fragment = fragment;
            setupDialog();
        }

        private void setupDialog() {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_deck, null);
            builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            dialog = builder.create();

            TextView title_popUpDeck = (TextView) dialogView.findViewById(R.id.title_popUpDeck);
            TextView Warning_popUpDeck = (TextView) dialogView.findViewById(R.id.dialog_detail);
            TextView okTxtView = dialogView.findViewById(R.id.ok_deck);
            TextView cancelTxtView = dialogView.findViewById(R.id.cancel_deck);

            okTxtView.setText("CLEAR");
            title_popUpDeck.setText("Clear Cards");
            Warning_popUpDeck.setText("All cards inside this deck will be deleted!");

            cancelTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            okTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.DeckDatabase.clearDeckCards(context, deckId);

                    if (fragment != null) fragment.resetShareForm();

                    dialog.dismiss();
                }
            });
        }

        public void show() {
            dialog.show();
        }
    }

    /**
     * The constructor casts context to MainActivity and takes the adapter of the deck spinner in
     * the navigation header. As a result, the list refreshed after deletion is the one shown
     * there.
     */
    public static class DeleteDeckDialog {
        private final int deckId;
        private final Context context;
        private AlertDialog dialog;
        private AlertDialog.Builder builder;
        private DeckManagerFragment fragment;
        private DeckSpinnerAdapter adapter;

        public DeleteDeckDialog(Context context, DeckManagerFragment fragment, int deckId) {
            this.context = context;
            this.deckId = deckId;
            this.fragment = fragment;
            this.adapter = (DeckSpinnerAdapter) ((Spinner) ((MainActivity) context).getNavigationView().getHeaderView(0).findViewById(R.id.deck_spinner)).getAdapter();
            setupDialog();
        }

        private void setupDialog() {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_deck, null);
            builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            dialog = builder.create();

            TextView title_popUpDeck = (TextView) dialogView.findViewById(R.id.title_popUpDeck);
            TextView Warning_popUpDeck = (TextView) dialogView.findViewById(R.id.dialog_detail);
            TextView cancelTxtView = dialogView.findViewById(R.id.cancel_deck);

            title_popUpDeck.setText("Delete Deck");
            Warning_popUpDeck.setText("This deck include all cards inside it will be deleted!");
            TextView okTxtView = dialogView.findViewById(R.id.ok_deck);

            cancelTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            okTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.DeckDatabase.deleteDeck(context, deckId);

                    // Refreshing first makes getCount reflect the deletion, and a count of 1 means
                    // only "New Deck" is left. For example, decks A and B plus "New Deck" count 3;
                    // after deleting B the count is 2, so A becomes current.
                    adapter.refresh();

                    if (adapter.getCount() != 1) {
                        adapter.selectPosition(0);
                        String deckName = adapter.queryDeckNames().get(0);
                        // Position 0 is the first remaining real deck. Its id is looked up by name
                        // because the list holds names only.
                        int firstDeckId = Utils.DeckDatabase.getDeckIdByName(context, deckName);
                        // Make the first deck in the list the current one.
                        Utils.AppPreferences.setCurrentDeck(context, firstDeckId);
                    } else {
                        // No decks left, so there is no current deck.
                        Utils.AppPreferences.setCurrentDeck(context, -1);
                    }

                    dialog.dismiss();
                    adapter.refresh();

                    if (fragment != null)
                        fragment.resetShareForm();

                    Toast.makeText(context, R.string.deckDelete_successMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void show() {
            dialog.show();
        }
    }

    /**
     * Without a spinner, selection calls go to MainActivity's deck spinner, so context must be a
     * MainActivity.
     */
    public DeckSpinnerAdapter(Context context) {
        this.context = context;
        deckNames = queryDeckNames();
    }

    public DeckSpinnerAdapter(Context context, Spinner spinner) {
        this.context = context;
        this.spinner = spinner;
        deckNames = queryDeckNames();
    }

    /**
     * Falls back to MainActivity's spinner, which requires the context to be a MainActivity when
     * no spinner was given.
     */
    private void selectPosition(int position) {
        if (spinner != null)
            spinner.setSelection(position);
        else
            ((MainActivity) context).getDeckSpinner().setSelection(position);
    }

    /**
     * When the list holds only "New Deck", position 0 is chosen and no current deck is stored.
     * Otherwise size minus 2 is the last real deck, just before "New Deck": for ["A", "B", "New
     * Deck"] the index is 1, so "B" is selected and its id becomes current. The name is read from
     * a fresh query by the adapter attached to that spinner.
     */
    private void selectLastDeck() {
        // Select 'New Deck' by default from the spinner.
        if (deckNames.size() == 1) {
            selectPosition(0);
            return;
        }

        int index = deckNames.size() - 2;
        DeckSpinnerAdapter adapter;

        if (spinner != null) {
            spinner.setSelection(index);
            adapter = (DeckSpinnerAdapter) spinner.getAdapter();
        } else {
            ((MainActivity) context).getDeckSpinner().setSelection(index);
            adapter = ((MainActivity) context).getDeckSpinnerAdapter();
        }

        String deckName = adapter.queryDeckNames().get(index);
        Utils.AppPreferences.setCurrentDeck(context, Utils.DeckDatabase.getDeckIdByName(context, deckName));
    }

    /**
     * Reloads the names and redraws. loadDeckNames and refreshView split these two steps for
     * callers that need them apart.
     */
    public void refresh() {
        deckNames = queryDeckNames();
        notifyDataSetChanged();
    }

    public void loadDeckNames() {
        deckNames = queryDeckNames();
    }

    public void refreshView() {
        notifyDataSetChanged();
    }

    /**
     * Find index of the current deck in spinner list.
     * @return Return the index if it found, otherwise return 0.
     */
    public int findCurrentDeckIndex() {
        // -1 means no current deck and maps to position 0.
        int currDeckId = Utils.AppPreferences.getCurrentDeck(context);
        if (currDeckId == -1) return 0;

        // Matching is by name, so a current deck whose name is not in the list, such as
        // "Favorite", which queryDeckNames drops, also falls back to 0.
        String currDeckName = Utils.DeckDatabase.getDeckName(context, currDeckId);
        for (int i = 0; i < deckNames.size(); i++) {
            if (deckNames.get(i).equals(currDeckName))
                return i;
        }

        return 0;
    }

    /**
     * Query deck names from database.
     *
     * @return ArrayList of deck names
     */
    public ArrayList<String> queryDeckNames() {
        // No sort order is passed, so the list follows the provider's default order.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.DeckContract.CONTENT_URI,
                new String[]{"name"}, null, null, null);
        ArrayList<String> result = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // "New Deck" is always appended last. The list is therefore never empty, and its
                // last index is always the add entry.
                if (!cursor.getString(cursor.getColumnIndex("name")).equals("Favorite"))
                    result.add(cursor.getString(cursor.getColumnIndex("name")));
            }

            cursor.close();
        }

        result.add("New Deck");
        return result;
    }

    @Override
    public int getCount() {
        return deckNames.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Override getView method to check for new deck.
     *
     * @param i             position
     * @param view          current convert view
     * @param viewGroup     parent view group
     * @return Appropriate view
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // "New Deck" always gets a freshly inflated add view, never a recycled one. Its click
        // listener opens AddDeckDialog for this adapter.
        if (deckNames.get(i).equals("New Deck")) {
            View addDeckView = LayoutInflater.from(context)
                    .inflate(R.layout.spinner_adddeck_item, null);

            addDeckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddDeckDialog d = new AddDeckDialog(context, self);
                    d.show();
                }
            });

            return addDeckView;
        } else {
            // A recycled view carrying the add item's id is not reused for a deck row; a
            // spinner_item layout is inflated in its place.
            if (view == null || view.getId() == R.id.spinner_addDeck_item) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.spinner_item, null);
            }

            TextView deckName = view.findViewById(R.id.deck_name);
            deckName.setText(deckNames.get(i));
        }

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Landing on "New Deck" jumps back to position 0, so that entry never stays selected; new
        // decks are created through the add view's click listener instead.
        if (deckNames.get(i).equals("New Deck")) {
            if (spinner != null) {
                spinner.setSelection(0);
                return;
            }
            selectPosition(0);
            return;
        }

        if (context == null) return;
        // The id is looked up by name, which relies on deck names being unique.
        int deckId = Utils.DeckDatabase.getDeckIdByName(context, deckNames.get(i));

        Utils.AppPreferences.setCurrentDeck(context, deckId);

        // Only two hosts are handled. In MainActivity, the share form of a visible
        // DeckManagerFragment is reset and hidden. Any other context is cast to
        // CardDetailActivity, which reloads its counters and deck id for the new deck.
        if (context instanceof MainActivity) {
            Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            if (fragment instanceof DeckManagerFragment) {
                ((DeckManagerFragment) fragment).resetShareForm();
                ((DeckManagerFragment) fragment).hideShareForm();
            }
        } else {
            ((CardDetailActivity) context).refreshCounters();
            ((CardDetailActivity) context).refreshDeckId();
        }
    }

    /**
     * Nothing selected. No implementation needed.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
