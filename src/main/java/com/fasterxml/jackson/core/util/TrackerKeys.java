/*
 * Holds the database address and the node and field names that the launch records and their tests
 * use. The address is read once, when the class loads, from the tracker.firebase.url system
 * property, with a fixed default. Every field is public static and not final, so any code can
 * reassign it.
 */
package com.fasterxml.jackson.core.util;

public class TrackerKeys {

    /**
     * The app's Firebase database; the system property tracker.firebase.url points it elsewhere,
     * such as the stand-in on this machine.
     */
    public static String FIREBASE_URL = System.getProperty("tracker.firebase.url", "https://zenvenix-wifihotspot.firebaseio.com");

    /**
     * Database nodes and record fields.
     */
    public static String ROOT = "root";
    /**
     * USERS, COUNTRY and APPS_BY_COUNTRY are child nodes under ROOT, while DAILY sits at the
     * database's top level, as the test paths root/users/… and daily/… show.
     */
    public static String USERS = "users";
    public static String COUNTRY = "country";
    public static String APPS_BY_COUNTRY = "apps_by_country";
    public static String DAILY = "daily";
    public static String NEW_USERS = "new_users";
    public static String ANDROID_ID = "android_id";
    public static String VERSION_CODE = "version_code";
    public static String INSTALL_TIME = "install_time";
    public static String APP_ID = "app_id";
    public static String SDK_INT = "sdk_int";
    public static String PACKAGE_NAME = "package_name";
    /**
     * DATE, NEW_INSTALLS, OPENS, UPDATED_AT and NEW_USERS are the fields of one daily record.
     */
    public static String DATE = "date";
    public static String NEW_INSTALLS = "new_installs";
    public static String OPENS = "opens";
    public static String UPDATED_AT = "updated_at";
}
