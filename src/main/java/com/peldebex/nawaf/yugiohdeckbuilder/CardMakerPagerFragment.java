/*
 * Hosts a two-page pager, with the card maker form on page 0 and the rendered result on page 1.
 * The host activity routes work through this fragment. showResultPage builds a bundle from the
 * form and hands it to the result page, and onImageCropped passes a cropped art image to the same
 * page. The adapter keeps its references to both page fragments current after restores.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImage;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

public class CardMakerPagerFragment extends Fragment {

    private ViewPager pager;
    private CardMakerPagerAdapter pagerAdapter;

    /**
     * The host context must be a MainActivity, and the title is set only when an action bar
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getContext()).resetToolbar();
        if (((MainActivity)getContext()).getSupportActionBar() != null)
            ((MainActivity)getContext()).getSupportActionBar().setTitle("Card Maker");

        View view = inflater.inflate(R.layout.fragment_pager_advsearch, container, false);
        setupPager(view);
        return view;
    }

    // set up the view pager with the form and result pages
    private void setupPager(View view) {
        pager = (ViewPager) view.findViewById(R.id.fragment_view_pager);
        PagerTabStrip viewPagerTabStrip = (PagerTabStrip) view.findViewById(R.id.pager_strip);
        viewPagerTabStrip.setTextColor(Color.WHITE);
        viewPagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new CardMakerPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    /**
     * This getter and the next one only delegate to the form page, and both need setupPager to
     * have run.
     */
    public int getLoreColor() {
        CardMakerFragment fragment = pagerAdapter.cardMakerForm;
        return fragment.getLoreColor();
    }

    public int getNameColor() {
        CardMakerFragment fragment = pagerAdapter.cardMakerForm;
        return fragment.getNameColor();
    }

    public void showResultPage() {
        // Switches to the result page, then renders the card from the form's current values.
        pager.setCurrentItem(1);
        // show card
        pagerAdapter.resultFragment.showCard(pagerAdapter.cardMakerForm.buildCardBundle());

    }

    /**
     * Acts only on a successful crop from the CropImage request code; any other result is ignored.
     */
    public void onImageCropped(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            Uri artUri = result.getUri();
            pagerAdapter.resultFragment.setArtImage(artUri);
        }
    }

    /**
     * Creates both pages up front, so getItem returns the same two instances each time.
     */
    public static class CardMakerPagerAdapter extends FragmentPagerAdapter {

        private CardMakerFragment cardMakerForm;
        private CardMakerResultFragment resultFragment;

        public CardMakerPagerAdapter(FragmentManager fm) {
            super(fm);
            cardMakerForm = new CardMakerFragment();
            resultFragment = new CardMakerResultFragment();

            // set initial bundle
            Bundle cardFrame = new Bundle();
            // Gives the result page frame "1" as its starting arguments, before the form has
            // produced any bundle.
            cardFrame.putString("frame", "1");
            resultFragment.setArguments(cardFrame);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return cardMakerForm;
                case 1:
                    return resultFragment;
            }
            // Only positions 0 and 1 exist, matching getCount.
            return null;
        }

        // after a rotation or restore the pager shows the pages the fragment manager kept, so act on those
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Any position other than 0 is treated as the result page, which holds because the
            // count is 2.
            if (position == 0) {
                cardMakerForm = (CardMakerFragment) fragment;
            } else {
                resultFragment = (CardMakerResultFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Card Maker Form";
                case 1:
                    return "Result";
            }
            return null;
        }
    }
}
