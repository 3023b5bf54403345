/*
 * Horizontal scroller whose single child, a TabStrip, holds one inflated tab view per pager page
 * and draws the selection bar and the dividers itself. setViewPager must be called before
 * setCustomTabView or update, because update reads the pager's adapter. Tabs are rebuilt only when
 * update runs. Pager events go through InternalViewPagerListener, which moves the bar, scrolls the
 * strip to keep the current tab in view, and then forwards the event to the outside listener.
 */
package com.lanronor.chuecamobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Sliding tab strip for a ViewPager: child 0 is the strip holding one tab per page, with the
 * selected-indicator drawn under the current tab and dividers between tabs. Page events of the
 * pager are passed on to the listener given with setOnPageChangeListener.
 */
public class ConversationTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private final int titleOffset;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    public ConversationTabLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // 24dp converted to pixels. Scrolling stops this far to the left of any tab except the
        // first, so part of the previous tab stays visible.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorPaint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        tabStrip.dividerPaint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Tabs are inflated from layoutResId and the page title goes into its textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        update();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Uses addOnPageChangeListener, so other listeners already on the pager keep working
        // alongside this one.
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void update() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitleView = tabView.findViewById(tabViewTextViewId);
            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time from the view's position in the strip,
                    // not captured from the loop variable i.
                    viewPager.setCurrentItem(tabStrip.indexOfChild(v));
                }
            });
            tabStrip.addView(tabView);
        }
        // Puts the bar on the pager's current page with no slide offset, because the newly built
        // tabs carry no earlier state.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    /**
     * positionOffset is in pixels. For example, if tab 2 has left 300 and width 200 and the pager
     * is 40% of the way past it, the offset is 80 and the target is 380 minus titleOffset. Tab 0
     * at rest scrolls to its left edge, 0. An index outside the tabs does nothing.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount())
            return;
        int targetScrollX = tabStrip.getChildAt(tabIndex).getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0)
            targetScrollX -= titleOffset;
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the last state from onPageScrollStateChanged. It starts at 0, which is
         * ViewPager.SCROLL_STATE_IDLE, so a selection made before any scrolling still snaps the
         * bar.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The check skips the bar and the scroll when there are fewer tabs than pages, for
            // example before update has run. The event is still forwarded.
            if (position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = tabStrip.getChildAt(position);
                scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
            }
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging, onPageScrolled already moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageSelected(position);
        }
    }

    private static class TabStrip extends LinearLayout {
        final Paint indicatorPaint = new Paint();
        final Paint dividerPaint = new Paint();
        private final int indicatorThickness;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // As a ViewGroup, LinearLayout skips onDraw by default. Clearing this flag lets the
            // bar and the dividers be drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (3 * density);
            dividerPaint.setStrokeWidth((int) density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            // The check skips the bar when the stored page has no tab, for example when the pager
            // has more pages than tabs have been built.
            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                // While sliding, the indicator moves between the two tabs.
                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    View nextTitle = getChildAt(selectedPosition + 1);
                    // A linear blend of the two tabs' edges. For example, offset 0.25 with left
                    // 100 and next left 300 gives 0.25*300 + 0.75*100 = 150.
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
                }
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            }
            // Each divider sits on a tab's right edge and spans the middle half of the height. No
            // divider is drawn after the last tab.
            int dividerTop = height / 4;
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                canvas.drawLine(child.getRight(), dividerTop, child.getRight(), height - dividerTop, dividerPaint);
            }
        }
    }
}
