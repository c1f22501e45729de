/*
 * Serves a fixed list of ready-made fragments to a ViewPager by position, with the list's size as
 * the page count.
 */
package com.valritro.yooo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Fragment pages without titles.
 */
public class CommonPagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list, held by reference; getItem is asked only for pages whose fragment the
     * manager does not already hold.
     */
    private ArrayList<Fragment> mFragments;

    public CommonPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
