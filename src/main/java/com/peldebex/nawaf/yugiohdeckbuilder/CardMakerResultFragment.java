/*
 * Shows a live preview of a user-designed card and lets the user save it to the gallery or pick
 * new art. showCard packs a Bundle of card fields into a one-row MatrixCursor, turns it into a
 * Card and renders it with CardMaker on an AsyncTask. Then, on the main thread, it adds the lore
 * text views and the art click handler and places the view in resultFrame. The latest bundle is
 * kept in lastBundle so setArtImage can re-render with the chosen art held in artBitmap. showCard
 * uses resultFrame, so onCreateView must have run first.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.CardMaker;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

/**
    A fragment that manages card maker result user interface and edit it based on user data.
 */
public class CardMakerResultFragment extends android.support.v4.app.Fragment {
    /**
     * Art view of the most recently rendered card. It is replaced on every render and stays null
     * until the first render finishes, so setArtImage needs a finished render first.
     */
    private ImageView artImageView;
    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, and a target that
     * is not referenced elsewhere could be collected before the load finishes.
     */
    private com.squareup.picasso.Target artTarget;
    /**
     * User-chosen art. It survives re-renders and is put back into each new art view by
     * onPostExecute.
     */
    private Bitmap artBitmap;
    private FrameLayout resultFrame;
    /**
     * Holds the maker's art size, not the whole card's size; it is refreshed after every render.
     */
    private int cardWidth;
    private int cardHeight;
    /**
     * Last data passed to showCard, replayed by setArtImage so the card is redrawn with the new
     * art.
     */
    private Bundle lastBundle;

    public CardMakerResultFragment() {}



    private int getCardColor() {
        // Whenever a parent fragment exists, its name color is returned as is, including -1. The
        // parent must be a CardMakerPagerFragment or the cast throws.
        if (getParentFragment() != null && ((CardMakerPagerFragment)getParentFragment()).getNameColor() == -1) {
            return -1;
        }

        if (getParentFragment() != null) {
            return ((CardMakerPagerFragment)getParentFragment()).getNameColor();
        }

        if (getContext() != null) {
            return android.support.v4.content.ContextCompat.getColor(getContext(), R.color.card_name_black);
        }

        return Color.BLACK;
    }



    private int getTextColor() {
        // Unlike the name color, a lore color of -1 is ignored, so white lore text falls back to
        // the black resource color.
        if (getParentFragment() != null && ((CardMakerPagerFragment)getParentFragment()).getLoreColor() != -1) {
            return ((CardMakerPagerFragment)getParentFragment()).getLoreColor();
        }

        if (getContext() != null) {
            return android.support.v4.content.ContextCompat.getColor(getContext(), R.color.card_name_black);
        }

        return Color.BLACK;
    }



    /**
     * Checks if the current activity has the camera and storage permissions.
     * @return true if required permissions are granted and false otherwise.
     */
    private boolean hasCameraPermissions() {
        // With no activity attached the check fails, so the click handler asks for nothing and
        // opens nothing.
        if (getActivity() == null) {
            return false;
        }

        int hasCameraPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA);

