// Stand-in for the MaterialViewPager library view (com.github.florent37.materialviewpager), which no
// reachable registry serves. Written from its callers: a coloured header holding a Toolbar and a tab
// strip, above a ViewPager.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

public class MaterialViewPager extends LinearLayout {

    /**
     * Fixed id of the inner ViewPager. It must stay the same across recreation, because the
     * FragmentManager re-attaches restored pager fragments to their container by id. It lies in the
     * range of View.generateViewId() (never used by aapt) near its top, out of reach of that counter.
     */
    private static final int PAGER_ID = 0x00ffff01;

    private final Toolbar toolbar;
    private final MaterialTabStrip tabStrip;
    private final ViewPager viewPager;

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        Context dark = new ContextThemeWrapper(context, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        LinearLayout header = new LinearLayout(dark);
        header.setOrientation(VERTICAL);
        header.setBackgroundColor(themeColor(context, androidx.appcompat.R.attr.colorPrimary));

        toolbar = new Toolbar(dark);
        toolbar.setPopupTheme(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true);
        int barHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        header.addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));

        tabStrip = new MaterialTabStrip(dark);
        header.addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        viewPager = new ViewPager(context);
        viewPager.setId(PAGER_ID);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public MaterialTabStrip getPagerTitleStrip() {
        return tabStrip;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    static int themeColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv, true);
        return tv.resourceId != 0 ? context.getResources().getColor(tv.resourceId) : tv.data;
    }
}
