/*
 * Lists user comments in a RecyclerView, collapsing long ones to five lines with a styled more
 * suffix that opens the full text in a dialog. Rows whose author id matches the signed-in user get
 * a delete icon; tapping it asks for confirmation, posts the comment id to the server and, on a
 * success state, removes the row. The comments list is the shared state: binding, the full-comment
 * dialog and deletion all index into it by adapter position.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter {
    private ArrayList<Comment> comments;
    private Context context;


    /**
     * A null list is replaced by an empty one so getItemCount works before any data arrives.
     */
    public CommentAdapter(Context context, ArrayList<Comment> commentList) {
        comments = commentList;
        this.context = context;
        if (commentList == null) {
            comments = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public CommentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.comment_list_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((CommentViewHolder) holder, position);
    }

    /**
     * Each bind first resets everything a recycled holder may carry from another comment: the
     * delete button is hidden and unhooked, the row click is cleared and the text stays hidden
     * until it has been measured.
     */
    public void bindComment(final CommentViewHolder holder, final int position) {

        holder.deleteButton.setVisibility(View.GONE);
        holder.deleteButton.setOnClickListener(null);

        holder.userNameView.setText(comments.get(position).getUserName());
        holder.timeView.setText(comments.get(position).getTime());
        holder.itemView.setOnClickListener(null);
        holder.textView.setVisibility(View.INVISIBLE);

        holder.textView.setText(comments.get(position).getText());
        // Line counts are only known after layout, so truncation waits for the first pre-draw that
        // has a layout; returning true while the layout is null lets that frame draw and the
        // listener keeps waiting.
        holder.textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                if (holder.textView.getLayout() == null) {
                    return true;
                }
                // The listener removes itself before changing the text so the check runs once per
                // bind rather than on every frame.
                holder.textView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Texts of up to six lines are shown whole; only seven or more lines get cut.
                if (!(holder.textView.getLayout().getLineCount() >= 7)) {
                    holder.textView.setVisibility(View.VISIBLE);
                    return true;
                }

                // long comments are cut after the fifth line and get a "more" suffix
                int lineEndIndex = holder.textView.getLayout().getLineEnd(4);

                // getLineEnd(4) is the end offset of the fifth line and one more character is
                // dropped, e.g. a fifth line ending at offset 210 keeps characters 0 to 208 before
                // the suffix is added.
                String text = holder.textView.getText().subSequence(0, lineEndIndex - 1).toString();

                String fullText = text + " " + context.getString(R.string.more);

                Spannable ss2 = new SpannableString(fullText);
                // Both spans start at the end of the kept text, so only the space and the more
                // string are gray and bold.
                ss2.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.comment_morePart_darkGray)), text.length(), ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss2.setSpan(new StyleSpan(Typeface.BOLD), text.length(), ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textView.setText(ss2);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uses the holder's current adapter position rather than the bound
                        // position, which may have shifted after removals.
                        showFullComment(holder.getAdapterPosition());
                    }
                });


                holder.textView.setVisibility(View.VISIBLE);

                return true;
            }
        });

        // Only the comment's author, matched by user id, sees and can use the delete button; with
        // no signed-in user it stays hidden from the reset above.
        if (App.getCurrentUser() != null && App.getCurrentUser().getUserId() == comments.get(position).getUserId()) {
            holder.deleteButton.setVisibility(View.VISIBLE);

            Picasso.get().load(R.drawable.minus).noFade().into(holder.deleteButton);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    confirmDelete(holder);
                }
            });
        }
    }

    /**
     * Replaces the list reference without any notify call, so the shown rows change only when the
     * adapter is notified.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Plain holder of one comment's fields, filled through setters; time is kept as display text
     * and id is what deletion sends to the server.
     */
    public static class Comment {

        private String userName;
        private long userId;
        private String text;
        private String time;
        private long id;


        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Comment(){
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUserName() {
            return userName;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getText() {
            return text;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Inner, non-static holder, so bindComment and the delete flow reach its private views
     * directly.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private TextView userNameView;
        private TextView textView;
        private TextView timeView;
        private ImageView deleteButton;

        public CommentViewHolder(View itemView) {
            super(itemView);
            userNameView = itemView.findViewById(R.id.comment_userName);
            textView = itemView.findViewById(R.id.comment_text);
            timeView = itemView.findViewById(R.id.comment_time);
            deleteButton = itemView.findViewById(R.id.delete_comment);
        }
    }


    /**
     * Delete and cancel share one listener that tells them apart by button constant; only the
     * positive button reaches deleteComment.
     */
    private void confirmDelete(final CommentViewHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_comment);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {

                if (btn == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                } else if (btn == DialogInterface.BUTTON_POSITIVE) {
                    deleteComment(holder);
                    dialog.dismiss();
                }
            }
        };

        builder.setPositiveButton(R.string.delete, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);

        builder.show();
    }

    private void deleteComment(final CommentViewHolder holder) {
        // The Comment object is captured now because its position can change while the request is
        // pending; the response finds it again with indexOf, which for this class compares by
        // object identity.
        final Comment comment = comments.get(holder.getAdapterPosition());
        Log.d("deleteComment", String.valueOf(comments.get(holder.getAdapterPosition()).getId()));

        // Posts the comment id as a form field and expects a JSON object whose state field is
        // success for a completed deletion; any other state or a missing field shows the
        // unknown-error toast.
        AndroidNetworking.post("http://comments.example/ygodeck/server-db/deleteComment.php")
                .addBodyParameter("commentId", String.valueOf(comments.get(holder.getAdapterPosition()).getId()))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        Toast.makeText(context, R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            String state = jsonObject.getString("state");
                            if (state.equals("success")) {
                                Toast.makeText(context, R.string.delete_comment_success, Toast.LENGTH_SHORT).show();
                                // Removes the row at the captured comment's current index and
                                // animates just that removal with notifyItemRemoved instead of a
                                // full refresh.
                                int position = comments.indexOf(comment);
                                comments.remove(position);
                                CommentAdapter.this.notifyItemRemoved(position);
                            } else {
                                Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    /**
     * Builds a fresh dialog on each call showing the full, untruncated user name and text for the
     * given list position; tapping outside or Close dismisses it.
     */
    public void showFullComment(int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.comment_full_dialog, null, false);
        builder.setView(view);
        builder.setTitle(R.string.comment);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        TextView textViewUsername = view.findViewById(R.id.comment_userName);
        TextView textViewComment = view.findViewById(R.id.comment_text);

        textViewUsername.setText(comments.get(position).getUserName());
        textViewComment.setText(comments.get(position).getText());

        dialog.show();
    }

}
