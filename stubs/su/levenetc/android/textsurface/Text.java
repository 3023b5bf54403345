// Stand-in for TextSurface's text item (su.levenetc.android.textsurface), a library no reachable
// registry serves: a string with its size (sp), colour and position. Made by TextBuilder.
package su.levenetc.android.textsurface;

public class Text {

    final String value;
    final float size;
    final int color;
    final int position;

    Text(String value, float size, int color, int position) {
        this.value = value;
        this.size = size;
        this.color = color;
        this.position = position;
    }
}
