/*
 * Backs a Spinner of card-type filter options, drawing each option as a text label with an
 * optional image, and answers questions about the options by their labels. The same list drives
 * both the rows and the predicates, so a position passed to the isX methods or to select is an
 * index into that list. getSelectedValue reads the spinner's current position back through the
 * list, so the search screen can ask for the chosen label without knowing the adapter.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class CardTypeAdapter extends BaseAdapter implements AdvanceSearchFragment.SelectedValueSource {

    private Context context;
    /**
     * Options in display order; a value of -1 marks an option without an image, and any other
     * value is handed to Glide to load.
     */
    private ArrayList<AdvanceSearchFragment.FilterOption> items;
    private Spinner spinner;

    public CardTypeAdapter(Context context, ArrayList<AdvanceSearchFragment.FilterOption> options, Spinner spinner) {
        this.items = options;
        this.context = context;
        this.spinner = spinner;
    }

    /**
     * Returns the label, not the numeric value, of the option at the spinner's current position,
     * so callers compare against strings such as Monster Card.
     */
    @Override
    public String getSelectedValue() {
        int selectedPosition = spinner.getSelectedItemPosition();

        return items.get(selectedPosition).getLabel();
    }

    public boolean isMonster(int position) {

        switch (items.get(position).getLabel()) {
            case "Monster Card":
                return true;
            default:
                return false;
        }
    }

    public boolean isTrap(int position) {
        switch (items.get(position).getLabel()) {
            case "Trap Card":
                return true;
            default:
                return false;
        }
    }

    public boolean isSpell(int position) {
        switch (items.get(position).getLabel()) {
            case "Spell Card":
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches the five Pendulum labels exactly; a Pendulum Xyz option is therefore true here and
     * also in isXyz.
     */
    public boolean isPendulum(int position) {
        switch (items.get(position).getLabel()) {
            case "Pendulum Normal":
            case "Pendulum Effect":
            case "Pendulum Fusion":
            case "Pendulum Synchro":
            case "Pendulum Xyz":
                return true;
            default:
                return false;
        }
    }

    public boolean isLink(int position) {

        switch (items.get(position).getLabel()) {
            case "Link Monster":
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts both the plain and the Pendulum Xyz label, e.g. Pendulum Xyz returns true here while
     * isMonster on the same position returns false, since that only matches Monster Card.
     */
    public boolean isXyz(int position) {
        switch (items.get(position).getLabel()) {
            case "Xyz Monster":
            case "Pendulum Xyz":
                return true;
            default:
                return false;
        }
    }

    public void select(int position) {
        spinner.setSelection(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Every row reports id 0, so rows cannot be told apart by id.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is and only a missing one is inflated; the label and image
        // below are set again either way.
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            Log.d("tracedsdsds","inflating view in CardTypeAdapter()");
            view = inflater.inflate(R.layout.item_cardtype, null);
        }

        ImageView imageView = view.findViewById(R.id.spinItem_image);
        TextView textView = view.findViewById(R.id.spinItem_txt);

        textView.setText(items.get(i).getLabel());
        // Clearing the drawable before hiding stops a recycled row from showing the previous
        // option's image, and INVISIBLE keeps the image's space so labels stay aligned.
        if (items.get(i).getValue() == -1){

            imageView.setImageDrawable(null);
            imageView.setVisibility(View.INVISIBLE);

        } else {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(items.get(i).getValue())
                    .into(imageView);
        }
        return view;
    }

}
