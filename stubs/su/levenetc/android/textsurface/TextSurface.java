// Stand-in for the TextSurface view (su.levenetc.android.textsurface), a library no reachable registry
// serves: play() shows the given texts one after another, each fading in and staying STEP_MS, and
// keeps the last one on screen; reset() clears the surface.
package su.levenetc.android.textsurface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import su.levenetc.android.textsurface.contants.Align;

/**
 * Shows one text at a time, with the index being elapsed time divided by STEP_MS, capped at the
 * last text. Its alpha ramps up over FADE_MS. It redraws every frame while a text fades in, then
 * once more when the next step is due. Only SURFACE_CENTER texts are drawn.
 */
public class TextSurface extends View {

    private static final long STEP_MS = 700;
    private static final long FADE_MS = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Text[] texts = new Text[0];
    private long start;

    public TextSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        texts = new Text[0];
        invalidate();
    }

    public void play(Text... texts) {
        this.texts = texts;
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (texts.length == 0)
            return;
        long elapsed = SystemClock.uptimeMillis() - start;
        int index = (int) Math.min(elapsed / STEP_MS, texts.length - 1);
        Text text = texts[index];
        long shown = elapsed - index * STEP_MS;

        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, text.size, getResources().getDisplayMetrics()));
        paint.setColor(text.color);
        paint.setAlpha(Math.round((text.color >>> 24) * Math.min(1f, shown / (float) FADE_MS)));
        if (text.position == Align.SURFACE_CENTER) {
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(text.value, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2f, paint);
        }
        if (shown < FADE_MS)
            postInvalidateOnAnimation();
        else if (index < texts.length - 1)
            postInvalidateDelayed(STEP_MS - shown);
    }
}
