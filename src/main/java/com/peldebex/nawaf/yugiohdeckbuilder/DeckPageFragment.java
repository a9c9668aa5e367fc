/*
 * Shows one deck's detail page: it reads the deck item from the hosting DeckDetailActivity, fills
 * the header views, and wires rating, reporting and commenting to POST requests on the deck
 * server. Each response listener returns early when getContext() is null, and changes the shared
 * deck item and views only when the JSON "state" is "success". Rating and commenting disable their
 * control before sending and re-enable it in every callback path that runs with a context. The
 * public loadComments replaces the whole comment list, while postComment prepends one comment.
 * onCreateView must run before anything else, since bindViews sets every field the other methods
 * use.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.DeckDetailActivity;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeckPageFragment extends Fragment {

    /**
     * Deck item taken from the activity in bindViews. The rate and report callbacks mutate its
     * score, rated and flagged state, so later clicks on this page see the updated values.
     */
    private DeckAdapter.DeckItem deck;
    private TextView usernameText;
    private TextView nameText;
    private TextView rateText;
    private TagGroup tagGroup;
    /**
     * Set in onCreateView by casting getActivity(). Hosting this fragment in any other activity
     * type throws a ClassCastException there.
     */
    private DeckDetailActivity activity;
    private ImageView redFlagIcon;
    private ImageView deckImage;
    private ImageView rateImage;
    private TextView redFlagText;
    private RecyclerView commentRecyclerView;
    private CommentAdapter commentAdapter;
    private EditText commentEditText;
    private Button commentButton;


    public DeckPageFragment() {
        // Required empty public constructor
    }

    /**
     * Sends the opposite of the current rated state: "true" when the deck is not yet rated, and
     * "false" to withdraw a rating. It dereferences the current user without a check, relying on
     * the guest test in the rate click handler.
     */
    private void rateDeck(){
        String rate = (deck.isRated()) ? "false" : "true";
        String userId = String.valueOf(App.getCurrentUser().getUserId());
        AndroidNetworking
                .post("http://deck-server.example/ygodeck/server-db/rate_deck.php")
                .addBodyParameter("deckId", String.valueOf(deck.getDeckId()))
                .addBodyParameter("userId", userId)
                .addBodyParameter("rate", rate)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null context means the fragment is no longer attached, so the callback skips
                // the Toast and the view updates entirely.
                if (getContext() == null) return;
                Log.d("rate2", response.toString());
                try {
                    if (response.getString("state").equals("success")) {
                        // The new score and icon are both derived from the rated flag before it is
                        // flipped, so this order matters. Example: rated with score 5 gives score
                        // 4 and the empty icon, then rated becomes false. Flipping first would
                        // invert both results.
                        int newScore = deck.isRated() ? deck.getScore() - 1 : deck.getScore() + 1;
                        int imageId = deck.isRated() ? R.drawable.rate_empty: R.drawable.rate_fill;

                        deck.setScore(newScore);
                        deck.setRated(!deck.isRated());

                        rateText.setText(deck.getScoreText());
                        Picasso.get().load(imageId).into(rateImage);

                    } else {
                        //Something went wrong
                        Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                }

                // Reached after both success and failure, including a JSONException, so the rate
                // button works again after any server reply.
                rateImage.setClickable(true);
            }

            @Override
            public void onError(ANError response) {
                if (getContext() == null) return;
                Log.d("rate2", "error: " + response.toString());
                Toast.makeText(getContext(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                // Re-enables the rate button on a network failure as well. Otherwise the click
                // handler's setClickable(false) would leave it dead.
                rateImage.setClickable(true);
            }
        });
    }

    /**
     * Shows a confirmation dialog in which a single listener serves both buttons and tells them
     * apart by the which argument.
     */
    private void reportDeck(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.report_deck);
        builder.setMessage(R.string.reportDeck_explain);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This check runs before the button is examined, so a guest gets the account toast
                // whichever button is pressed. It also keeps sendRedFlag from dereferencing a null
                // user.
                if (App.getCurrentUser() == null){
                    Toast.makeText(getContext(), R.string.must_create_user_account, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    sendRedFlag();
                    dialog.dismiss();
                }
            }
        };
        builder.setPositiveButton(R.string.report, onClickListener);
        builder.setNegativeButton(R.string.cancel, onClickListener);

        builder.show();
    }

    /**
     * Posts the deck id and current user id to the report endpoint. It assumes a logged-in user,
     * which the dialog listener checks before calling it.
     */
    private void sendRedFlag(){
        String userId = String.valueOf(App.getCurrentUser().getUserId());
        AndroidNetworking
                .post("http://deck-server.example/ygodeck/server-db/redflag_deck.php")
                .addBodyParameter("deckId", String.valueOf(deck.getDeckId()))
                .addBodyParameter("userId", userId)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getContext() == null) return;
                Log.d("redFlag response", response.toString());
                try {
                    if (response.getString("state").equals("success")) {
                        Toast.makeText(getContext(), R.string.redflag_success, Toast.LENGTH_SHORT).show();
                        // On success the report views become INVISIBLE and keep their layout
                        // space. bindViews instead uses GONE for decks that are owned or already
                        // flagged.
                        redFlagIcon.setVisibility(View.INVISIBLE);
                        redFlagText.setVisibility(View.INVISIBLE);
                        deck.setFlagged(!deck.isFlagged());

                    } else {
                        //Something went wrong
                        Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ANError response) {
                if (getContext() == null) return;
                Log.d("rate2", "error: " + response.toString());
                Toast.makeText(getContext(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * The text is read once at send time and held as final, so the callback builds the comment
     * from exactly what was sent, whatever the field holds later.
     */
    private void postComment(){
        final String text = commentEditText.getText().toString();
        AndroidNetworking
                .post("http://deck-server.example/ygodeck/server-db/addComment.php")
                .addBodyParameter("deckId", String.valueOf(deck.getDeckId()))
                .addBodyParameter("userId", String.valueOf(App.getCurrentUser().getUserId()))
                .addBodyParameter("text", text)

                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getContext() == null) return;
                Log.d("comment response", response.toString());
                try {
                    if (response.getString("state").equals("success")) {
                        // The new comment is assembled locally rather than reloaded. Only its id
                        // comes from the server's "comment_id"; the name, text, user id and time
                        // come from the current user and the client clock.
                        CommentAdapter.Comment comment = new CommentAdapter.Comment();
                        comment.setId(response.getLong("comment_id"));
                        comment.setUserName(App.getCurrentUser().getUsername());
                        comment.setText(text);
                        comment.setTime(Utils.getCurrentCommentTime());
                        comment.setUserId(App.getCurrentUser().getUserId());

                        // Inserting at index 0 keeps the newest comment first.
                        // notifyItemInserted(0) refreshes just that row, and the scroll brings it
                        // into view.
                        commentAdapter.getComments().add(0, comment);
                        commentAdapter.notifyItemInserted(0);
                        commentRecyclerView.scrollToPosition(0);
                        // The field is cleared only if it is unchanged since sending. If "hi" was
                        // sent and the field now reads "hi there", the newer text is kept.
                        if (commentEditText.getText().toString().equals(text)) commentEditText.setText("");

                    } else {
                        //Something went wrong
                        Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_SHORT).show();
                }

                // Re-enables the comment button after success, an error state or a parse failure
                // alike.
                commentButton.setClickable(true);

            }

            @Override
            public void onError(ANError response) {
                if (getContext() == null) return;
                Log.d("comment response", "error: " + response.toString());
                Toast.makeText(getContext(), R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                commentButton.setClickable(true);
            }
        });


    }
    /**
     * Finds the views, attaches the comment list with an empty adapter, copies the deck from the
     * activity into the views, and installs the click listeners. It needs activity to be set
     * first.
     */
    private void bindViews(View view){
        view.findViewById(R.id.deckItem_time).setVisibility(View.GONE);
        usernameText = (TextView) view.findViewById(R.id.deckItem_username);
        redFlagIcon = (ImageView) view.findViewById(R.id.deckPage_redflag);
        redFlagText = (TextView) view.findViewById(R.id.deckPage_redFlagText);
        rateImage = (ImageView) view.findViewById(R.id.deckItem_rateImage);
        rateText = (TextView) view.findViewById(R.id.deckItem_rateText);
        deckImage = (ImageView) view.findViewById(R.id.deckItem_image);
        nameText = (TextView) view.findViewById(R.id.deckItem_name);
        tagGroup = (TagGroup) view.findViewById(R.id.deckItem_tagGroup);
        commentRecyclerView = (RecyclerView) view.findViewById(R.id.comment_recyclerView);
        commentButton = (Button) view.findViewById(R.id.commentButton);
        commentEditText = (EditText) view.findViewById(R.id.comment_editText);
        // The adapter starts with an empty list; loadComments later swaps in the parsed comments.
        commentAdapter = new CommentAdapter(getContext(), new ArrayList<>());

        commentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        commentRecyclerView.setAdapter(commentAdapter);

        deck = activity.getDeck();

        usernameText.setText(deck.getUsername());
        nameText.setText(deck.getDeckName());
        rateText.setText(deck.getScoreText());
        // fall back to the other image formats when loading fails
        Picasso.get().load(deck.getImageUrl(1)).noFade().into(deckImage, new Callback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError(Exception e) {
                Picasso.get().load(deck.getImageUrl(2)).noFade().into(deckImage, new Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(deck.getImageUrl(3)).noFade().into(deckImage);
                    }
                });
            }
        });
        Picasso.get().load(R.drawable.report_icon).into(redFlagIcon);

        tagGroup.setTags(deck.getTags());

        // The initial icon follows the stored rated flag, using the same mapping rateDeck applies
        // after it flips that flag.
        int imageId = (deck.isRated()) ? R.drawable.rate_fill : R.drawable.rate_empty;
        Picasso.get().load(imageId).noFade().into(rateImage);

        rateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests and the deck's owner are turned away before the button is disabled. It is
                // disabled only when a request is actually sent, because only rateDeck's callbacks
                // re-enable it.
                if (App.getCurrentUser() == null){
                    Toast.makeText(getContext(), R.string.must_create_user_account, Toast.LENGTH_LONG).show();
                    return;
                }
                if (App.getCurrentUser().getUserId() == deck.getUserId()) {
                    Toast.makeText(getContext(), R.string.cannot_rate_your_deck, Toast.LENGTH_LONG).show();
                    return;
                }
                rateImage.setClickable(false);
                rateDeck();
            }
        });


        redFlagIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDeck();
            }
        });
        redFlagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDeck();
            }
        });
        // Because && binds tighter than ||, this reads as (logged in and owner) or flagged, so a
        // flagged deck hides the report views even for a guest.
        if (App.getCurrentUser() != null && App.getCurrentUser().getUserId() == deck.getUserId() || deck.isFlagged())
        {//hide the red flag icon for the deck's owner or an already flagged deck
            redFlagIcon.setVisibility(View.GONE);
            redFlagText.setVisibility(View.GONE);
        }

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation, so even rejected taps dismiss it.
                Utils.hideKeyboard(getActivity());
                if (App.getCurrentUser() == null){
                    Toast.makeText(getContext(), R.string.must_create_user_account, Toast.LENGTH_SHORT).show();
                    return;
                }

                // TextUtils.isEmpty rejects only zero-length text, so whitespace-only comments are
                // still posted.
                if (TextUtils.isEmpty(commentEditText.getText())){
                    Toast.makeText(getContext(), R.string.comment_cannotBe_Empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                commentButton.setClickable(false);
                postComment();
            }
        });
    }
    /**
     * activity is assigned before bindViews, which reads the deck through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deck_page_fragment , container, false);
        activity = (DeckDetailActivity) getActivity();
        bindViews(view);
        return view;
    }

    /**
     * Parses objects with "user_id", "comment_id", "text", "timestamp" and "username" into a new
     * list that replaces the adapter's. On a JSONException the loop stops, but comments parsed so
     * far are still shown. For example, if the third object lacks "username", only the first two
     * appear. It needs bindViews to have created commentAdapter.
     */
    public void loadComments(JSONArray jsonArr){
        ArrayList<CommentAdapter.Comment> comments = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArr.length() ; i++){
                JSONObject comObj = jsonArr.getJSONObject(i);

                CommentAdapter.Comment comment = new CommentAdapter.Comment();

                comment.setUserId(comObj.getLong("user_id"));
                comment.setId(comObj.getLong("comment_id"));
                comment.setText(comObj.getString("text"));
                comment.setTime(Utils.toNiceTime(comObj.getString("timestamp")));
                comment.setUserName(comObj.getString("username"));

                comments.add(comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commentAdapter.setComments(comments);
        // A full data-set notification is used because the entire list was replaced, not a single
        // row.
        commentAdapter.notifyDataSetChanged();
    }



}
