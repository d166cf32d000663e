package com.zenvenix.wifihotspot.common;

public class Constants {

    /**
     * These strings are the stored preference names; changing one loses saved values.
     */
    public static String PREFS_KEY = "com.example.autoap";
    public static String PREFS_SSID = "ssid";
    public static String PREFS_SECURITY = "security";
    public static String PREFS_PASSWORD = "password";
    public static String PREFS_REFLECT_STATUS = "relection_status";
}
