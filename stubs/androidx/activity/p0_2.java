// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

/** A system bar style that follows the night-mode detector, with the default scrims. */
public final class p0_2 {
    final o0_2 detector;

    public p0_2(o0_2 detector) {
        this.detector = detector;
    }

    /** The scrim behind the bar's icons where the system draws none: dark under light icons. */
    int scrim(boolean dark) {
        return dark ? v_2.DARK : v_2.a;
    }
}
