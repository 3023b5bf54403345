// Stand-in for the tab strip of the MaterialViewPager library (com.github.florent37.materialviewpager),
// which no reachable registry serves: one clickable tab per page title of a ViewPager's adapter, with a
// line under the current page that follows the scroll.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MaterialTabStrip extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private int position;
    private float offset;

    public MaterialTabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(MaterialViewPager.themeColor(context, androidx.appcompat.R.attr.colorAccent));
    }

    public void setViewPager(final ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i).toString().toUpperCase());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(0xffffffff);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                position = pos;
                offset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int pos) {
                updateTabs(pos);
            }
        });
        position = viewPager.getCurrentItem();
        offset = 0;
        updateTabs(position);
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setAlpha(i == selected ? 1f : 0.6f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0)
            return;
        View tab = getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (offset > 0 && position + 1 < getChildCount()) {
            View next = getChildAt(position + 1);
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        float h = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - h, right, getHeight(), indicatorPaint);
    }
}
