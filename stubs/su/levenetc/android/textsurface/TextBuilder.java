// Stand-in for TextSurface's text builder (su.levenetc.android.textsurface), a library no reachable
// registry serves.
package su.levenetc.android.textsurface;

public class TextBuilder {

    private final String value;
    private float size;
    private int color;
    private int position;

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
