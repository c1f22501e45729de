/*
 * Adds tab titles to CommonPagerAdapter, matching titles to fragments by index.
 */
package com.valritro.yooo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * Fragment pages with titles; titles[i] names page i for the tab layout.
 */
public class PagerFragmentAdapter extends CommonPagerAdapter {
    private String[] mTitles;

    public PagerFragmentAdapter(FragmentManager fm, String[] titles, ArrayList<Fragment> fragments) {
        super(fm, fragments);
        mTitles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array needs at least one entry per page, or this index is out of bounds.
        return mTitles[position];
    }
}
