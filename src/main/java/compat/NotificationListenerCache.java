package compat;

import java.util.HashSet;
import java.util.Set;

/** The parsed enabled_notification_listeners setting, kept until the setting string changes. */
public final class NotificationListenerCache {
    public static final Object lock = new Object();
    /** The setting string that {@link #packages} was parsed from; null until the first parse. */
    public static String lastSetting;
    /** Packages with an enabled notification listener. */
    public static Set<String> packages = new HashSet<>();

    private NotificationListenerCache() {}
}
