/*
 * Drives a card-maker form: spinners pick the card frame, attribute or spell/trap property, level
 * or rank, pendulum scale and link rating, checkboxes pick link arrows, and two color-picker
 * dialogs store name and lore colors in fields. Choosing a frame calls onItemSelected, which shows
 * or hides the monster, pendulum and link widgets and swaps the attribute/property and level/rank
 * lists. buildCardBundle later reads every widget and turns the selections into numeric codes in a
 * Bundle. onCreateView must run first, because every other method reaches its views through
 * rootView.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.AdvanceSearchFragment.FilterOption;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Used as the frame spinner's selection listener; the other spinners get no listener here and are
 * only read when the bundle is built.
 */
public class CardMakerFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Adapter for the frame list; getFrameDrawable and the type checks in onItemSelected both read
     * it.
     */
    private CardTypeAdapter cardTypeAdapter;
    /**
     * Kept as fields so buildCardBundle can read their current selections.
     */
    private CardTypeAdapter levelAdapter;
    private CardTypeAdapter scaleAdapter;
    private CardTypeAdapter linkAdapter;
    /**
     * One spinner shared by two lists, attributes for monsters and properties for spells and
     * traps, so which code is meaningful depends on the list loaded last.
     */
    private Spinner attrSpinner;
    private View rootView;
    /**
     * -1 marks a color that was never picked; the picker dialogs then open on black.
     */
    private int nameColor = -1, loreColor = -1;

    /**
     * Passing 'A' loads the six attributes; any other character loads the seven properties. The
     * label strings here must match the cases in getAttributeCode and getPropertyCode exactly.
     */
    private void setAttrOrPropertyOptions(char type){
        TextView label = (TextView) rootView.findViewById(R.id.textView2);

        if(type == 'A') {
            ArrayList<FilterOption> items = new ArrayList<>();
            label.setText("Attribute:");

            items.add(new FilterOption("Dark", R.drawable.attr_dark));
            items.add(new FilterOption("Earth", R.drawable.attr_earth));
            items.add(new FilterOption("Fire", R.drawable.attr_fire));
            items.add(new FilterOption("Water", R.drawable.attr_water));
            items.add(new FilterOption("Wind", R.drawable.attr_wind));
            items.add(new FilterOption("Light", R.drawable.attr_light));

            // A fresh adapter replaces the previous one on every call, so the user's earlier
            // choice in this spinner is lost.
            CardTypeAdapter attrAdapter = new CardTypeAdapter(getContext(), items,
                                             attrSpinner);
            attrSpinner.setAdapter(attrAdapter);
        }
        else{
            ArrayList<FilterOption> items = new ArrayList<>();
            label.setText("Property:");

            items.add(new FilterOption("Normal", R.drawable.property_normal));
            items.add(new FilterOption("Continuous", R.drawable.property_continuous));
            items.add(new FilterOption("Field", R.drawable.property_field));
            items.add(new FilterOption("Equip", R.drawable.property_equip));
            items.add(new FilterOption("Ritual", R.drawable.property_ritual));
            items.add(new FilterOption("Quick-Play", R.drawable.property_quick_play));
            items.add(new FilterOption("Counter", R.drawable.property_counter));

            CardTypeAdapter propertyAdapter = new CardTypeAdapter(getContext(), items,
                                               attrSpinner);
            attrSpinner.setAdapter(propertyAdapter);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden arrow widgets keep their space and the layout
     * does not shift.
     */
    private void setArrowsVisible(boolean value){
        int mode;
        if(value) mode = View.VISIBLE;
        else mode = View.INVISIBLE;

        rootView.findViewById(R.id.arrow_container).setVisibility(mode);
        rootView.findViewById(R.id.textView3).setVisibility(mode);
        rootView.findViewById(R.id.relativeLayout6).setVisibility(mode);

    }

    /**
     * Both listeners run the same dialog flow. Only onOk writes a color, so cancelling keeps the
     * previous value.
     */
    private void setupColorPickers(){
        rootView.findViewById(R.id.nameColorPicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int defaultColor;
                // Before any pick the dialog opens on black. After a pick it reopens on the last
                // chosen color.
                if (nameColor == -1) defaultColor = Color.BLACK;
                else defaultColor = nameColor;

                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), defaultColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        Log.d("colorPicker", "onOk(): " + color);
                        // Stored only in this field; the caller reads it back through getNameColor
                        // when building the card.
                        nameColor = color;
                    }
                });
                dialog.show();
            }
        });

        rootView.findViewById(R.id.loreColorPicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int defaultColor;
                if(loreColor == -1) defaultColor = Color.BLACK;
                else defaultColor = loreColor;

                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), defaultColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        Log.d("colorPicker", "onOk(): " + color);
                        loreColor = color;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Hides the same stat views as setMonsterFields(true), plus the arrow label and its sibling
     * layout, which setMonsterFields never touches. onCreateView therefore needs both calls to
     * start in a clean spell layout.
     */
    private void hideStatFields(){
        rootView.findViewById(R.id.atk_editText).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.def_editText).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.level_rank_head).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.scale_head).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.relativeLayout2).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.relativeLayout3).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.arrow_container).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.relativeLayout6).setVisibility(View.INVISIBLE);

    }

    /**
     * Builds eight characters in clockwise order starting at the top, '1' for each checked box.
     * For example, top and bottom-right checked gives "10010000".
     */
    private String getLinkArrows(){
        StringBuilder arrows = new StringBuilder("00000000");
        CheckBox top = (CheckBox)rootView.findViewById(R.id.arrow_top),
                 topRight = (CheckBox)rootView.findViewById(R.id.arrow_topRight),
                 right = (CheckBox)rootView.findViewById(R.id.arrow_right),
                 bottomRight = (CheckBox)rootView.findViewById(R.id.arrow_bottomRight),
                 bottom = (CheckBox)rootView.findViewById(R.id.arrow_bottom),
                 bottomLeft = (CheckBox)rootView.findViewById(R.id.arrow_bottomLeft),
                 left = (CheckBox)rootView.findViewById(R.id.arrow_left),
                 topLeft = (CheckBox)rootView.findViewById(R.id.arrow_topLeft);

        if(top.isChecked()) arrows.setCharAt(0, '1');
        if(topRight.isChecked()) arrows.setCharAt(1, '1');
        if(right.isChecked()) arrows.setCharAt(2, '1');
        if(bottomRight.isChecked()) arrows.setCharAt(3, '1');
        if(bottom.isChecked()) arrows.setCharAt(4, '1');
        if(bottomLeft.isChecked()) arrows.setCharAt(5, '1');
        if(left.isChecked()) arrows.setCharAt(6, '1');
        if(topLeft.isChecked()) arrows.setCharAt(7, '1');

        return arrows.toString();
    }

    /**
     * Maps the selected property label to a number, e.g. "Field" gives 2. While the spinner holds
     * the attribute list, no case matches and the result is -1.
     */
    private int getPropertyCode(){
        switch(((CardTypeAdapter)
                (attrSpinner.getAdapter())).getSelectedValue()){
            case "Normal": return 7;
            case "Continuous": return 5;
            case "Field": return 2;
            case "Equip": return 1;
            case "Ritual": return 4;
            case "Quick-Play": return 3;
            case "Counter": return 6;

            default: return -1;
        }
    }

    /**
     * Maps the selected attribute label to a number, e.g. "Water" gives 7. While the spinner holds
     * the property list, no case matches and the result is -1.
     */
    private int getAttributeCode(){
        switch(((CardTypeAdapter)
                (attrSpinner.getAdapter())).getSelectedValue()){
            case "Dark": return 1;
            case "Earth": return 2;
            case "Fire": return 3;
            case "Water": return 7;
            case "Wind": return 5;
            case "Light": return 4;

            default: return -1;
        }
    }

    /**
     * Each label must stay identical to one added in setupSpinners. A label with no case here
     * makes the bundle carry frame -1.
     */
    private int getFrameDrawable(){
        switch(cardTypeAdapter.getSelectedValue()){
            case "Spell Card": return R.drawable.card_spell;
            case "Trap Card": return R.drawable.card_trap;
            case "Normal Monster": return R.drawable.card_normal;
            case "Effect Monster": return R.drawable.card_effect;
            case "Fusion Monster": return R.drawable.card_fusion;
            case "Ritual Monster": return R.drawable.card_ritual;
            case "Synchro Monster": return R.drawable.card_sycnhro;
            case "Xyz Monster": return R.drawable.card_xyz;
            case "Pendulum Normal": return R.drawable.card_pendulum_normal;
            case "Pendulum Effect": return R.drawable.card_pendulum_effect;
            case "Pendulum Fusion": return R.drawable.card_pendulum_fusion;
            case "Pendulum Synchro": return R.drawable.card_pendulum_synchro;
            case "Pendulum Xyz": return R.drawable.card_pendulum_xyz;
            case "Link Monster": return R.drawable.card_link;
            case "Anime Spell": return R.drawable.cardjp_spell;
            case "Anime Trap": return R.drawable.cardjp_trap;
            case "Anime Effect": return R.drawable.cardjp_effect;
            case "Anime Normal": return R.drawable.cardjp_normal;
            case "Anime Fusion": return R.drawable.cardjp_fusion;
            case "Anime Ritual": return R.drawable.cardjp_ritual;
            case "Anime Synchro": return R.drawable.cardjp_synchro;
            case "Anime Xyz": return R.drawable.cardjp_xyz;

            default: return -1;
        }
    }

    /**
     * attrSpinner must be assigned before setAttrOrPropertyOptions('A') runs, because that method
     * sets its adapter.
     */
    private void setupSpinners(){
        Spinner spinner = (Spinner) rootView.findViewById(R.id.cardFrame_spinner);
        // Registering this fragment makes every later frame change go through onItemSelected.
        spinner.setOnItemSelectedListener(this);

        ArrayList<FilterOption> items = new ArrayList<>();

        //adding card frame drawables
        items.add(new FilterOption("Spell Card", R.drawable.card_spell));
        items.add(new FilterOption("Trap Card", R.drawable.card_trap));
        items.add(new FilterOption("Normal Monster", R.drawable.card_normal));
        items.add(new FilterOption("Effect Monster", R.drawable.card_effect));
        items.add(new FilterOption("Fusion Monster", R.drawable.card_fusion));
        items.add(new FilterOption("Ritual Monster", R.drawable.card_ritual));
        items.add(new FilterOption("Synchro Monster", R.drawable.card_sycnhro));
        items.add(new FilterOption("Xyz Monster", R.drawable.card_xyz));
        items.add(new FilterOption("Pendulum Normal", R.drawable.card_pendulum_normal));
        items.add(new FilterOption("Pendulum Effect", R.drawable.card_pendulum_effect));
        items.add(new FilterOption("Pendulum Fusion", R.drawable.card_pendulum_fusion));
        items.add(new FilterOption("Pendulum Synchro", R.drawable.card_pendulum_synchro));
        items.add(new FilterOption("Pendulum Xyz", R.drawable.card_pendulum_xyz));
        items.add(new FilterOption("Link Monster", R.drawable.card_link));
        items.add(new FilterOption("Anime Spell", R.drawable.cardjp_spell));
        items.add(new FilterOption("Anime Trap", R.drawable.cardjp_trap));
        items.add(new FilterOption("Anime Effect", R.drawable.cardjp_effect));
        items.add(new FilterOption("Anime Normal", R.drawable.cardjp_normal));
        items.add(new FilterOption("Anime Fusion", R.drawable.cardjp_fusion));
        items.add(new FilterOption("Anime Ritual", R.drawable.cardjp_ritual));
        items.add(new FilterOption("Anime Synchro", R.drawable.cardjp_synchro));
        items.add(new FilterOption("Anime Xyz", R.drawable.cardjp_xyz));

        cardTypeAdapter = new CardTypeAdapter(getContext(), items,
                                             spinner);

        spinner.setAdapter(cardTypeAdapter);

        attrSpinner =  (Spinner) rootView.findViewById(R.id.attr_spinner);
        setAttrOrPropertyOptions('A');

        Spinner levelSpinner = (Spinner) rootView.findViewById(R.id.level_spinner);

        items = new ArrayList<>();
        // Values are the strings "1" to "12", which buildCardBundle parses back into int.
        for (int i = 1; i <= 12; ++i) items.add(new FilterOption(i + "", R.drawable.level2));

        levelAdapter = new CardTypeAdapter(getContext(), items,
                                           levelSpinner);
        levelSpinner.setAdapter(levelAdapter);

        Spinner scaleSpinner = (Spinner) rootView.findViewById(R.id.scale_spinner);

        items = new ArrayList<>();
        for (int i = 1; i <= 12; ++i) items.add(new FilterOption(i + "", R.drawable.scale_left));

        scaleAdapter = new CardTypeAdapter(getContext(), items,
                                           scaleSpinner);
        scaleSpinner.setAdapter(scaleAdapter);

        Spinner linkSpinner = (Spinner) rootView.findViewById(R.id.link_spinner);

        items = new ArrayList<>();
        for (int i = 1; i <= 12; ++i) items.add(new FilterOption(i + "", R.drawable.arrow_fill));

        linkAdapter = new CardTypeAdapter(getContext(), items,
                                          linkSpinner);
        linkSpinner.setAdapter(linkAdapter);

    }

    /**
     * ATK field visibility serves as the flag for whether the form is in monster mode.
     * setMonsterFields is the only method here that toggles it back on.
     */
    private boolean isStatVisible(){
        return rootView.findViewById(R.id.atk_editText).getVisibility() == View.VISIBLE;
    }

    /**
     * Detects rank mode from the label text. It relies on setLevelOrRank writing exactly "Rank:".
     */
    private boolean isRankMode(){
        TextView text = (TextView) rootView.findViewById(R.id.level_rank_head);
        return text.getText().toString().equals("Rank:");
    }

    /**
     * Rebuilds the 1 to 12 list with the rank or level icon. The new adapter is set directly on
     * the spinner; the levelAdapter field is not reassigned here.
     */
    private void setLevelOrRank(boolean rank){
        int iconId;
        if(rank){
            iconId = R.drawable.rank1;
            ((TextView)rootView.findViewById(R.id.level_rank_head)).setText("Rank:");
        }
        else{
            iconId = R.drawable.level2;
            ((TextView)rootView.findViewById(R.id.level_rank_head)).setText("Level:");
        }

        Spinner spinner = (Spinner)rootView.findViewById(R.id.level_spinner);
        ArrayList<FilterOption> items = new ArrayList<>();
        items.add(new FilterOption("1", iconId));
        items.add(new FilterOption("2", iconId));
        items.add(new FilterOption("3", iconId));
        items.add(new FilterOption("4", iconId));
        items.add(new FilterOption("5", iconId));
        items.add(new FilterOption("6", iconId));
        items.add(new FilterOption("7", iconId));
        items.add(new FilterOption("8", iconId));
        items.add(new FilterOption("9", iconId));
        items.add(new FilterOption("10", iconId));
        items.add(new FilterOption("11", iconId));
        items.add(new FilterOption("12", iconId));
        spinner.setAdapter(new CardTypeAdapter(getContext(), items, attrSpinner));
    }

    /**
     * true switches to spell/trap mode: property list, stat widgets hidden. false switches to
     * monster mode: attribute list, stats shown. It also sets arrow_container and the scale
     * widgets, so callers follow it with setArrowsVisible and setPendulumFields to fix them for
     * the chosen frame.
     */
    private void setMonsterFields(boolean remove){
        char description;
        int status;

        if(remove){
            status = View.INVISIBLE;
            description = 'S';
        }
        else{
            status = View.VISIBLE;
            description = 'A';
        }

        setAttrOrPropertyOptions(description);
        rootView.findViewById(R.id.atk_editText).setVisibility(status);
        rootView.findViewById(R.id.def_editText).setVisibility(status);
        rootView.findViewById(R.id.level_rank_head).setVisibility(status);
        rootView.findViewById(R.id.relativeLayout3).setVisibility(status);
        rootView.findViewById(R.id.scale_head).setVisibility(status);
        rootView.findViewById(R.id.relativeLayout2).setVisibility(status);
        rootView.findViewById(R.id.arrow_container).setVisibility(status);
    }

    /**
     * The pendulum text box becomes GONE rather than INVISIBLE, so it gives up its space when
     * hidden. The scale widgets stay INVISIBLE and keep theirs.
     */
    private void setPendulumFields(boolean show){
        if(show){
            rootView.findViewById(R.id.scale_head).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.relativeLayout2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.pendulumText).setVisibility(View.VISIBLE);
        }
        else{
            rootView.findViewById(R.id.scale_head).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.relativeLayout2).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.pendulumText).setVisibility(View.GONE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        rootView = inflater.inflate(R.layout.fragment_card_maker, null);

        rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing when this fragment is not nested. Otherwise it assumes the parent
                // is a CardMakerPagerFragment and switches it to the result page.
                if(getParentFragment() != null) {
                    Utils.hideKeyboard(getActivity());
                    ((CardMakerPagerFragment) getParentFragment()).showResultPage();
                }
            }
        });

        // Order matters: the spinners must exist before setMonsterFields(true) sets the property
        // list, and hideStatFields then hides the arrow views that setMonsterFields leaves alone.
        setupColorPickers();
        setupSpinners();
        setMonsterFields(true);
        hideStatFields();

        return rootView;
    }

    /**
     * Returns -1 until the lore color dialog has been confirmed once.
     */
    public int getLoreColor(){
        return loreColor;
    }

    /**
     * Reads the current widget state into a Bundle under fixed keys. Unset numeric choices become
     * -1, and empty ATK/DEF become 0.
     */
    public Bundle buildCardBundle(){
        Bundle cardBundle = new Bundle();
        
        String name = ((EditText)rootView.findViewById(R.id.cardName_editText)).getText().toString().trim(),
               passcode = ((EditText)rootView.findViewById(R.id.passcode_editText)).getText().toString().trim(),
               atkTemp = ((EditText)rootView.findViewById(R.id.atk_editText)).getText().toString().trim(),
               defTemp = ((EditText)rootView.findViewById(R.id.def_editText)).getText().toString().trim();
        
        // Empty or decimal input ("1.5") keeps 0. Other text, such as a minus sign alone or a
        // number beyond int range, still reaches Integer.parseInt, which throws
        // NumberFormatException.
        int atk = 0, def = 0;
        if(!atkTemp.equals("") && !atkTemp.contains(".")) atk = Integer.parseInt(atkTemp);
        if(!defTemp.equals("") && !defTemp.contains(".")) def = Integer.parseInt(defTemp);
        
        String lore = ((EditText)rootView.findViewById(R.id.cardText)).getText().toString().trim(),
               pendulumLore = ((EditText)rootView.findViewById(R.id.pendulumText)).getText().toString().trim();
        
        // All three codes are computed whatever the frame. For a spell frame the attribute code is
        // normally -1, and for a monster frame the property code is.
        int frameDrawable = getFrameDrawable(), attributeCode = getAttributeCode(),
            propertyCode = getPropertyCode();

        // -1 stands for no selection. Otherwise a label such as "4" becomes 4.
        int levelOrRank = levelAdapter.getSelectedValue().equals("") ? -1 : Integer.parseInt(levelAdapter.getSelectedValue());
        int scale = scaleAdapter.getSelectedValue() == "" ? -1 : Integer.parseInt(scaleAdapter.getSelectedValue());
        int link = linkAdapter.getSelectedValue() == "" ? -1 : Integer.parseInt(linkAdapter.getSelectedValue());

        // Read even when the arrows are hidden, so non-link cards can still carry checked arrows.
        String linkArrows = getLinkArrows();

        cardBundle.putString("name", name);
        cardBundle.putString("passcode", passcode);
        cardBundle.putInt("atk", atk);
        cardBundle.putInt("def", def);
        cardBundle.putInt("frame", frameDrawable);
        cardBundle.putInt("attr", attributeCode);
        cardBundle.putInt("property", propertyCode);
        cardBundle.putString("lore", lore);
        cardBundle.putString("pendulumLore", pendulumLore);
        cardBundle.putInt("level_rank", levelOrRank);
        cardBundle.putInt("scale", scale);
        cardBundle.putInt("link", link);
        cardBundle.putString("linkArrows", linkArrows);


        return cardBundle;
    }

    /**
     * First picks the visible widget set from the frame kind: spell/trap, pendulum, link, or other
     * monster. Then it switches the level list to rank for Xyz frames and back for the rest,
     * skipping the rebuild when the label already matches.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if(cardTypeAdapter.isSpell(position) || cardTypeAdapter.isTrap(position)){
            // Guarded so that moving between spell and trap frames does not rebuild the property
            // list and reset its selection.
            if(isStatVisible()) {
                setMonsterFields(true);
                setArrowsVisible(false);
                setPendulumFields(false);
            }
        }
        else if(cardTypeAdapter.isPendulum(position)){
            // Only leaves spell/trap mode when needed, so switching between monster frames keeps
            // the chosen attribute.
            if(!isStatVisible()) setMonsterFields(false);
            setArrowsVisible(false);
            // Pendulum frames show the scale and pendulum text. Arrows stay hidden because
            // setMonsterFields(false) may have just shown their container.
            setPendulumFields(true );

        } 
        else if(cardTypeAdapter.isLink(position)) {
            if(!isStatVisible()) setMonsterFields(false);
            // Link frames are the only branch that shows the arrow widgets.
            setArrowsVisible(true);
            setPendulumFields(false);
        }
        else{
            if(!isStatVisible()) setMonsterFields(false);
            setArrowsVisible(false);
            setPendulumFields(false);
        }

        //switch between level and rank if needed
        if(cardTypeAdapter.isXyz(position) && !isRankMode()) setLevelOrRank(true);
        else if(!cardTypeAdapter.isXyz(position) && isRankMode()) setLevelOrRank(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returns -1 until the name color dialog has been confirmed once.
     */
    public int getNameColor(){
        return nameColor;
    }
}
