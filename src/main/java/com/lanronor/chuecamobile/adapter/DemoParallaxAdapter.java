/*
 * Keeps an ordered list of fragments and serves them as pager pages, each add appending one and
 * notifying the pager, while the state adapter saves and rebuilds page fragments as the user
 * scrolls.
 */
package com.lanronor.chuecamobile.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pages of ParallaxDetailActivity, one per added fragment.
 */
public class DemoParallaxAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public DemoParallaxAdapter(FragmentManager fm) {
        // With this behaviour only the page on screen reaches the resumed state, and its
        // neighbours stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setPager(ViewPager pager) {
    }

    public void add(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
