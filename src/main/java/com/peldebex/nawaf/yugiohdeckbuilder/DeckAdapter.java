/*
 * Binds a list of server-side deck records to RecyclerView rows, each showing the deck's name,
 * score, owner, relative time, cover image and tags. Tapping a row opens DeckDetailActivity for a
 * result. The deck's id is kept in a static field so that updateLastClickedDeck can later copy the
 * returned rating and flag state into the matching row. In delete mode, the deck's owner can
 * remove it through a confirmation dialog, then a server POST, then local removal of the row. Tag
 * taps are forwarded to the DeckCloudFragment when one was supplied.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw RecyclerView.Adapter, so the create and bind overrides use the base ViewHolder
 * type, and onBindViewHolder casts back to DeckViewHolder.
 */
public class DeckAdapter extends RecyclerView.Adapter {
    /**
     * Only enableDeleteMode sets this, and nothing resets it. It controls whether the delete
     * button is shown and whether row taps record lastClickedDeckId.
     */
    private boolean deleteMode=false;
    private ArrayList<DeckItem> decks;
    private Context context;
    /**
     * Null when the two-argument constructor is used; tag taps are then ignored.
     */
    private DeckCloudFragment fragment;
    /**
     * Static, so every DeckAdapter instance shares one value and it survives adapter recreation.
     * -1 means no deck has been opened yet.
     */
    private static long lastClickedDeckId = -1;
    /**
     * Leaves fragment null. DeckCloudFragment uses this form for the shared and rated lists.
     */
    public DeckAdapter(ArrayList<DeckItem> decks, Context context) {
        this.decks = decks;
        this.context = context;
    }
    public DeckAdapter(ArrayList<DeckItem> decks, Context context, DeckCloudFragment fragment) {
        this.decks = decks;
        this.context = context;
        this.fragment=fragment;
    }

    /**
     * Plain record filled field by field from one JSON row in DeckCloudFragment.parseDecks. The
     * three card lists start empty and are exposed live through their getters.
     */
    public static class DeckItem {
        private String deckName;
        private int score;
        private String username;
        private String timestamp;
        private int imageId;
         private long deckId;
        private long userId;
        private boolean isRated = false;
        private boolean isFlagged = false;
        private int redFlag;
        private ArrayList<String> tags;

        private ArrayList<String> mainCards=new ArrayList<>();
        private ArrayList<String> extraCards=new ArrayList<>();
        private ArrayList<String> sideCards=new ArrayList<>();

        /**
         * Counts entries equal to cardId, either in the side list alone or across the main and
         * extra lists together. Example: mainCards [a, a, b], extraCards [a] gives
         * getCardCount("a", false) = 3 and getCardCount("a", true) = 0.
         */
        public int getCardCount(String cardId, boolean inSideDeck) {
            int counter=0;
            if(inSideDeck) {
                for (int i = 0; i < sideCards.size(); i++) {
                    if (sideCards.get(i).equals(cardId)) counter++;
                }
            }else {
                for (int i = 0; i < mainCards.size(); i++) {
                    if (mainCards.get(i).equals(cardId)) counter++;
                }
                for (int i = 0; i < extraCards.size(); i++) {
                    if (extraCards.get(i).equals(cardId)) counter++;
                }
            }
            return counter;
        }
        /**
         * Returns the field itself, so changes a caller makes to this list change the deck.
         */
        public ArrayList<String> getMainCards() {
            return mainCards;
        }

        public void setImageId(int image) {
            this.imageId = image;
        }

        public void setDeckId(long deckId) {
            this.deckId = deckId;
        }

        public void setDeckName(String deckName) {
            this.deckName = deckName;
        }

        public void setTags(ArrayList<String> tags) {
            this.tags = tags;
        }

        public void setRated(boolean rated) {
            isRated = rated;
        }
        public ArrayList<String> getExtraCards() {
            return extraCards;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setFlagged(boolean flagged) {
            isFlagged = flagged;
        }
        public ArrayList<String> getSideCards() {
            return sideCards;
        }
        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setRedFlag(int redFlag) {
            this.redFlag = redFlag;
        }
        public long getDeckId() {
            return deckId;
        }

        /**
         * Format 2 gives the png URL, 3 gives the jpeg URL, and any other value gives the jpg URL.
         * bindDeck tries 1, 2 and 3 in that order.
         */
        public String getImageUrl(int format) {
            if(format==2) {return CardImageUrls.ImageUrlBuilder.pngUrl(imageId);}
            else if(format==3) {return CardImageUrls.ImageUrlBuilder.jpegUrl(imageId);}
            else /*default*/return CardImageUrls.ImageUrlBuilder.jpgUrl(imageId);
        }

        public int getImageId() {
            return imageId;
        }

        public int getScore() {
            return score;
        }
        /**
         * Converted to a String because passing an int to TextView.setText would be read as a
         * string resource id.
         */
        public String getScoreText() {
            return String.valueOf(score);
        }

        public String getDeckName() {
            return deckName;
        }

        public String getUsername() {
            return username;
        }

        public long getUserId() {
            return userId;
        }
        public String getTimestamp(){
            return timestamp;
        }
        public boolean isRated() {
            return isRated;
        }

        public boolean isFlagged() {
            return isFlagged;
        }

        public ArrayList<String> getTags() {
            return tags;
        }
    }

