// Stand-in for ParallaxPagerTransformer (com.xgc1986.parallaxPagerTransformer), a library no reachable
// registry serves: while pages scroll, the view with the given id inside each page moves against the
// scroll by speed times the page offset, and neighbouring pages are spread apart by a border gap.
package com.xgc1986.parallaxPagerTransformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ParallaxPagerTransformer implements ViewPager.PageTransformer {

    private final int id;
    private int border;
    private float speed;

    public ParallaxPagerTransformer(int id) {
        this.id = id;
    }

    /** Gap in pixels between neighbouring pages while scrolling. */
    public void setBorder(int px) {
        border = px;
    }

    /** Fraction of the page width the target view lags behind its page. */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void transformPage(View page, float position) {
        View target = page.findViewById(id);
        if (position > -1 && position < 1) {
            target.setTranslationX(-position * page.getWidth() * speed);
            page.setTranslationX(position * border);
        } else {
            target.setTranslationX(0);
            page.setTranslationX(0);
        }
    }
}