        int hasWriteExternalDrive = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int hasReadExternalDrive = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // All three permissions must be granted. Any single refusal makes this false and leads to
        // a new permission request.
        return (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteExternalDrive == PackageManager.PERMISSION_GRANTED) && hasReadExternalDrive == PackageManager.PERMISSION_GRANTED;
    }




    /**
     * Data for the first render, a blank spell card. Keys left out, such as "atk", "def" and
     * "pendulumLore", read back as 0 or null in showCard.
     */
    private Bundle createDefaultBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "");
        bundle.putString("passcode", "");
        bundle.putInt("frame", R.drawable.card_spell);
        bundle.putInt("attr", R.drawable.type_spell);
        bundle.putInt("property", 7);
        bundle.putString("lore", "");
        bundle.putInt("level_rank", 1);
        bundle.putInt("scale", 1);
        bundle.putInt("link", 1);
        bundle.putString("linkArrows", "11111111");
        return bundle;
    }


    /**
     * A helper methid to convert selected frame to card type number that being used in the database.
     * @return card type number.
     */
    private int getCardTypeCode(int frame) {
        // Each English frame and its cardjp twin map to the same code; the pendulum and link
        // frames have no cardjp case. Any frame not listed gives -1, which is then stored as the
        // card type in showCard's cursor row.
        switch (frame) {
            case R.drawable.card_effect:
            case R.drawable.cardjp_effect:
                return 4;


            case R.drawable.card_fusion:
            case R.drawable.cardjp_fusion:
                return 5;


            case R.drawable.card_link:
                return 32;


            case R.drawable.card_normal:
            case R.drawable.cardjp_normal:
                return 3;


            case R.drawable.card_pendulum_effect:
                return 21;


            case R.drawable.card_pendulum_fusion:
                return 30;


            case R.drawable.card_pendulum_normal:
                return 10;


            case R.drawable.card_pendulum_synchro:
                return 27;


            case R.drawable.card_pendulum_xyz:
                return 25;


            case R.drawable.card_ritual:
            case R.drawable.cardjp_ritual:
                return 6;


            case R.drawable.card_spell:
            case R.drawable.cardjp_spell:
                return 1;


            case R.drawable.card_sycnhro:
            case R.drawable.cardjp_synchro:
                return 19;


            case R.drawable.card_trap:
            case R.drawable.cardjp_trap:
                return 2;


            case R.drawable.card_xyz:
            case R.drawable.cardjp_xyz:
                return 7;


            default:
                return -1;
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_maker_result ,null);
        resultFrame = (FrameLayout) v.findViewById(R.id.maker_result_frame);
        v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The capture covers whatever resultFrame shows right now, including the loaded
                // art and the lore text views.
                Bitmap resultBitmap = Utils.captureView(resultFrame);

                String savedUrl = null;
                if (getContext() != null) {
                    // insertImage returns the new image's URI string, or null when the insert
                    // fails, which selects the toast below.
                    savedUrl = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), resultBitmap, "YGO-Deck_Card Maker", "Created by YGO Deck App");
                }

                if (savedUrl != null) {
                    Toast.makeText(getContext(), "Card Image Saved successfully.", Toast.LENGTH_LONG).show();
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.unkownError, Toast.LENGTH_LONG).show();
                }

            }
        });
        // Renders the default card right away so the preview is not empty before any data arrives.
        // This must follow the resultFrame assignment.
        showCard(createDefaultBundle());
        return v;
    }


    public void setArtImage(Uri uri) {
        // A null uri is ignored and leaves the current art and preview unchanged.
        if (uri == null) {
            return;
        }

        // A failed load is ignored, so artBitmap keeps the previous art.
        artTarget = new com.squareup.picasso.Target(){
            @Override
            public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                artBitmap = bitmap;
                artImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onPrepareLoad(Drawable errorDrawable) { }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) { }
        };


        Log.d("artImageSize", "(artImageView.getWidth():" +artImageView.getWidth());
        // The art is resized to the current art view's size, which needs a finished render;
        // artImageView is null before then.
        com.squareup.picasso.Picasso.get().load(uri).resize(artImageView.getWidth(), artImageView.getHeight()).into(artTarget);
        // The re-render and the Picasso load run independently. If the bitmap arrives first,
        // onPostExecute uses artBitmap. If it arrives later, onBitmapLoaded sets it on the new
        // artImageView.
        if (lastBundle != null) {
            this.showCard(lastBundle);
        }
    }



    @SuppressLint("StaticFieldLeak")
    public void showCard(Bundle data) {
        this.lastBundle = data;
        // The frame stays empty while the new card renders, and the view is added back in
        // onPostExecute.
        resultFrame.removeAllViews();

        String name = data.getString("name");
        String passcode = data.getString("passcode");
        int frame = data.getInt("frame");
        boolean japanese = isJapaneseFrame(frame);
        String cardText = data.getString("lore");
        String pendulumLore = data.getString("pendulumLore");
        int atk = data.getInt("atk");
        int def = data.getInt("def");
        int attr = data.getInt("attr");
        int property = data.getInt("property");
        int lvRank = data.getInt("level_rank");
        int scale = data.getInt("scale");
        int linkRating = data.getInt("link");
        String linkArrows = data.getString("linkArrows");
        int cardType = getCardTypeCode(frame);

        // Values must follow the column order of getListProjection. The first column gets -1, and
        // lvRank fills two consecutive columns.
        MatrixCursor cur = new MatrixCursor(DatabaseContract.CardContract.getListProjection());
        cur.addRow(new Object[]{
            -1,
            name,
            cardType,
            passcode,
            cardText,
            atk,
            def,
            attr,
            property,
            lvRank,
            lvRank,
            scale,
            linkRating,
            linkArrows });
        // Moves from before the first row onto the only row so Card.fromCursor can read it.
        cur.moveToNext();

        final Card card = Card.fromCursor(cur);

        new AsyncTask<Void, Void, View>() {
            @Override
            protected View doInBackground(Void... params) {
                // If the fragment is detached, getContext() returns null. The NullPointerException
                // is caught and null is returned, so onPostExecute adds nothing.
                try {
                    CardMaker maker = new CardMaker(getContext(), card);
                    maker.setBackgroundEnabled(true);
                    maker.setForcedFlags(true, japanese);

                    // Color.WHITE is the int -1, so both a white color and the parent's -1 skip
                    // setNameColor and leave CardMaker's name color as it is.
                    if (getCardColor() != Color.WHITE) {
                        maker.setNameColor(getCardColor());
                    }

                    // These are the same dimensions CardPreviewDialog uses, so both previews
                    // render at the same size.
                    int width = (int) getContext().getResources().getDimension(R.dimen.maker_result_width);
                    int height = (int) getContext().getResources().getDimension(R.dimen.maker_result_height);
                    View v = maker.createCardView(width, height);
                    cardWidth = maker.getArtWidth();
                    cardHeight = maker.getArtHeight();

                    return v;

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(View v) {
                // Null means the background render failed, and the frame stays empty.
                if (v == null) {
                    return;
                }

                artImageView = (ImageView) v.findViewById(R.id.card_maker_art);

                // INVISIBLE hides the monster type container but keeps its space, so the rest of
                // the layout does not shift.
                if (v.findViewById(R.id.monster_type_container) != null) {
                    v.findViewById(R.id.monster_type_container).setVisibility(View.INVISIBLE);
                }

                if (artBitmap == null) {
                    com.squareup.picasso.Picasso.get()
                            .load(R.drawable.picture)
                            .into(artImageView);
                }else {
                    // The placeholder request is canceled before the user bitmap is set, so the
                    // placeholder cannot arrive later and overwrite the chosen art.
                    com.squareup.picasso.Picasso.get()
                            .load(R.drawable.picture)
                            .into(artImageView);
                    com.squareup.picasso.Picasso.get().cancelRequest(artImageView);
                    artImageView.setImageBitmap(artBitmap);
                }

                artImageView.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (hasCameraPermissions()) {
                            if (getActivity() != null) {
                                // The crop result is delivered to the activity. This fragment only
                                // gets new art when setArtImage is called.
                                com.theartofdev.edmodo.cropper.CropImage.activity().start(getActivity());
                            }
                        }
                        else {
                            String[] permissionsToRequest;
                            // ICE_CREAM_SANDWICH_MR1 is API 15, so READ_EXTERNAL_STORAGE is only
                            // requested from API 16 on.
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                permissionsToRequest = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                            }
                            else {
                                permissionsToRequest = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            }
                            // This handler does not open the cropper after the request. A later
                            // tap checks the permissions again.
                            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), permissionsToRequest, 0);
                        }
                    }
                });

                // Only layouts with a lore container get text. It starts at 16dp and may shrink
                // down to 1 so the text fits.
                if (v.findViewById(R.id.card_lore_editText) != null && getContext() != null) {
                    android.support.percent.PercentRelativeLayout loreTextContainer = (android.support.percent.PercentRelativeLayout)v.findViewById(R.id.card_lore_editText);
                    int imageHeight = (int) getContext().getResources().getDimension(R.dimen.maker_result_height);
                    AutoSizeTextView loreText = new AutoSizeTextView(getContext(), 2, imageHeight);
                    loreText.setMinTextSize(1f);
                    loreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                    loreText.setTextColor(getTextColor());
                    loreText.setText(cardText);
                    loreText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    loreTextContainer.addView(loreText);

                }

                // Same as the lore block above, but for the pendulum text, which is null when the
                // bundle has no "pendulumLore".
                if (v.findViewById(R.id.card_pendulumLore_editText) != null && getContext() != null) {
                    Log.d("traceMker", "inside pendLore");
                    Log.d("traceMker", pendulumLore);
                    android.support.percent.PercentRelativeLayout loreTextContainer = (android.support.percent.PercentRelativeLayout)v.findViewById(R.id.card_pendulumLore_editText);
                    int imageHeight = (int) getContext().getResources().getDimension(R.dimen.maker_result_height);
                    AutoSizeTextView loreText = new AutoSizeTextView(getContext(), 2, imageHeight);
                    loreText.setMinTextSize(1f);
                    loreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                    loreText.setTextColor(getTextColor());
                    loreText.setText(pendulumLore);
                    loreText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    loreTextContainer.addView(loreText);
                }
                // The card is attached only after its text views, so it appears complete.
                resultFrame.addView(v);
            }
        }.execute();
    }

    /**
     * True only for the eight cardjp frames; every other frame, including all pendulum and link
     * frames, gives false.
     */
    public boolean isJapaneseFrame(int frame) {
        switch (frame) {
            case R.drawable.cardjp_effect:
            case R.drawable.cardjp_fusion :
            case R.drawable.cardjp_normal:
            case R.drawable.cardjp_ritual :
            case R.drawable.cardjp_spell :
            case R.drawable.cardjp_synchro :
            case R.drawable.cardjp_trap :
            case R.drawable.cardjp_xyz :
                return true;
            default:
                return false;
        }
    }


}
