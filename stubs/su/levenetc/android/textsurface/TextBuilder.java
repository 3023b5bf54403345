// Stand-in for TextSurface's text builder (su.levenetc.android.textsurface), a library no reachable
// registry serves. Defaults: size 24 sp, black, Align.SURFACE_CENTER.
package su.levenetc.android.textsurface;

import su.levenetc.android.textsurface.contants.Align;

public class TextBuilder {

    private final String value;
    private float size = 24;
    private int color = 0xff000000;
    private int position = Align.SURFACE_CENTER;

    private TextBuilder(String value) {
        this.value = value;
    }

    public static TextBuilder create(String value) {
        return new TextBuilder(value);
    }

    /** Text size in sp. */
    public TextBuilder setSize(float size) {
        this.size = size;
        return this;
    }

    public TextBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /** One of the Align constants. */
    public TextBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public Text build() {
        return new Text(value, size, color, position);
    }
}