    /**
     * Looks up every child view of deck_list_item once, so binding does not repeat findViewById.
     */
    class DeckViewHolder extends RecyclerView.ViewHolder{
        private TextView nameText;
        private TextView usernameText;
        private TextView rateText;
        private ImageView rateImage;
        private ImageView deckImage;
        private TagGroup tagGroup;
        private TextView timeText;
        private View shareContainer;
        private ImageView deleteButton;

        public DeckViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.deckItem_name);
            usernameText = (TextView) itemView.findViewById(R.id.deckItem_username);
            rateText = (TextView) itemView.findViewById(R.id.deckItem_rateText);
            rateImage = (ImageView) itemView.findViewById(R.id.deckItem_rateImage);
            deckImage = (ImageView) itemView.findViewById(R.id.deckItem_image);
            tagGroup = (TagGroup) itemView.findViewById(R.id.deckItem_tagGroup);
            timeText = (TextView) itemView.findViewById(R.id.deckItem_time);
            shareContainer =itemView.findViewById(R.id.deckShare_container);
            deleteButton=(ImageView) itemView.findViewById(R.id.deleteDeck);
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    public DeckViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.deck_list_item, parent, false);
        DeckViewHolder vh = new DeckViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns DeckViewHolder instances.
        bindDeck((DeckViewHolder) holder, position);
    }
/**
 * Called after the delete button and share container have been made non-clickable. Cancel, dismiss
 * and the no-user case restore clickability here, while a confirmed delete leaves that to
 * deleteDeck's callbacks.
 */
