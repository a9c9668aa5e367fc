package com.peldebex.nawaf.yugiohdeckbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

public class DeckCloudFragment2 extends android.support.v4.app.i {
    private CloudPagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    public View a(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (k() != null) {
            MainActivity activity = (MainActivity) k();
            activity.o();
            activity.t();

            if(activity.i() != null)
            {
                activity.i().a(R.string.deck_clound);
            }
        }



        View view = inflater.inflate(R.layout.fragment_pager_advsearch, container, false);



        adapter = new CloudPagerAdapter(p());

        viewPager = (ViewPager)view.findViewById(R.id.fragment_view_pager);

        //set pager strip text color and highlight
        PagerTabStrip tabStrip = (PagerTabStrip)view.findViewById(R.id.pager_strip);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setTabIndicatorColor(n().getColor(R.color.colorAccent));

        viewPager.setAdapter(adapter);

        //make the cloud fragment the primary item
        adapter.b(null, 0, adapter.cloudFragment);

        return view;
    }

    //select first tab
    public void selectFirstTab() {
        viewPager.setCurrentItem(0);
    }

    //show or toggle the cloud fragment's filter depending on the selected tab
    public void loadCurrentTab()
    {
        if(viewPager.getCurrentItem() != 0)
        {
            adapter.cloudFragment.showFilter();
            return;
        }
        adapter.cloudFragment.toggleFilter();
    }

    //pass the last clicked deck state to each fragment
    public void applyFilter(boolean clearAdapter, boolean isHolderOpen, int lastPosition)
    {

        if(adapter == null)
        {
            return;
        }

        if(adapter.cloudFragment != null)
        {
            //update last clicked deck position
            adapter.cloudFragment.updateLastClickedDeck(clearAdapter, isHolderOpen, lastPosition);
        }

        if(adapter.sharedFragment != null)
        {
            //update last clicked deck position
            adapter.sharedFragment.updateLastClickedDeck(clearAdapter, isHolderOpen, lastPosition);
        }

        if(adapter.ratedFragment != null)
        {
            //update last clicked deck position
            adapter.ratedFragment.updateLastClickedDeck(clearAdapter, isHolderOpen, lastPosition);
        }
    }

    public class CloudPagerAdapter extends android.support.v4.app.r {
        private DeckCloudFragment cloudFragment;
        private DeckCloudFragment sharedFragment;
        private DeckCloudFragment ratedFragment;

        CloudPagerAdapter(android.support.v4.app.n fm) {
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
        public android.support.v4.app.i a( final int position )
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
            return null;
        }

        @Override
        public int b()
        {
            return 3;
        }

        @Override
        public CharSequence c(final int position )
        {
            CharSequence charSequence = null;

            switch(position)
            {
                case 0:
                    charSequence = DeckCloudFragment2.this.a(R.string.cloud);
                    break;
                case 1:
                    charSequence = DeckCloudFragment2.this.a(R.string.my_shared);
                    break;
                case 2:
                    charSequence = DeckCloudFragment2.this.a(R.string.My_Rated);
                    break;
            }
            return charSequence;
        }
    }
}
