// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no reachable registry serves: a view that
// draws three pulsing dots in its indicator colour while it is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final long PERIOD = 750;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, tv, true))
            paint.setColor(tv.resourceId != 0 ? context.getResources().getColor(tv.resourceId) : tv.data);
        else
            paint.setColor(0xffffffff);
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(30 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cell = w / 3f;
        float maxRadius = Math.min(cell, h) / 2f * 0.8f;
        float cy = getPaddingTop() + h / 2f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Each dot pulses between 30% and 100% of its size, a third of a period after the previous one.
            double phase = ((now + i * PERIOD / 3) % PERIOD) / (double) PERIOD;
            float scale = 0.3f + 0.7f * (float) (0.5 + 0.5 * Math.cos(phase * 2 * Math.PI));
            canvas.drawCircle(getPaddingLeft() + cell * (i + 0.5f), cy, maxRadius * scale, paint);
        }
        // Keeps animating only while drawn, i.e. while the view is shown.
        postInvalidateOnAnimation();
    }
}
