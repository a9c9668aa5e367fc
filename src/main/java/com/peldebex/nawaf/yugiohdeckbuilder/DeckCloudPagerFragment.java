/*
 * Shows three DeckCloudFragment tabs in a ViewPager with a tab strip: tab 0 in the default mode,
 * tab 1 in shared mode and tab 2 in rated mode. When the view is created, it resets the hosting
 * MainActivity's toolbar, shows its filters and sets its title, then builds the inner adapter that
 * holds one reference per tab. The outer methods pass filter presses and last-clicked-deck updates
 * through those references. selectFirstTab and toggleFilter need onCreateView to have run first,
 * while updateLastClickedDeck returns early if it has not.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

public class DeckCloudPagerFragment extends Fragment {
    private CloudPagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getContext() != null) {
            // The cast requires the fragment to be hosted by MainActivity; any other host throws
            // ClassCastException here.
            MainActivity activity = (MainActivity) getContext();
            activity.resetToolbar();
            activity.showFilters();

            if(activity.getSupportActionBar() != null)
            {
                activity.getSupportActionBar().setTitle(R.string.deck_clound);
            }
        }



        View view = inflater.inflate(R.layout.fragment_pager_advsearch, container, false);



        // The child fragment manager nests the tab fragments inside this fragment, so they are
        // saved and restored along with it.
        adapter = new CloudPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager)view.findViewById(R.id.fragment_view_pager);

        //set pager strip text color and highlight
        PagerTabStrip tabStrip = (PagerTabStrip)view.findViewById(R.id.pager_strip);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));

        viewPager.setAdapter(adapter);

        //make the cloud fragment the primary item
        adapter.setPrimaryItem(null, 0, adapter.cloudFragment);

        return view;
    }

    //select first tab
    public void selectFirstTab() {
        viewPager.setCurrentItem(0);
    }

    //show or toggle the cloud fragment's filter depending on the selected tab
    public void toggleFilter()
    {
        // On tab 1 or 2 the tab-0 fragment's filter is only ever shown, never hidden; only on tab
        // 0 does a press flip it.
        if(viewPager.getCurrentItem() != 0)
        {
            adapter.cloudFragment.showFilter();
            return;
        }
        adapter.cloudFragment.toggleFilter();
    }

    //pass the last clicked deck state to each fragment
    public void updateLastClickedDeck(boolean isFlagged, boolean isRated, int score)
    {

        // The adapter is null until onCreateView runs, so updates that arrive before the view
        // exists are dropped.
        if(adapter == null)
        {
            return;
        }

        // Each tab is checked separately and all three receive the same values.
        if(adapter.cloudFragment != null)
        {
            //update last clicked deck position
            adapter.cloudFragment.updateLastClickedDeck(isFlagged, isRated, score);
        }

        if(adapter.sharedFragment != null)
        {
            //update last clicked deck position
            adapter.sharedFragment.updateLastClickedDeck(isFlagged, isRated, score);
        }

        if(adapter.ratedFragment != null)
        {
            //update last clicked deck position
            adapter.ratedFragment.updateLastClickedDeck(isFlagged, isRated, score);
        }
    }

    public class CloudPagerAdapter extends FragmentPagerAdapter {
        private DeckCloudFragment cloudFragment;
        private DeckCloudFragment sharedFragment;
        private DeckCloudFragment ratedFragment;

        /**
         * All three fragments are created up front, and shared and rated mode are set before the
         * pager attaches them.
         */
        CloudPagerAdapter(FragmentManager fm) {
            super(fm);
            //create fragments
            cloudFragment = new DeckCloudFragment();
            sharedFragment = new DeckCloudFragment();
            //set shared deck to shared mode
            sharedFragment.setSharedMode();
            ratedFragment = new DeckCloudFragment();
            //set rated deck to rated mode
            ratedFragment.setRatedMode();
        }

        @Override
        public Fragment getItem( final int position )
        {
            switch(position)
            {
                case 0:
                    return cloudFragment;
                case 1:
                    return sharedFragment;
                case 2:
                    return ratedFragment;
            }
            // getCount keeps the pager within positions 0 to 2, so null is reached only by a
            // direct call with another position.
            return null;
        }

        // a tab the child fragment manager kept or restored takes the place of the new one
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Keeping the fields in step with the instances actually attached lets toggleFilter
            // and updateLastClickedDeck reach fragments that have views. Any position other than 0
            // or 1 is stored as the rated tab.
            DeckCloudFragment fragment = (DeckCloudFragment) super.instantiateItem(container, position);
            if (position == 0)
                cloudFragment = fragment;
            else if (position == 1)
                sharedFragment = fragment;
            else
                ratedFragment = fragment;
            return fragment;
        }

        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(final int position )
        {
            // Stays null for a position outside 0 to 2, which leaves that tab untitled.
            CharSequence charSequence = null;

            switch(position)
            {
                case 0:
                    charSequence = DeckCloudPagerFragment.this.getString(R.string.cloud);
                    break;
                case 1:
                    charSequence = DeckCloudPagerFragment.this.getString(R.string.my_shared);
                    break;
                case 2:
                    charSequence = DeckCloudPagerFragment.this.getString(R.string.My_Rated);
                    break;
            }
            return charSequence;
        }
    }
}
