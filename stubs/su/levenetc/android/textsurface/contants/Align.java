// Stand-in for TextSurface's alignment constants (su.levenetc.android.textsurface), a library no
// reachable registry serves.
package su.levenetc.android.textsurface.contants;

public final class Align {

    /** Draws the text centred in the surface. */
    public static final int SURFACE_CENTER = 1;

    private Align() {
    }
}
