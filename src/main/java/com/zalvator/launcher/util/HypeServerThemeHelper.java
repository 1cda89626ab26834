/*
 * Holds the SharedPreferences file name and the keys that store the selected server's name, IP and
 * id, for code that reads or writes that selection.
 */
package com.zalvator.launcher.util;

/** Preference file and key names for the selected server. */
public final class HypeServerThemeHelper {

    public static final String PREFS_NAME = "ServerPrefs";
    public static final String KEY_SELECTED_SERVER_NAME = "selected_server_name";
    public static final String KEY_SELECTED_SERVER_IP = "selected_server_ip";
    public static final String KEY_SELECTED_SERVER_ID = "selected_server_id";

    /**
     * Only the constants are used, so instances are blocked.
     */
    private HypeServerThemeHelper() {
    }
}
