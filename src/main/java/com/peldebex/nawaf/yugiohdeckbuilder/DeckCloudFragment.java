/*
 * Shows pages of decks from the deck server in one of three list modes: 1 for all decks, 2 for the
 * user's shared decks, 3 for decks the user rated. setSharedMode or setRatedMode must run before
 * the view is created, because initViews reads the mode when it builds the adapter. loadDecks
 * requests the current page with a sort order, the user id and an optional single tag. parseDecks
 * appends the rows and advances page, setting page to -99 after a short page so later loads stop.
 * An endless scroll listener calls loadDecks near the end of the list, and the filter panel
 * reloads from page 1 with the chosen tag and sort.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.otaliastudios.autocomplete.Autocomplete;
import com.otaliastudios.autocomplete.AutocompleteCallback;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.AdvanceSearchFragment.StringSpinnerAdapter;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeckCloudFragment extends Fragment {
    private RecyclerView recyclerView;
    private DeckAdapter adapter;
    /**
     * The next page to request, starting at 1. -99 means the last page has been received.
     */
    private int page=1;
    /**
     * Stays -1 when no user is logged in, and is sent unchanged in every request.
     */
    private long userId=-1;
    private EditText tagEditText;
    private TagGroup tagGroup;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button filterButton;
    private View filterContainer;
    private Spinner sortSpinner;
    /**
     * 1 is the general list, 2 the shared list and 3 the rated list. It is saved and restored
     * across fragment recreation.
     */
    private int listMode=1;
    private ImageView closeFilterButton;
    /**
     * Raises onLoadMore when the last visible item comes within visibleThreshold of the end, at
     * most once per increase in item count.
     */
    abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        /**
         * Starts true, so nothing is requested until the first page has grown the item count above
         * previousTotal.
         */
        private boolean loading = true;
        private int startingPageIndex = 0;
        RecyclerView.LayoutManager layoutManager;
        public EndlessScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        /**
         * Returns the largest entry in the array, or 0 for an empty array.
         */
        public int findMaxPosition(int[] into) {
            int pos = 0;
            for (int i = 0; i < into.length; i++) {
                // First check, always replace
                if(i==0){
                    pos=into[i];
                }
                // Find bigger item
                else if (into[i] > pos) {
                    pos = into[i];
                }
            }
            return pos;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int lastVisibleItemPosition = 0;
            int totalItemCount = layoutManager.getItemCount();
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager)
                        .findLastVisibleItemPositions((int[]) null);
                // get maximum element within the list
                lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions);
            } else if (layoutManager instanceof GridLayoutManager) {
                lastVisibleItemPosition = ((GridLayoutManager) layoutManager)
                        .findLastVisibleItemPosition();
            } else if (layoutManager instanceof LinearLayoutManager) {
                lastVisibleItemPosition = ((LinearLayoutManager) layoutManager)
                        .findLastVisibleItemPosition();
            }

            // A shrinking count, for example after a filter clears the list, resets the counters.
            // An empty list re-arms loading so the next growth is treated as a finished load.
            if (totalItemCount < previousTotal) {
                this.currentPage = this.startingPageIndex;
                this.previousTotal = totalItemCount;
                if (totalItemCount == 0) {
                    this.loading = true;
                }
            }
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
            }
            // Example: with 20 items and last visible position 15, 15 + 5 = 20 is not greater than
            // 20, so nothing loads. At position 16, 21 > 20 triggers a load.
            if (!loading
                    && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
                currentPage++;
                onLoadMore(currentPage, totalItemCount, view);
                // Stays true until the item count grows again, which keeps one scroll burst from
                // firing several requests.
                loading = true;
            }
        }

        public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
    }

    /**
     * Passes the detail screen's results to the adapter. It does nothing before the view, and so
     * the adapter, exists.
     */
    public void updateLastClickedDeck(boolean isFlagged, boolean isRated, int score) {
        if (adapter != null) {
            adapter.updateLastClickedDeck(isFlagged,isRated,score);
        }
    }

    private void setupListeners() {
        closeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterContainer.setVisibility(View.GONE);
            }
        });
        AutocompleteCallback<String> listener = new AutocompleteCallback<String>() {
            @Override
            public void onPopupVisibilityChanged(boolean hasFocus) {
            }

            // Clears the typed text and rejects values longer than 25 characters. Otherwise it
            // replaces all tags with this one, so at most one tag is ever set. Returning true
            // marks the click as handled.
            @Override
            public boolean onPopupItemClicked(Editable editable, String value) {
                editable.clear();
                if (value.length() > 25) {
                    Toast.makeText(getContext(), R.string.tag_cannotHave_moreThan_25Digits, Toast.LENGTH_SHORT).show();
                } else {
                    tagGroup.setTags(value.trim());
                }
                return true;
            }
        };

        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                // Calling setTags with no arguments removes every tag, so tapping a tag clears the
                // filter.
                tagGroup.setTags();
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting page and clearing the list first makes parseDecks fill an empty list
                // starting from page 1.
                page=1;
                adapter.getDecks().clear();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.VISIBLE);
                loadDecks();
                toggleFilter();
            }
        });
        // Suggestions come from DeckManagerFragment.ArchetypeSuggester. The popup uses the primary
        // colour as background and an elevation of 6.
        Autocomplete.<String>on(tagEditText)
                .with(new Autocomplete.SimplePolicy())
                .with(new DeckManagerFragment.ArchetypeSuggester(getContext()))
                .with(getResources().getDrawable(R.color.colorPrimary))
                .with(listener)
                .with(6f)
                .build();
        // The order matters: loadDecks maps spinner position 0 to the timestamp sort and any other
        // position to score.
        ArrayList<String> list=new ArrayList<>();
        list.add("Newest");
        list.add("Rate");
        sortSpinner.setAdapter(new StringSpinnerAdapter(list, sortSpinner));
    }

    /**
     * Called when a tag is tapped in the adapter. It only fills the panel and shows it; the list
     * reloads when the filter button is pressed.
     */
    public void searchTag(String tagName) {
        tagGroup.setTags(tagName);
        filterContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the mode before onCreateView, so initViews builds the adapter for the right
        // list.
        if (state != null) listMode = state.getInt("listMode", listMode);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("listMode", listMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.deck_cloud_fragment, parent, false);
        initViews(view);
        // userId is sent with every request, so it is set before the first loadDecks.
        if(App.getCurrentUser()!=null){
            userId= App.getCurrentUser().getUserId();
        }
        loadDecks();
        return view;
    }

    private void parseDecks(JSONObject response) throws JSONException {
        ArrayList<DeckAdapter.DeckItem> tempDecks = new ArrayList<>();
        JSONArray dataArray = response.getJSONArray("data");
        // Empty-result messages are shown only when the first page has no rows. The general list
        // gets a toast instead of the empty text.
        if (dataArray.length() == 0 && page == 1) {
            if( isSharedMode()){
                emptyText.setText(R.string.youHavent_sharedDeck);
            }else if( isRatedMode()){
                emptyText.setText(R.string.youHavent_ratedDeck);
            }else {
                Toast.makeText(getContext(), R.string.no_result_found, Toast.LENGTH_LONG).show();
            }
        }
        // 20 is the limit sent in the request, so a shorter page is the last one. Example: 20 rows
        // move page from 1 to 2, while 7 rows set page to -99 and the next loadDecks returns at
        // once.
        if (dataArray.length() < 20) {
            page = -99;
        }
        if(page!=-99) page++; //Increase the Page index for the next loop
        for (int i = 0; i < dataArray.length(); i++) {
            // Each row is read with strict getters, so a missing or mistyped field throws before
            // addDecks, and none of this page's rows are added.
            JSONObject row = (JSONObject) dataArray.  get(i);
            DeckAdapter.DeckItem deckItem = new DeckAdapter.DeckItem();

            deckItem.setDeckId(row.getLong("deck_id"));
            deckItem.setDeckName(row.getString("deckName"));
            deckItem.setUserId(row.getLong("userId"));
            deckItem.setScore(row.getInt("score"));
            deckItem.setRedFlag(row.getInt("redflag"));
            deckItem.setImageId(row.getInt("image"));
            deckItem.setTimestamp(row.getString("timestamp"));
            deckItem.setUsername(row.getString("username"));
            deckItem.setRated(row.getBoolean("isRatted"));
            deckItem.setFlagged(row.getBoolean("isFlagged"));

            JSONArray arr = row.getJSONArray("tags");
            ArrayList<String> tags = new ArrayList<>();
            for (int t = 0; t < arr.length(); t++) {
                tags.add(arr.getString(t));
            }
            deckItem.setTags(tags);
            tempDecks.add(deckItem);
        }
        adapter.addDecks(tempDecks);
        adapter.notifyDataSetChanged();


    }

    private void initViews(View view) {
        page = 1;
        recyclerView = (RecyclerView) view.findViewById(R.id.deck_recyclerView);
        progressBar=view.findViewById(R.id.progressBar);
        emptyText=view.findViewById(R.id.resultEmpty_textView);
        tagEditText = view.findViewById(R.id.tag_editText);
        tagGroup=view.findViewById(R.id.tag_group);
        filterButton=view.findViewById(R.id.filter_button);
        filterContainer=view.findViewById(R.id.filter_container);
        sortSpinner=view.findViewById(R.id.sort_spinner);
        closeFilterButton=view.findViewById(R.id.close_filterForm);
        filterContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Shared and rated lists are built without the fragment, so tag taps there do not open the
        // filter.
        if(isSharedMode()||isRatedMode())
            adapter = new DeckAdapter(new ArrayList<DeckAdapter.DeckItem>(),getActivity());
        else
            adapter = new DeckAdapter(new ArrayList<DeckAdapter.DeckItem>(),getActivity(),this);
        // Delete mode applies only to the user's own shared decks.
        if(isSharedMode()) adapter.enableDeleteMode();
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadDecks();
            }
        });
        setupListeners();
    }

    final void loadDecks() {
        Log.d("endlessList","startDeckTask() called with page:"+page);
        // Stops once parseDecks has marked the last page with -99.
        if(page==-99) return;
        String baseUrl="http://deckserver.example/ygodeck/server-db/deckPage.php";
        if(isRatedMode()) baseUrl="http://deckserver.example/ygodeck/server-db/userRattedDecks.php";
        // Shared mode takes its own URL. Otherwise baseUrl is already set for either the rated
        // list or the general list.
        ANRequest.GetRequestBuilder request=
            AndroidNetworking.get((isSharedMode())?"http://deckserver.example/ygodeck/server-db/userSharedDecks.php":baseUrl);
          String sort = (sortSpinner.getSelectedItemPosition()==0)?"timestamp":"score";
        request.addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("limit", "20")
                .addQueryParameter("sort", sort)
                .addQueryParameter("userId", String.valueOf(userId));
        // A tag parameter is sent only when exactly one tag is set.
        if (tagGroup.getTags().length == 1) {
            request.addQueryParameter("tag", tagGroup.getTags()[0].trim());
        }
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                // A null context means the fragment is detached, so the UI is not touched.
                if (getContext() == null) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(JSONObject response) {
                if (getContext() == null) return;
                progressBar.setVisibility(View.GONE);
                // Keeps the panel open while a tag filter is active, so the user can see what the
                // list is filtered by.
                if (tagGroup.getTags().length > 0) {
                    showFilter();
                }
                Log.d("deckCloud-response", response.toString());
                try {
                    if (response.getString("state").equals("success")) {
                        parseDecks(response);
                    } else {
                        //Unkown Error
                        Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void setRatedMode() {
        listMode=3;
    }

    public boolean isSharedMode() {
        return listMode==2;
    }
    public boolean isRatedMode() {
        return listMode==3;
    }
    public void toggleFilter(){
        // Switches between VISIBLE and GONE. The filter button uses it to close the panel after
        // starting a reload.
        int vis=(filterContainer.getVisibility()==View.VISIBLE)?View.GONE:View.VISIBLE;
        filterContainer.setVisibility(vis);
    }
    public void showFilter(){
        filterContainer.setVisibility(View.VISIBLE);
    }

    public void setSharedMode() {
        listMode=2;
    }
}
