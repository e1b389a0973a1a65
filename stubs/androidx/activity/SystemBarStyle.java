// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

/** A system bar style that follows the night-mode detector, with the default scrims. */
public final class SystemBarStyle {
    final DarkModeDetector detector;

    public SystemBarStyle(DarkModeDetector detector) {
        this.detector = detector;
    }

    /** The scrim behind the bar's icons where the system draws none: dark under light icons. */
    int scrim(boolean dark) {
        return dark ? EdgeToEdge.DEFAULT_DARK_SCRIM : EdgeToEdge.DEFAULT_LIGHT_SCRIM;
    }
}
