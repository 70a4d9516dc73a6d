// Stand-in for the Crosswalk web engine (not served): engine-wide switches, only remembered.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Values are only stored in this map here, unlike Crosswalk, which applies them to its views.
 */
public class XWalkPreferences {
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";
    public static final String SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows";
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
