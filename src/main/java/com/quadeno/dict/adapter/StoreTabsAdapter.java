/*
 * Provides two fixed tabs for the dictionary store pages: local dictionaries at position 0 and
 * online dictionaries at position 1. Both fragments are created once in the constructor and
 * returned for every request.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quadeno.dict.app.R;
import com.quadeno.dict.fragment.LocalDictsFragment;
import com.quadeno.dict.fragment.OnlineDictsFragment;

public class StoreTabsAdapter extends FragmentPagerAdapter {

    private final Fragment[] frags;
    private String[] titles;

    public StoreTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        Resources res = context.getResources();
        titles = new String[]{res.getString(R.string.store_local),
                res.getString(R.string.store_online)};
        // The fragment array is sized from the titles, so both arrays stay two long and every
        // position has both a title and a fragment.
        frags = new Fragment[titles.length];
        frags[0] = new LocalDictsFragment();
        frags[1] = new OnlineDictsFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return frags[position];
    }

    @Override
    public int getCount() {
        return this.frags.length;
    }

    /**
     * Replaces both titles at once, keeping the local-then-online order; getPageTitle reads the
     * new array on its next call.
     */
    public void setTitles(String localTitle, String onlineTitle) {
        titles = new String[]{localTitle, onlineTitle};
    }

}
