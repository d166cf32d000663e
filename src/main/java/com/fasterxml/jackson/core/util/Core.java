package com.fasterxml.jackson.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Core {

    private static String appId;
    private static String countryCode = "";

    private static int newInstall = 0;

    /**
     * appId and countryCode must be set before reportInstall, because its database paths and
     * listeners read them.
     */
    public static void init(Activity activity, int app_Id) {
        appId = String.valueOf(app_Id);
        countryCode = getCountryCode(activity);
        reportInstall(activity);
    }

    /**
     * Never returns null: a missing ID or any lookup failure gives an empty string.
     */
    public static String getAndroidId(Context context) {
        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id != null) {
                return android_id;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to version code 1 when the package lookup fails.
     */
    public static int getVersionCode(Context context, String packageName) {
        int version_code = 1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version_code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version_code;
    }

    private static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        // With no network operator, every other source is skipped and the code is the literal
        // "Others".
        boolean noOperator = tm.getNetworkOperator().trim().equalsIgnoreCase("");
        if (noOperator) {
            countryCode = "Others";
        } else {
            // The SIM country comes first; the network country is tried only on non-CDMA phones,
            // then the locale's country.
            if ((countryCode == null || countryCode.length() == 0) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = tm.getNetworkCountryIso();
            }
            if (countryCode == null || countryCode.length() == 0) {
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }
            if (countryCode != null) {
                // Locale.US keeps the upper-casing independent of the device language, so "us"
                // always becomes "US".
                countryCode = countryCode.toUpperCase(Locale.US);
            }
            if (countryCode != null && countryCode.length() > 2) {
                countryCode = countryCode.substring(0, 2);
            }
        }
        return countryCode;
    }

    private static void reportInstall(final Activity activity) {
        final Context context = activity;
        final String androidId = getAndroidId(context);
        // Firebase keys cannot contain dots, so "com.example.app" with ID "abc" becomes
        // "com_example_app|abc".
        final String userKey = activity.getPackageName()
                .replace(".", "_") + "|" + androidId;
        final int versionCode = getVersionCode(context, activity.getPackageName());
        // Seconds since the epoch, narrowed to int.
        final int timestamp = (int) (System.currentTimeMillis() / 1000L);

        /**
         * Push install by App
         */
        Firebase.setAndroidContext(activity);
        final Firebase root = new Firebase(TrackerKeys.FIREBASE_URL);
        final Firebase installRef = root.child(TrackerKeys.ROOT).child(TrackerKeys.USERS).child(userKey);
        // Each of the three writes below happens only when its node is absent, so later launches
        // leave the first record in place.
        installRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    /**Fresh install*/
                    newInstall = 1;
                    HashMap map = new HashMap();
                    map.put(TrackerKeys.ANDROID_ID, androidId);
                    map.put(TrackerKeys.COUNTRY, countryCode);
                    map.put(TrackerKeys.VERSION_CODE, versionCode);
                    map.put(TrackerKeys.INSTALL_TIME, timestamp);
                    map.put(TrackerKeys.APP_ID, appId);
                    map.put(TrackerKeys.SDK_INT, Build.VERSION.SDK_INT);
                    map.put(TrackerKeys.PACKAGE_NAME, activity.getPackageName());
                    installRef.setValue(map);
                } else {
                    // For a returning user only the version code changes; the stored install time
                    // and country are kept.
                    newInstall = 0;
                    /**Already installed*/
                    HashMap updateVersion = new HashMap();
                    updateVersion.put(TrackerKeys.VERSION_CODE, versionCode);
                    installRef.updateChildren(updateVersion);
                }
                // Called here, after newInstall is set, because the daily record reads it.
                recordDailyOpen(root, activity, userKey);
            }

            // A cancelled read is ignored and nothing is written.
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        /**
         * Push install by Country
         */
        final Firebase countryRef = root.child(TrackerKeys.ROOT).child(TrackerKeys.COUNTRY).child(countryCode).child(userKey);
        countryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    HashMap map = new HashMap();
                    map.put(TrackerKeys.ANDROID_ID, androidId);
                    map.put(TrackerKeys.PACKAGE_NAME, activity.getPackageName());
                    countryRef.setValue(map);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        /**
         * Push install by App by Country
         */
        final Firebase appRef = root.child(TrackerKeys.ROOT).child(TrackerKeys.APPS_BY_COUNTRY).child(activity.getPackageName()
                .replace(".", "_")).child(countryCode).child(userKey);
        appRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    HashMap map = new HashMap();
                    map.put(TrackerKeys.ANDROID_ID, androidId);
                    map.put(TrackerKeys.APP_ID, appId);
                    appRef.setValue(map);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    public static String getTodayDate() {
        // Uses the device's default time zone, so the day boundary follows local time.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        return sdfDate.format(new Date());
    }

    private static void recordDailyOpen(Firebase root, final Context context, final String userKey) {
        final String today = getTodayDate();
        // One node per day and app, e.g. date "|com_example_app".
        final Firebase dayRef = root.child(TrackerKeys.DAILY).child(today + "|" + context.getPackageName()
                .replace(".", "_"));

        dayRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new day starts with one open and a new-install count of 0 or 1.
                if (!dataSnapshot.exists()) {
                        /*Create new day*/
                    HashMap map = new HashMap();
                    map.put(TrackerKeys.PACKAGE_NAME, context.getPackageName());
                    map.put(TrackerKeys.DATE, today);
                    map.put(TrackerKeys.APP_ID, appId);
                    map.put(TrackerKeys.UPDATED_AT, System.currentTimeMillis() / 1000L);
                    // Merged and the counts added, so another device creating the same day at the
                    // same moment loses neither its counts nor its new user.
                    dayRef.updateChildren(map);
                    increment(dayRef.child(TrackerKeys.NEW_INSTALLS), newInstall);
                    increment(dayRef.child(TrackerKeys.OPENS), 1);
                    if (newInstall == 1) {
                        HashMap newUser = new HashMap();
                        newUser.put(TrackerKeys.USERS, userKey);
                        // push() adds the user under a generated unique key, so entries never
                        // overwrite each other.
                        dayRef.child(TrackerKeys.NEW_USERS).push().setValue(newUser);
                    }
                } else {
                        /*Update day*/
                    if (newInstall == 1) {
                        HashMap newUser = new HashMap();
                        newUser.put(TrackerKeys.USERS, userKey);
                        dayRef.child(TrackerKeys.NEW_USERS).push().setValue(newUser);
                        // The install count is touched only on a fresh install.
                        increment(dayRef.child(TrackerKeys.NEW_INSTALLS), newInstall);
                    }
                    increment(dayRef.child(TrackerKeys.OPENS), 1);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Adds to a stored count in a transaction, which Firebase runs again when another device
     * changed the count first, so no concurrent open or install is lost. A missing count is 0.
     */
    private static void increment(Firebase countRef, final int amount) {
        countRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // Going through String.valueOf turns whatever numeric type the snapshot
                // returns into text that parseInt reads.
                int count = currentData.getValue() == null ? 0 : Integer.parseInt(String.valueOf(currentData.getValue()));
                currentData.setValue(count + amount);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {

            }
        });
    }
}
