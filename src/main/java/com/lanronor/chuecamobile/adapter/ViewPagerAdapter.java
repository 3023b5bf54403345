/*
 * Base for ViewPager adapters built from plain views, where subclasses only supply getView. Each
 * page view is added to the pager and also serves as its key object, so isViewFromObject compares
 * by identity and destroyItem can remove it directly.
 */
package com.lanronor.chuecamobile.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class ViewPagerAdapter extends PagerAdapter {
	@Override
	public Object instantiateItem(ViewGroup viewPager, int position) {
		View view = getView(position, (ViewPager)viewPager);
		((ViewPager)viewPager).addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup viewPager, int position, Object view) {
		viewPager.removeView((View)view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	public abstract View getView(int position, ViewPager viewPager);
}
