// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.content.res.Configuration;
import android.content.res.Resources;

/** Detects whether the UI is in night mode. */
public final class DarkModeDetector {
    public boolean isDark(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