private void showDeleteDialog(final DeckViewHolder holder,final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.deleteDeck_Explain);
        DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes only when a user is logged in and the positive button was pressed. The
                // negative button, or no logged-in user, falls to the else branch, which only
                // dismisses and re-enables the row.
                if (App.getCurrentUser() != null && which != DialogInterface.BUTTON_NEGATIVE) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        //Delete Deck from server!
                        deleteDeck(holder,position);
                        dialog.dismiss();
                    }
                }else {
                    dialog.dismiss();
                    holder.deleteButton.setClickable(true);
                    holder.shareContainer.setClickable(true);
                }
            }
        };
        builder.setPositiveButton(R.string.delete, pListener);
        builder.setNegativeButton(R.string.cancel, pListener);
        // Back-press or an outside tap does not reach the click listener, so the row is re-enabled
        // here as well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                holder.deleteButton.setClickable(true);
                holder.shareContainer.setClickable(true);
            }
        });
        builder.show();
    }

    private void deleteDeck(final DeckViewHolder holder,final int position) {
        // Keeps the DeckItem object so the success handler can find it by identity rather than
        // trusting the old position.
        final DeckItem deck = decks.get(position);

        AndroidNetworking.post("http://deckserver.example/ygodeck/server-db/deleteDeck.php")
                .addBodyParameter("deckId", String.valueOf(decks.get(position).getDeckId()))
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("redFlag response", response.toString());
                try {
                    if (response.getString("state").equals("success")) {
                        Toast.makeText(context, R.string.deckDelete_successMsg, Toast.LENGTH_SHORT).show();
                        // Recomputes the index from the kept object, because other rows may have
                        // been removed while the request was pending.
                        int position = decks.indexOf(deck);

                        decks.remove(position);
                       // notifyItemRemoved lets RecyclerView animate the removal and renumber the
                       // rows that follow.
                       notifyItemRemoved(position);
                        holder.deleteButton.setClickable(true);
                        holder.shareContainer.setClickable(true);
                    } else {
                        Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                        holder.deleteButton.setClickable(true);
                        holder.shareContainer.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                    holder.deleteButton.setClickable(true);
                    holder.shareContainer.setClickable(true);
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.d("rate2", "error: " + anError.toString());
                Toast.makeText(context, R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                holder.deleteButton.setClickable(true);
                holder.shareContainer.setClickable(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return decks.size();
    }
    /**
     * Fills every view of the row and installs fresh click listeners on each bind, because
     * recycled holders keep the listeners of their previous deck.
     */
    public void bindDeck(final DeckViewHolder holder, final int position) {
        holder.nameText.setText(decks.get(position).getDeckName());
        holder.rateText.setText(decks.get(position).getScoreText());
        holder.usernameText.setText(decks.get(position).getUsername());
        holder.timeText.setText(Utils.toNiceTime(decks.get(position).getTimestamp()));
        // The rating icon is a fixed drawable, whatever the deck's score.
        Picasso.get().load(R.drawable.favorite).noFade().into(holder.rateImage);
        // Fall back to the other image formats when loading fails
        Picasso.get().load(decks.get(position).getImageUrl(1))
                .noFade()
                .into(holder.deckImage, new Callback() {
                    @Override
                    public void onSuccess() {}
                    // The first URL (jpg) failed, so png is tried next, and jpeg after that. The
                    // third load has no callback, so if all three fail the image view keeps no
                    // deck image.
                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(decks.get(position).getImageUrl(2))
                                .noFade().into(holder.deckImage, new Callback() {
                            @Override
                            public void onSuccess() {}
                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(decks.get(position).getImageUrl(3))
                                        .noFade()
                                        .into(holder.deckImage);
                            }
                        });
                    }
                });
        // Reads the private tags field directly, which the enclosing class is allowed to do for
        // its nested class.
        holder.tagGroup.setTags(decks.get(position).tags);
        holder.shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current adapter position instead of the captured bind
                // position, which goes stale after rows are removed. NO_POSITION occurs while a
                // layout update is pending.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The context is cast to Activity below to start for a result with request code 2,
                // so this adapter must be built with an Activity context.
                Intent i = new Intent(context, DeckDetailActivity.class);
                i.putExtra("deck_id", decks.get(position).getDeckId());
                i.putExtra("deck_name", decks.get(position).getDeckName());

                i.putExtra("user_id", decks.get(position).getUserId());
                i.putExtra("username", decks.get(position).getUsername());
                i.putExtra("image_id", decks.get(position).getImageId());
                i.putExtra("image_link", decks.get(position).getImageUrl(1));
                i.putExtra("score", decks.get(position).getScore());
                i.putExtra("isRatted",decks.get(position).isRated);
                i.putExtra("isFlagged",decks.get(position).isFlagged);
                i.putExtra("tags",decks.get(position).tags);
                i.putExtra("niceTime",Utils.toNiceTime(decks.get(position).getTimestamp()));
                ((Activity)context).startActivityForResult(i,2);
                // Records the id only outside delete mode, so updateLastClickedDeck affects only
                // browsing lists.
                if(!deleteMode) lastClickedDeckId =(decks.get(position).deckId);
                }
        });
        //if delete mode
        if(deleteMode){
            // The delete icon is loaded only in delete mode. Otherwise the button is hidden.
            holder.deleteButton.setVisibility(View.VISIBLE);
            Picasso.get().load(R.drawable.minus).noFade().into(holder.deleteButton);
        }else{
            holder.deleteButton.setVisibility(View.GONE);
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // Only the logged-in owner of the deck can start a delete. Both controls are
                // disabled first, so repeated taps cannot open several dialogs or requests.
                if(App.getCurrentUser()!=null && App.getCurrentUser().getUserId()==decks.get(position).userId) {
                    holder.deleteButton.setClickable(false);
                    holder.shareContainer.setClickable(false);
                    showDeleteDialog(holder, position);
                }
            }
        });
        // The tag is passed to the fragment, which fills the filter panel with it.
        holder.tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                if(fragment!=null) {
                    fragment.searchTag(tag);
                }
            }
        });
    }

    /**
     * Appends without notifying. parseDecks calls notifyDataSetChanged after this.
     */
    public void addDecks(ArrayList<DeckItem> moreDecks) {
        decks.addAll(moreDecks);
    }

    /**
     * Scans all rows and updates each one whose id matches the last opened deck, then refreshes
     * it. The id is not cleared, so a later call updates the same deck again.
     */
    public void updateLastClickedDeck(boolean isFlagged, boolean isRated, int score) {
        if(lastClickedDeckId==-1) return;
        Log.d("deckAdapter","updateLastClickedDeck(): isFlagged="+isFlagged+" , isRated="+isRated+" , rateScore="+score);
        Log.d("deckAdapter","lastClicked_deckId:"+lastClickedDeckId);
        for(int i=0;i<decks.size();i++){
            if(decks.get(i).getDeckId()==lastClickedDeckId) {

                decks.get(i).setFlagged(isFlagged);
                decks.get(i).setRated(isRated);
                decks.get(i).setScore(score);
                notifyItemChanged(i);
                Log.d("deckAdapter","notifyItemChanged called");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }
    /**
     * There is no way to turn delete mode off. It must be set before rows are bound, which
     * initViews does before calling setAdapter.
     */
    public void enableDeleteMode() {
        deleteMode=true;
    }

    /**
     * Returns the live list. The fragment clears it directly and then notifies the adapter itself.
     */
    public ArrayList<DeckItem> getDecks() {
        return decks;
    }
}
