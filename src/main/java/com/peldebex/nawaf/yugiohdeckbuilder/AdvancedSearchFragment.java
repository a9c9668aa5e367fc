package com.peldebex.nawaf.yugiohdeckbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

/**
 * Holds the advanced search form (AdvanceSearchFragment) and shows the cards its query selects.
 */
public class AdvancedSearchFragment extends Fragment {
    private AdvanceSearchFragment form;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).resetToolbar();
        if (((MainActivity) getActivity()).getSupportActionBar() != null)
            ((MainActivity) getActivity()).getSupportActionBar().setTitle("Advanced Search");
        View view = inflater.inflate(R.layout.fragment_advanced_search, container, false);
        // back from the result list the child form comes back with what was entered
        if (form == null) // after a rotation or a restore: the form the child manager restored
            form = (AdvanceSearchFragment) getChildFragmentManager().findFragmentById(R.id.advanced_search_form);
        if (form == null) {
            form = new AdvanceSearchFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.advanced_search_form, form).commit();
        }
        return view;
    }

    // shows the result list; with addToBackStack the back button returns to the form
    public void performSearch(boolean addToBackStack) {
        FavoriteFragment results = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putString("query", form.getSearchQuery());
        results.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.fragment_container, results);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }
}
