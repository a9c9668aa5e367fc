/*
 * Turns the widgets of an advanced card-search form into one SQL select string over the card
 * table. onCreateView inflates the layout, fills the spinners, binds the text fields and
 * checkboxes, and wires the search and reset buttons. Picking an entry in the category spinner
 * (onItemSelected) shows or hides groups of fields and refills the attribute/property spinner.
 * getSearchQuery picks one of three builders by category. Each builder starts from the same
 * name/passcode/card-text match and adds status and region clauses; the monster builder also adds
 * numeric ranges, a link-arrow pattern and a card-type clause from CardTypeFilter. The search
 * button hands the string either to the hosting AddCardActivity or to the parent fragment.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.AddCardActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Every spinner read by the query builders is cast to SelectedValueSource, so each adapter set in
 * initSpinners and populateAttributeOrProperty must implement that interface. All widget fields
 * are only valid once onCreateView has run.
 */
public class AdvanceSearchFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Layout root kept from onCreateView; the visibility helpers and populateAttributeOrProperty
     * look their views up through it, so calling them before inflation fails.
     */
    private View rootView;

    private EditText cardNameEditText;
    private Spinner tcgStatusSpinner, ocgStatusSpinner, tcgOcgExecSpinner, attributeSpinner, cardTypeSpinner, monsterTypeSpinner, abilitySpinner;
    private CheckBox tunerBox, pendulumBox;
    private EditText levelRankFrom, levelRankTo, atkFrom, atkTo, defFrom, defTo, scaleFrom, scaleTo, linkFrom, linkTo;
    private CheckBox arrowTop, arrowTopRight, arrowRight, arrowBottomRight, arrowBottom, arrowBottomLeft, arrowLeft, arrowTopLeft;
    /**
     * Adapter of the category spinner; onItemSelected asks it which kind of card a position is,
     * and getSearchQuery compares its selected label to choose a builder.
     */
    private CardTypeAdapter categoryAdapter;

    private Button searchButton;

    public AdvanceSearchFragment() {
        // Required empty public constructor
    }

    /**
     * One spinner row: label is the text shown and matched by the query builders, value is a
     * drawable resource id for the row icon, or -1 where the row has no icon (such as «All»).
     */
    public static class FilterOption {
        private String label;
        private int value;
        FilterOption(String label, int value) {
            this.label = label;
            this.value = value;
        }
        public String getLabel() { return label; }
        public int getValue() { return value; }
    }

    /**
     * Plain-text spinner adapter used for the ability and monster-type spinners; it holds the
     * spinner itself so getSelectedValue can read the current position without outside help.
     */
    public static class StringSpinnerAdapter extends BaseAdapter implements SelectedValueSource {

        private ArrayList<String> items;

        private Spinner spinner;

        /**
         * The list is kept by reference, not copied, so later changes to it show up in the
         * spinner.
         */
        StringSpinnerAdapter(ArrayList<String> items, Spinner spinner) {
            this.items = items;
            this.spinner = spinner;
        }

        /**
         * Returns the label at the spinner's current position; an empty list makes the spinner
         * report position -1, and the lookup then throws, so the list always carries at least
         * «All».
         */
        @Override
        public String getSelectedValue() {
            int selectedPos = spinner.getSelectedItemPosition();
            return items.get(selectedPos);
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return 0; }

        /**
         * Reuses convertView when the spinner passes one back and inflates spinner_item only when
         * it does not; either way the row's text view is reset to the label at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView==null){
                LayoutInflater inflater=LayoutInflater.from(spinner.getContext());
                convertView=inflater.inflate(R.layout.spinner_item, null);
            }
            TextView textView = convertView.findViewById(R.id.deck_name);
            textView.setText(items.get(position));

            return convertView;

        }
    }

    /**
     * Common view of every spinner adapter here: the label currently selected, which the builders
     * compare against literal strings such as «All».
     */
    public interface SelectedValueSource {
        String getSelectedValue();
    }

    /**
     * Works out which cardType_id values a monster query may match, from the card-type spinner,
     * the ability spinner and the tuner and pendulum boxes. It is an inner class because it reads
     * those widgets directly, so it must be created after onCreateView.
     */
    public class CardTypeFilter {
        // index i holds cardType_id i + 1
        private boolean[] cardTypeFlags = new boolean[35];
        /**
         * Each of these three flags records that an earlier step chose something; later steps use
         * them to decide between narrowing the current flags and adding to an empty set.
         */
        private boolean cardTypeSelected = false;
        private boolean abilitySelected = false;
        private boolean tunerSelected = false;
        /**
         * The order is fixed: each step depends on the flags and the selected markers left by the
         * ones before it. Example: Effect Monster sets ids 4, 11, 14, 15, 16, 18, 21, 22, 23, 24,
         * 26, 28 and 35. Flip then keeps only 22, 23 and 26. Tuner then keeps only 23.
         */
        public CardTypeFilter() {
            applyCardTypeFilter();
            applyAbilityFilter();
            applyTunerFilter();
            applyPendulumFilter();
        }

        /**
         * Sets the starting group of ids for the chosen card type. «All» leaves the flags empty
         * and cardTypeSelected false. A label with no case still marks cardTypeSelected with no
         * flags set.
         */
        private void applyCardTypeFilter() {
            String cardTypeName = ((SelectedValueSource)cardTypeSpinner.getAdapter()).getSelectedValue().trim();
            if(cardTypeName.equals("«All»"))
                return;
            cardTypeSelected = true;
            switch(cardTypeName) {
                // Indices here are zero-based, so index 2 marks cardType_id 3 and index 33 marks
                // id 34.
                case "Normal Monster":
                    cardTypeFlags[2] = true;
                    cardTypeFlags[7] = true;
                    cardTypeFlags[9] = true;
                    cardTypeFlags[33] = true;
                    break;
                case "Effect Monster":
                    cardTypeFlags[3] = true;
                    cardTypeFlags[10] = true;
                    cardTypeFlags[13] = true;
                    cardTypeFlags[14] = true;
                    cardTypeFlags[15] = true;
                    cardTypeFlags[17] = true;
                    cardTypeFlags[20] = true;
                    cardTypeFlags[21] = true;
                    cardTypeFlags[22] = true;
                    cardTypeFlags[23] = true;
                    cardTypeFlags[25] = true;
                    cardTypeFlags[27] = true;
                    cardTypeFlags[34] = true;
                    break;
                case "Fusion Monster":
                    cardTypeFlags[4] = true;
                    cardTypeFlags[12] = true;
                    cardTypeFlags[29] = true;
                    cardTypeFlags[30] = true;
                    break;
                case "Ritual Monster":
                    cardTypeFlags[5] = true;
                    cardTypeFlags[11] = true;
                    cardTypeFlags[28] = true;
                    break;
                case "Synchro Monster":
                    cardTypeFlags[8] = true;
                    cardTypeFlags[16] = true;
                    cardTypeFlags[18] = true;
                    cardTypeFlags[26] = true;
                    break;
                case "Xyz Monster":
                    cardTypeFlags[6] = true;
                    cardTypeFlags[19] = true;
                    cardTypeFlags[24] = true;
                    break;
                case "Link Monster":
                    cardTypeFlags[31] = true;
                    cardTypeFlags[32] = true;
                    break;
            }
        }
        /**
         * Narrows or seeds the flags by ability. A label outside the five cases gives abilityId
         * -1, which changes no flag but still sets abilitySelected.
         */
        private void applyAbilityFilter() {
            int abilityId;
            String abilityName = ((SelectedValueSource)abilitySpinner.getAdapter()).getSelectedValue().trim();
            if(abilityName.equals("«All»"))
                return;
            abilitySelected = true;
            // With a card type chosen, the ability acts as an intersection: every set flag whose
            // id is outside the ability's group is cleared. Example: Link Monster (ids 32, 33)
            // with Toon (id 11) leaves no flag set.
            if(cardTypeSelected) {
                switch (abilityName) {
                    case "Flip":
                        abilityId = 0;
                        break;
                    case "Union":
                        abilityId = 1;
                        break;
                    case "Gemini":
                        abilityId = 2;
                        break;
                    case "Toon":
                        abilityId = 3;
                        break;
                    case "Spirit":
                        abilityId = 4;
                        break;
                    default:
                        abilityId = -1;
                }
                // Each case walks all 35 flags and clears those not in the ability's id group:
                // Flip keeps 22, 23 and 26; Union keeps 15 and 28; Gemini keeps 16; Toon keeps 11;
                // Spirit keeps 14, 29 and 35.
                switch (abilityId) {
                    case 0: // flip
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            if (cardTypeFlags[i]) {
                                int cardTypeId = i+1;
                                if ( cardTypeId!= 22 && cardTypeId != 23 && cardTypeId != 26 )
                                    cardTypeFlags[i] = false;
                            }
                        }
                        break;
                    case 1: // union
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            if (cardTypeFlags[i]) {
                                int cardTypeId = i+1;
                                if (cardTypeId != 15 && cardTypeId != 28)
                                    cardTypeFlags[i] = false;
                            }
                        }
                        break;
                    case 2: // gemini
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            if (cardTypeFlags[i]) {
                                int cardTypeId = i+1;
                                if (cardTypeId != 16)
                                    cardTypeFlags[i] = false;
                            }
                        }
                        break;
                    case 3: // toon
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            if (cardTypeFlags[i]) {
                                int cardTypeId = i+1;
                                if (cardTypeId != 11)
                                    cardTypeFlags[i] = false;
                            }
                        }
                        break;
                    case 4: // spirit
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            if (cardTypeFlags[i]) {
                                int cardTypeId = i+1;
                                if (cardTypeId != 14 && cardTypeId != 29 && cardTypeId != 35)
                                    cardTypeFlags[i] = false;
                            }
                        }
                        break;
                }
            }
            else {
                // With no card type chosen, the ability seeds the set instead of narrowing it,
                // using the same id groups as the intersecting branch above.
                switch(abilityName) {
                    case "Flip":
                        abilityId = 0;
                        break;
                    case "Union":
                        abilityId = 1;
                        break;
                    case "Gemini":
                        abilityId = 2;
                        break;
                    case "Toon":
                        abilityId = 3;
                        break;
                    case "Spirit":
                        abilityId = 4;
                        break;
                    default:
                        abilityId = -1;
                }
                switch (abilityId) {
                    case 0: // flip
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            int cardTypeId = i+1;
                            if (cardTypeId == 22 || cardTypeId == 23 || cardTypeId == 26)
                                cardTypeFlags[i] = true;
                        }
                        break;
                    case 1: // union
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            int cardTypeId = i+1;
                            if (cardTypeId == 15 || cardTypeId == 28)
                                cardTypeFlags[i] = true;
                        }
                        break;
                    case 2: // gemini
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            int cardTypeId = i+1;
                            if (cardTypeId == 16)
                                cardTypeFlags[i] = true;
                        }
                        break;
                    case 3: // toon
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            int cardTypeId = i+1;
                            if (cardTypeId == 11)
                                cardTypeFlags[i] = true;
                        }
                        break;
                    case 4: // spirit
                        for(int i = 0; i < cardTypeFlags.length; ++i) {
                            int cardTypeId = i+1;
                            if (cardTypeId == 14 || cardTypeId == 29 || cardTypeId == 35)
                                cardTypeFlags[i] = true;
                        }
                        break;

                }
            }
        }
        /**
         * Tuner ids are 8, 18, 19, 23, 24, 28, 31 and 34. An unchecked box leaves everything as it
         * is.
         */
        private void applyTunerFilter() {
            if(!tunerBox.isChecked())
                return;

            tunerSelected = true;
            // If card type or ability picked anything, the tuner ids intersect the current set;
            // otherwise they become the set. An earlier step that left nothing set stays empty.
            if(cardTypeSelected || abilitySelected) {
                for(int i = 0; i < cardTypeFlags.length; ++i) {
                    if(cardTypeFlags[i]) {
                        int id = i+1;
                        if(id != 8 && id != 18 && id != 19 && id != 23 && id != 24 && id != 28 && id != 31 && id != 34)
                            cardTypeFlags[i] = false;
                    }
                }
            }
            else {
                // Nothing earlier chose a group, so the flags are all false here and the tuner ids
                // alone become the set.
                for(int i = 0; i < cardTypeFlags.length; ++i) {
                    int id = i+1;
                    if(id == 8 || id == 18 || id == 19 || id == 23 || id == 24 || id == 28 || id == 31 || id == 34)
                        cardTypeFlags[i] = true;
                }
            }
        }
        /**
         * Pendulum ids are 10, 21, 24, 25, 26, 27, 30, 34 and 35. This applies the same
         * intersect-or-seed rule as the tuner filter, now also counting a checked tuner box as an
         * earlier choice.
         */
        private void applyPendulumFilter() {
            if(!pendulumBox.isChecked())
                return;

            // Example: Xyz Monster (ids 7, 20, 25) with pendulum checked keeps only 25.
            if(cardTypeSelected || abilitySelected || tunerSelected) {
                for(int i = 0; i < cardTypeFlags.length; ++i) {
                    if(cardTypeFlags[i]) {
                        int id = i+1;
                        if(id != 10 && id != 21 && id != 24 && id != 25 && id != 26 && id != 27 && id != 30 && id != 34 && id != 35)
                            cardTypeFlags[i] = false;
                    }
                }
            }
            else {
                for(int i = 0; i < cardTypeFlags.length; ++i) {
                    int id = i+1;
                    if(id == 10 || id == 21 || id == 24 || id == 25 || id == 26 || id == 27 || id == 30 || id == 34 || id == 35)
                        cardTypeFlags[i] = true;
                }
            }
        }

        /**
         * Renders the flags as an SQL fragment starting with " and ". It re-reads the four inputs
         * to detect the case where no card-type filter was asked for at all.
         */
        public String buildCardTypeClause() {
            String cardTypeName = ((SelectedValueSource)cardTypeSpinner.getAdapter()).getSelectedValue().trim();
            String abilityName = ((SelectedValueSource)abilitySpinner.getAdapter()).getSelectedValue().trim();
            // All four inputs left at their defaults means no restriction on card type; a single
            // space keeps the concatenated query well formed.
            if(cardTypeName.equals("«All»") &&
                abilityName.equals("«All»") &&
                !tunerBox.isChecked() &&
                !pendulumBox.isChecked())
                return " ";

            // A filter was asked for but the intersections removed every id.
            boolean noneChanged = true;
            for(boolean val : this.cardTypeFlags)
                if(val)
                    noneChanged = false;
            // Instead of dropping the restriction, this emits a condition on the id -1, so the
            // combined filters still apply.
            if(noneChanged)
                return " and ( cardType_id = -1 ) ";
            // Example: Xyz Monster gives " and (   cardType_id = 7 or   cardType_id = 20 or
            // cardType_id = 25 or ".
            String clause = " and ( ";
            for(int i = 0; i < this.cardTypeFlags.length; ++i) {
                if(this.cardTypeFlags[i]) {
                    clause += "  cardType_id = " + (i+1) + " or ";
                }
            }
            // Cuts the trailing " or " (four characters) and closes the group. The loop above
            // found at least one set flag, so there is always one to cut.
            return clause.substring(0, clause.length()-4) + " ) ";
        }
    }

    /**
     * Matches the chosen category. Monsters show both field groups with the attribute list. Spell
     * and trap show only the basic group with their property list. «All» hides both groups.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if(categoryAdapter.isMonster(pos)) {
            populateAttributeOrProperty('A');
            setBasicFieldsVisible(true);
            setAdvancedFieldsVisible(true);
        }
        else if(categoryAdapter.isSpell(pos)) {
            populateAttributeOrProperty('S');
            setBasicFieldsVisible(true);
            setAdvancedFieldsVisible(false);
        }
        else if(categoryAdapter.isTrap(pos)) {
            populateAttributeOrProperty('T');
            setBasicFieldsVisible(true);
            setAdvancedFieldsVisible(false);
        } else {
            setBasicFieldsVisible(false);
            setAdvancedFieldsVisible(false);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // 'A' fills the spinner with monster attributes, 'S' and 'T' with spell or trap properties
    private void populateAttributeOrProperty(char AOP) {
        TextView label = rootView.findViewById(R.id.textView5);
        if (AOP == 'A') {
            ArrayList<FilterOption> attributeList = new ArrayList<>();
            label.setText("Attribute:");
            attributeList.add(new FilterOption("«All»", -1));
            attributeList.add(new FilterOption("Dark", R.drawable.attr_dark));
            attributeList.add(new FilterOption("Earth", R.drawable.attr_earth));
            attributeList.add(new FilterOption("Fire", R.drawable.attr_fire));
            attributeList.add(new FilterOption("Water", R.drawable.attr_water));
            attributeList.add(new FilterOption("Wind", R.drawable.attr_wind));
            attributeList.add(new FilterOption("Light", R.drawable.attr_light));
            attributeSpinner.setAdapter(new CardTypeAdapter(getContext(), attributeList, attributeSpinner));
        } else {
            // Spell and trap share Normal and Continuous; the rest depends on AOP. The labels must
            // match what DatabaseContract.CardContract.propertyIdOf expects in
            // buildSpellTrapQuery.
            ArrayList<FilterOption> propertyList = new ArrayList<>();
            label.setText("Property:");
            propertyList.add(new FilterOption("«All»", -1));
            propertyList.add(new FilterOption("Normal", R.drawable.property_normal));
            propertyList.add(new FilterOption("Continuous", R.drawable.property_continuous));
            if (AOP == 'S') {
                propertyList.add(new FilterOption("Field", R.drawable.property_field));
                propertyList.add(new FilterOption("Equip", R.drawable.property_equip));
                propertyList.add(new FilterOption("Ritual", R.drawable.property_ritual));
                propertyList.add(new FilterOption("Quick-Play", R.drawable.property_quick_play));
            }
            if (AOP == 'T') {
                propertyList.add(new FilterOption("Counter", R.drawable.property_counter));
            }
            // A fresh adapter replaces the old one on every call; the attribute labels must match
            // the cases in getAttributeId.
            attributeSpinner.setAdapter(new CardTypeAdapter(getContext(), propertyList, attributeSpinner));
        }
    }

    /**
     * Reads the card-text checkbox through getView, which is null before the view exists or after
     * it is destroyed; in that case card text is not searched.
     */
    private boolean isCardTextChecked() {
        if(getView() != null) {
            CheckBox checkBox = getView().findViewById(R.id.isCardText);
            return checkBox.isChecked();
        }
        return false;
    }

    /**
     * Loads the reset icon with Picasso. A click puts every filter input back to its first entry,
     * empty text or unchecked. The card-text checkbox is left as it is.
     */
    private void setupResetButton() {
        ImageView resetImage = rootView.findViewById(R.id.reset);
        Picasso.get().load(R.drawable.refresh).into(resetImage);
        resetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardNameEditText.setText("");
                categoryAdapter.select(0);
                tcgStatusSpinner.setSelection(0);
                ocgStatusSpinner.setSelection(0);
                tcgOcgExecSpinner.setSelection(0);
                attributeSpinner.setSelection(0);
                cardTypeSpinner.setSelection(0);
                monsterTypeSpinner.setSelection(0);
                abilitySpinner.setSelection(0);
                tunerBox.setChecked(false);
                pendulumBox.setChecked(false);
                levelRankFrom.setText("");
                levelRankTo.setText("");
                atkFrom.setText("");
                atkTo.setText("");
                defFrom.setText("");
                defTo.setText("");
                scaleFrom.setText("");
                scaleTo.setText("");
                linkFrom.setText("");
                linkTo.setText("");
                arrowTop.setChecked(false);
                arrowTopRight.setChecked(false);
                arrowRight.setChecked(false);
                arrowBottomRight.setChecked(false);
                arrowBottom.setChecked(false);
                arrowBottomLeft.setChecked(false);
                arrowLeft.setChecked(false);
                arrowTopLeft.setChecked(false);
            }
        });
    }

    /**
     * Query for the «All» category: name, passcode or card-text match plus the status and region
     * filters, with no card-type restriction.
     */
    private String buildSimpleQuery() {
        String cardName = "";
        String rawCardName = cardNameEditText.getText().toString().trim();
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside. Example:
        // O'Neil becomes 'O''Neil'.
        rawCardName = DatabaseUtils.sqlEscapeString(rawCardName);
        // A length of 2 means only the added quotes, that is empty input. The name then becomes
        // the empty string, so like '%%' matches every non-null name.
        if (rawCardName.length() == 2) {
            cardName = "";
        } else {
            // Strips the two outer quotes and keeps the doubled inner ones, so the value can be
            // dropped inside the quotes written by the string below. Example: 'O''Neil' gives
            // O''Neil.
            cardName = rawCardName.substring(1, rawCardName.length()-1);
        }
        Log.d("fdgdfssdfsd", cardName);
        SelectedValueSource tcgSource = (SelectedValueSource) tcgStatusSpinner.getAdapter();
        String tcgStatus = toStatusCode(tcgSource.getSelectedValue());
        SelectedValueSource ocgSource = (SelectedValueSource) ocgStatusSpinner.getAdapter();
        String ocgStatus = toStatusCode(ocgSource.getSelectedValue());

        // The match on name or passcode, widened to cardText when the checkbox is ticked, is
        // wrapped in parentheses so that the later " and " clauses apply to the whole alternative.
        String q = "select * from card where (name like '%" + cardName + "%' or passcode = '" + cardName + ((isCardTextChecked()) ? "' or cardText like '%" + cardName + "%')" : "' ) ");
        // toStatusCode returns "-1" for «All», and that value adds no status clause.
        q += (tcgStatus.equals("-1")) ? "" : " and tcgStatus = '" + tcgStatus + "' ";
        q += (ocgStatus.equals("-1")) ? "" : " and ocgStatus = '" + ocgStatus + "' ";
        q += buildTcgOcgClause();
        return q;

    }

    /**
     * Query for the monster category. It repeats the shared prefix, then appends every numeric,
     * arrow and card-type clause; each helper returns an empty string, or a single space, when its
     * inputs are unset.
     */
    private String buildAdvancedQuery() {
        String cardName = "";
        String rawCardName = cardNameEditText.getText().toString().trim();
        rawCardName = DatabaseUtils.sqlEscapeString(rawCardName);
        if (rawCardName.length() == 2) {
            cardName = "";
        } else {
            cardName = rawCardName.substring(1, rawCardName.length()-1);
        }
        SelectedValueSource tcgSource = (SelectedValueSource) tcgStatusSpinner.getAdapter();
        String tcgStatus = toStatusCode(tcgSource.getSelectedValue());
        SelectedValueSource ocgSource = (SelectedValueSource) ocgStatusSpinner.getAdapter();
        String ocgStatus = toStatusCode(ocgSource.getSelectedValue());
        String q = "select * from card where (name like '%" + cardName + "%' or passcode = '" + cardName + ((isCardTextChecked()) ? "' or cardText like '%" + cardName + "%')" : "' ) ");
        // Ids 1 and 2 are the ones buildSpellTrapQuery uses for spell and trap, so this keeps the
        // result to monsters.
        q += "and cardType_id != 1 and cardType_id != 2 ";
        q += (tcgStatus.equals("-1")) ? "" : " and tcgStatus = '" + tcgStatus + "' ";
        q += (ocgStatus.equals("-1")) ? "" : " and ocgStatus = '" + ocgStatus + "' ";
        q += buildTcgOcgClause();
        // The attribute id is looked up once for the check and again for the text; both calls read
        // the same selection.
        q += (getAttributeId() == -1) ? "" : " and attribute_id = " + getAttributeId() + " ";
        q += (getMonsterTypeId() == -1) ? "" : " and monsterType_id = " + getMonsterTypeId() + " ";
        q += buildAtkClause();
        q += buildDefClause();
        q += buildLevelRankClause();
        q += buildScaleClause();
        q += buildLinkClause();
        q += buildLinkArrowClause();
        // Built only now, after every widget is bound, because its constructor reads the
        // card-type, ability, tuner and pendulum widgets at once.
        CardTypeFilter cardTypeFilter = new CardTypeFilter();
        q += cardTypeFilter.buildCardTypeClause();
        return q;
    }

    /**
     * Maps the region spinner to a flag column: «All» adds nothing, "TCG Only" requires justTCG =
     * 1, and any other label requires justOCG = 1.
     */
    private String buildTcgOcgClause() {
        String selection = "";
        if(((SelectedValueSource)tcgOcgExecSpinner.getAdapter()).getSelectedValue().equals("«All»"))
            selection = "";
        else if(((SelectedValueSource)tcgOcgExecSpinner.getAdapter()).getSelectedValue().equals("TCG Only"))
            selection = " and justTCG = 1 ";
        else
            selection = " and justOCG = 1 ";
        return selection;
    }

    /**
     * Converts the monster-type label to its database id. «All» or any unknown label returns -1,
     * which the caller treats as no filter. No label maps to 18, so the ids after Dinosaur start
     * at 19.
     */
    private int getMonsterTypeId() {
        switch(((SelectedValueSource)monsterTypeSpinner.getAdapter()).getSelectedValue()) {
            case "Machine":         return 1;
            case "Plant":           return 2;
            case "Psychic":         return 3;
            case "Pyro":            return 4;
            case "Reptile":         return 5;
            case "Rock":            return 6;
            case "Sea Serpent":     return 7;
            case "Spellcaster":     return 8;
            case "Thunder":         return 9;
            case "Warrior":         return 10;
            case "Winged Beast":    return 11;
            case "Wyrm":            return 12;
            case "Zombie":          return 13;
            case "Aqua":            return 14;
            case "Beast":           return 15;
            case "Beast-Warrior":   return 16;
            case "Dinosaur":        return 17;
            case "Dragon":          return 19;
            case "Fairy":           return 20;
            case "Fiend":           return 21;
            case "Insect":          return 22;
            case "Fish":            return 23;
            case "Cyberse":         return 24;
        }
        return -1;
    }
    /**
     * Converts the attribute label to its database id, following the table below exactly as
     * written. «All», or a spell/trap property label while that list is loaded, returns -1.
     */
    private int getAttributeId() {
        switch(((SelectedValueSource)attributeSpinner.getAdapter()).getSelectedValue()) {
            case "Dark":    return 1;
            case "Earth":   return 2;
            case "Fire":    return 3;
            case "Water":   return 7;
            case "Wind":    return 5;
            case "Light":   return 4;
        }
        return -1;
    }

    /**
     * Returns the field's number in plain decimal form, or null when it is empty or not a number.
     * BigDecimal throws NumberFormatException on an empty string, so an empty box ends up as null
     * too.
     */
    private static String numberOf(EditText field) {
        String text = field.getText().toString().trim();
        try {
            // Normalising means only digit strings reach the SQL text. Example: "007" gives 7 and
            // "1e3" gives 1000.
            return new BigDecimal(text).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A range clause is added only when both bounds parse. Example: from 1500 with an empty upper
     * bound gives no atk clause at all, not an open-ended one.
     */
    private String buildAtkClause() {
        String from = numberOf(atkFrom);
        String to = numberOf(atkTo);
        if(from == null || to == null)
            return "";
        String q = " and ( ";
        q += "atk >= " + from;
        q += " and ";
        q += "atk <= " + to;
        q += " ) ";
        return q;
    }

    private String buildLinkClause() {
        String from = numberOf(linkFrom);
        String to = numberOf(linkTo);
        if(from == null || to == null)
            return "";
        String q = " and ( ";
        q += "link >= " + from;
        q += " and ";
        q += "link <= " + to;
        q += " ) ";
        return q;
    }

    private String buildDefClause() {
        String from = numberOf(defFrom);
        String to = numberOf(defTo);
        if(from == null || to == null)
            return "";
        String q = " and ( ";
        q += "def >= " + from;
        q += " and ";
        q += "def <= " + to;
        q += " ) ";
        return q;
    }

    /**
     * One pair of bounds is checked against both level and rank, so a card passes if either column
     * falls in the range. Example: 4 to 4 matches level 4 or rank 4.
     */
    private String buildLevelRankClause() {
        String from = numberOf(levelRankFrom);
        String to = numberOf(levelRankTo);
        if(from == null || to == null)
            return "";
        String q = " and ( ";
        q += "(";
        q += "level >= " + from;
        q += " and ";
        q += "level <= " + to;
        q += ") or (";
        q += "rank >= " + from;
        q += " and ";
        q += "rank <= " + to;
        q += ") )";
        return q;
    }

    /**
     * Same both-bounds rule as the other ranges, applied to the pendulemScale column.
     */
    private String buildScaleClause() {
        String from = numberOf(scaleFrom);
        String to = numberOf(scaleTo);
        if(from == null || to == null)
            return "";
        String q = " and ( ";
        q += "pendulemScale >= " + from;
        q += " and ";
        q += "pendulemScale <= " + to;
        q += " ) ";
        return q;
    }

    /**
     * Encodes the ticked arrows as an eight-character 0/1 string and matches linkArrow against it
     * in two forms.
     */
    private String buildLinkArrowClause() {
        // one flag per arrow, clockwise starting at the top
        StringBuilder arrow = new StringBuilder("00000000");
        if(arrowTop.isChecked())
            arrow.setCharAt(0, '1');
        if(arrowTopRight.isChecked())
            arrow.setCharAt(1, '1');
        if(arrowRight.isChecked())
            arrow.setCharAt(2, '1');
        if(arrowBottomRight.isChecked())
            arrow.setCharAt(3, '1');
        if(arrowBottom.isChecked())
            arrow.setCharAt(4, '1');
        if(arrowBottomLeft.isChecked())
            arrow.setCharAt(5, '1');
        if(arrowLeft.isChecked())
            arrow.setCharAt(6, '1');
        if(arrowTopLeft.isChecked())
            arrow.setCharAt(7, '1');
        // No arrow ticked means no arrow filter.
        if(arrow.toString().equals("00000000")) {
            return "";
        }
        // Finds the first '1'. The all-zero case has already returned, so the loop always stops
        // inside the string.
        int start = 0;
        while(start < arrow.length() && arrow.charAt(start) != '1') {
            ++start;
        }
        // The same pattern with its leading zeros cut off. Example: Right and Left give "00100010"
        // and the suffix "100010", and the clause accepts either stored form.
        String arrowSuffix = arrow.toString().substring(start, arrow.toString().length());
        String q = " and ( ";
        q += "linkArrow = '" + arrow.toString() + "' or ";
        q += "linkArrow = '" + arrowSuffix + "') ";
        return q;
    }

    /**
     * Query for the spell or trap category: the shared prefix, the card-type id for the kind, the
     * status and region filters, and the chosen property.
     */
    private String buildSpellTrapQuery(String cardType) {
        String cardName = "";
        String rawCardName = cardNameEditText.getText().toString().trim();
        rawCardName = DatabaseUtils.sqlEscapeString(rawCardName);
        if (rawCardName.length() == 2) {
            cardName = "";
        } else {
            cardName = rawCardName.substring(1, rawCardName.length()-1);
        }
        SelectedValueSource tcgSource = (SelectedValueSource) tcgStatusSpinner.getAdapter();
        String tcgStatus = toStatusCode(tcgSource.getSelectedValue());
        SelectedValueSource ocgSource = (SelectedValueSource) ocgStatusSpinner.getAdapter();
        String ocgStatus = toStatusCode(ocgSource.getSelectedValue());
        String q = "select * from card where (name like '%" + cardName + "%' or passcode = '" + cardName + ((isCardTextChecked()) ? "' or cardText like '%" + cardName + "%')" : "' ) ");
        // "S" selects cardType_id 1; any other argument selects 2.
        q += " and cardType_id = '" + ((cardType == "S") ? 1 : 2 ) +  "' ";
        q += (tcgStatus.equals("-1")) ? "" : " and tcgStatus = '" + tcgStatus + "' ";
        q += (ocgStatus.equals("-1")) ? "" : " and ocgStatus = '" + ocgStatus + "' ";
        q += buildTcgOcgClause();
        // The attribute spinner holds the property list for spell and trap, so its label is looked
        // up as a property id. -1 means «All» and adds no clause.
        int propertyId = DatabaseContract.CardContract.propertyIdOf(((SelectedValueSource)attributeSpinner.getAdapter()).getSelectedValue().trim());
        q += (propertyId == -1) ? "" : " and property_id = '+" + propertyId + "' ";
        return q;
    }

    /**
     * Builds every spinner's list and adapter. It sets the category listener first, so picking a
     * category can show or hide the fields that onCreateView hides straight after this call.
     */
    private void initSpinners(View root) {
        Spinner cardCategory = root.findViewById(R.id.category_spinner);
        cardCategory.setOnItemSelectedListener(this);
        ArrayList<FilterOption> categorys = new ArrayList<>();
        categorys.add(new FilterOption("«All»", -1));
        categorys.add(new FilterOption("Monster Card", R.drawable.mix_monster));
        categorys.add(new FilterOption("Spell Card", R.drawable.card_spell));
        categorys.add(new FilterOption("Trap Card", R.drawable.card_trap));
        this.categoryAdapter = new CardTypeAdapter(getContext(), categorys, cardCategory);

        cardCategory.setAdapter(this.categoryAdapter);

        tcgStatusSpinner = root.findViewById(R.id.tcgstatus_spinner);
        ArrayList<FilterOption> tcgStatusList = new ArrayList<>();
        tcgStatusList.add(new FilterOption("«All»", -1));
        // Unlimited has no icon and uses -1. toStatusCode maps these labels, with "illegal" in
        // lower case, to status codes.
        tcgStatusList.add(new FilterOption("Unlimited", -1));
        tcgStatusList.add(new FilterOption("Forbidden", R.drawable.forbidden));
        tcgStatusList.add(new FilterOption("Limited", R.drawable.limited));
        tcgStatusList.add(new FilterOption("Semi-Limited", R.drawable.semi_limited));
        tcgStatusList.add(new FilterOption("illegal", -1));
        tcgStatusSpinner.setAdapter(new CardTypeAdapter(getContext(), tcgStatusList, tcgStatusSpinner));

        ocgStatusSpinner = root.findViewById(R.id.ocgstatus_spinner);
        // The OCG status spinner is built on the same list object as the TCG one, so both offer
        // the same labels.
        ocgStatusSpinner.setAdapter(new CardTypeAdapter(getContext(), tcgStatusList, ocgStatusSpinner));

        tcgOcgExecSpinner = root.findViewById(R.id.tcgocgexec_spinner);
        ArrayList<FilterOption> executionList = new ArrayList<>();
        executionList.add(new FilterOption("«All»", -1));
        executionList.add(new FilterOption("TCG Only", R.drawable.tcg));
        executionList.add(new FilterOption("OCG Only", R.drawable.ocg));
        tcgOcgExecSpinner.setAdapter(new CardTypeAdapter(getContext(), executionList, tcgOcgExecSpinner));

        attributeSpinner = root.findViewById(R.id.property_attr_spinner);
        // Starts the attribute spinner on the monster attribute list until a category is picked.
        populateAttributeOrProperty('A');

        // Card Type
        cardTypeSpinner = root.findViewById(R.id.cardType_spinner);
        ArrayList<FilterOption> cardTypeList = new ArrayList<>();
        cardTypeList.add(new FilterOption("«All»", -1));
        cardTypeList.add(new FilterOption("Normal Monster", R.drawable.card_normal));
        cardTypeList.add(new FilterOption("Effect Monster", R.drawable.card_effect));
        cardTypeList.add(new FilterOption("Fusion Monster", R.drawable.card_fusion));
        cardTypeList.add(new FilterOption("Ritual Monster", R.drawable.card_ritual));
        cardTypeList.add(new FilterOption("Synchro Monster", R.drawable.card_sycnhro));
        cardTypeList.add(new FilterOption("Xyz Monster", R.drawable.card_xyz));
        cardTypeList.add(new FilterOption("Link Monster", R.drawable.card_link));
        cardTypeSpinner.setAdapter(new CardTypeAdapter(getContext(), cardTypeList, cardTypeSpinner));

        abilitySpinner = root.findViewById(R.id.ability_spinner);
        ArrayList<String> list2 = new ArrayList<String>();
        list2.add("«All»");
        list2.add("Flip");
        list2.add("Union");
        list2.add("Gemini");
        list2.add("Toon");
        list2.add("Spirit");
        // Plain string adapters; these labels must match the strings in applyAbilityFilter and
        // getMonsterTypeId exactly.
        abilitySpinner.setAdapter(new StringSpinnerAdapter(list2, abilitySpinner));

        monsterTypeSpinner = root.findViewById(R.id.monsterType_spinner);
        ArrayList<String> list = new ArrayList<String>();
        list.add("«All»");
        list.add("Machine");
        list.add("Plant");
        list.add("Psychic");
        list.add("Pyro");
        list.add("Reptile");
        list.add("Rock");
        list.add("Sea Serpent");
        list.add("Spellcaster");
        list.add("Thunder");
        list.add("Warrior");
        list.add("Winged Beast");
        list.add("Wyrm");
        list.add("Zombie");
        list.add("Aqua");
        list.add("Beast");
        list.add("Beast-Warrior");
        list.add("Dinosaur");
        list.add("Dragon");
        list.add("Fairy");
        list.add("Fiend");
        list.add("Insect");
        list.add("Fish");
        list.add("Cyberse");
        monsterTypeSpinner.setAdapter(new StringSpinnerAdapter(list, monsterTypeSpinner));
    }

    /**
     * Converts a status label to the letter code stored in tcgStatus and ocgStatus. «All» and any
     * unknown label give "-1", which the builders skip.
     */
    private String toStatusCode(String status) {
        if(status.equals("Unlimited")) {
            return "U";
        }
        else if(status.equals("Forbidden")) {
            return "F";
        }
        else if(status.equals("Limited")) {
            return "L";
        }
        else if(status.equals("Semi-Limited")) {
            return "S";
        }
        else if(status.equals("illegal")) {
            return "IL";
        }
        return "-1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_advance_search, container, false);

        // Spinners come first, and the basic fields start hidden until a category is chosen; the
        // text fields and boxes are bound next.
        initSpinners(rootView);
        setBasicFieldsVisible(false);

        // All of these must be bound before any query is built or the reset button is clicked,
        // because those code paths use the fields without checking them.
        cardNameEditText = rootView.findViewById(R.id.cardName_editText);
        tunerBox = rootView.findViewById(R.id.tuner_box);
        pendulumBox = rootView.findViewById(R.id.pendulum_box);
        levelRankFrom = rootView.findViewById(R.id.levelRank_from);
        levelRankTo = rootView.findViewById(R.id.levelRank_to);

        atkFrom = rootView.findViewById(R.id.atk_from);
        atkTo = rootView.findViewById(R.id.atk_to);
        defFrom = rootView.findViewById(R.id.def_from);
        defTo = rootView.findViewById(R.id.def_to);
        scaleFrom = rootView.findViewById(R.id.scale_from);
        scaleTo = rootView.findViewById(R.id.scale_to);
        linkFrom = rootView.findViewById(R.id.link_from);
        linkTo = rootView.findViewById(R.id.link_to);

        arrowTop = rootView.findViewById(R.id.arrow_top);
        arrowTopRight = rootView.findViewById(R.id.arrow_topRight);
        arrowRight = rootView.findViewById(R.id.arrow_right);
        arrowBottomRight = rootView.findViewById(R.id.arrow_bottomRight);
        arrowBottom = rootView.findViewById(R.id.arrow_bottom);
        arrowBottomLeft = rootView.findViewById(R.id.arrow_bottomLeft);
        arrowLeft = rootView.findViewById(R.id.arrow_left);
        arrowTopLeft = rootView.findViewById(R.id.arrow_topLeft);

        searchButton = rootView.findViewById(R.id.button);
        setupSearchButton();
        setupResetButton();
        return rootView;
    }
    /**
     * GONE removes the monster-only fields from the layout entirely, so the form shrinks for
     * spell, trap and «All».
     */
    public void setAdvancedFieldsVisible(boolean visible) {
        int vs = (visible) ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.relativeLayout5).setVisibility(vs);
        rootView.findViewById(R.id.textView6).setVisibility(vs);
        rootView.findViewById(R.id.textView7).setVisibility(vs);
        rootView.findViewById(R.id.textView8).setVisibility(vs);
        rootView.findViewById(R.id.textView9).setVisibility(vs);
        rootView.findViewById(R.id.textView10).setVisibility(vs);
        rootView.findViewById(R.id.textView11).setVisibility(vs);
        rootView.findViewById(R.id.textView12).setVisibility(vs);
        rootView.findViewById(R.id.textView16).setVisibility(vs);

        rootView.findViewById(R.id.relativeLayout6).setVisibility(vs);
        rootView.findViewById(R.id.relativeLayout7).setVisibility(vs);

        rootView.findViewById(R.id.tuner_box).setVisibility(vs);
        rootView.findViewById(R.id.pendulum_box).setVisibility(vs);

        rootView.findViewById(R.id.atk_from).setVisibility(vs);
        rootView.findViewById(R.id.def_from).setVisibility(vs);
        rootView.findViewById(R.id.levelRank_from).setVisibility(vs);
        rootView.findViewById(R.id.scale_from).setVisibility(vs);

        rootView.findViewById(R.id.atk_to).setVisibility(vs);
        rootView.findViewById(R.id.def_to).setVisibility(vs);
        rootView.findViewById(R.id.levelRank_to).setVisibility(vs);
        rootView.findViewById(R.id.scale_to).setVisibility(vs);

        rootView.findViewById(R.id.link_from).setVisibility(vs);
        rootView.findViewById(R.id.link_to).setVisibility(vs);
        rootView.findViewById(R.id.arrow_container).setVisibility(vs);
    }

    /**
     * Dispatches on the category label; any label other than the three checked here, meaning
     * Monster Card, gets the monster query.
     */
    public String getSearchQuery() {
        if(categoryAdapter.getSelectedValue().equals("«All»")) {
            return buildSimpleQuery();
        }
        if(categoryAdapter.getSelectedValue().equals("Spell Card")) {
            return buildSpellTrapQuery("S");
        }
        if(categoryAdapter.getSelectedValue().equals("Trap Card")) {
            return buildSpellTrapQuery("T");
        }
        // The monster query is built once for the debug log and again for the return value; both
        // read the same widget state.
        Log.d("conanG", buildAdvancedQuery());
        return buildAdvancedQuery();
    }

    /**
     * Must run after searchButton is bound in onCreateView. It installs one of two click handlers,
     * and both hide the keyboard before passing the query on.
     */
    public void setupSearchButton() {
        // An "isFilter" argument set to true makes this fragment a filter inside AddCardActivity:
        // the button reads "Filter" and sends the query string to that activity.
        if(getArguments() != null) {
            if(getArguments().getBoolean("isFilter", false)) {
                searchButton.setText("Filter");
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getContext() != null ) {
                            Utils.hideKeyboard(getActivity());
                            ((AddCardActivity) getContext()).filterCards(getSearchQuery());
                        }
                    }
                });
                return;
            }
        }
        // Otherwise the fragment is expected to sit inside an AdvancedSearchFragment parent, and
        // the click only asks that parent to search; nothing happens when there is no parent.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null ) {
                    Utils.hideKeyboard(getActivity());
                    ((AdvancedSearchFragment) getParentFragment()).performSearch(true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * INVISIBLE, unlike the GONE used for the advanced fields, keeps the basic row's space in the
     * layout while it is hidden.
     */
    public void setBasicFieldsVisible(boolean visible) {
        int vs = (visible) ? View.VISIBLE : View.INVISIBLE;
        rootView.findViewById(R.id.relativeLayout4).setVisibility(vs);
        rootView.findViewById(R.id.textView5).setVisibility(vs);
    }
}
