/*
 * Checks Core's launch records against a real database over its REST API, clearing it before each
 * test. Robolectric supplies the device values: android id, SIM and network country, and phone
 * type. Launches go through LaunchApp, which returns the whole stored tree. The node and json
 * helpers compare subtrees with expected JSON.
 */
package com.fasterxml.jackson.core.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvenix.wifihotspot.LaunchApp;
import com.zenvenix.wifihotspot.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static final String PACKAGE = "com.zenvenix.wifihotspot";
    /**
     * Forms the record key: the package name with its dots turned into underscores.
     */
    private static final String APP_KEY = "com_zenvenix_wifihotspot";
    /**
     * A user key is the app key, a bar, then the android id.
     */
    private static final String USER = APP_KEY + "|abc";

    private Context context;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        // Writing JSON null at the root empties the whole database, so no test sees records left
        // by an earlier one.
        put("", "null");
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The operator only needs to be non-empty here. With it cleared, the country check below
        // gets Others even though a SIM country is set.
        telephony.setNetworkOperator("310260");
        telephony.setSimCountryIso("us");
    }

    @Test
    public void firstLaunchWritesTheUserCountryAppAndDayRecords() throws Exception {
        // Seconds, not millis; the timestamp asserts allow 5 seconds of drift.
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> stored = LaunchApp.launch();

        Map<String, Object> user = node(stored, "root", "users", USER);
        assertEquals(now, ((Number) user.remove("install_time")).longValue(), 5);
        assertEquals(json("{'android_id':'abc','country':'US','version_code':3,'app_id':'1','sdk_int':35,"
                + "'package_name':'" + PACKAGE + "'}"), user);
        assertEquals(json("{'android_id':'abc','package_name':'" + PACKAGE + "'}"),
                node(stored, "root", "country", "US", USER));
        assertEquals(json("{'android_id':'abc','app_id':'1'}"),
                node(stored, "root", "apps_by_country", APP_KEY, "US", USER));

        String today = LocalDate.now().toString();
        Map<String, Object> day = node(stored, "daily", today + "|" + APP_KEY);
        assertEquals(now, ((Number) day.remove("updated_at")).longValue(), 5);
        // new_users entries sit under keys that are generated at write time, so only the values
        // are compared.
        Map<String, Object> newUsers = (Map<String, Object>) day.remove("new_users");
        assertEquals(json("{'date':'" + today + "','package_name':'" + PACKAGE + "','app_id':'1','opens':1,"
                + "'new_installs':1}"), day);
        assertEquals(Arrays.asList(json("{'users':'" + USER + "'}")), new ArrayList<>(newUsers.values()));
    }

    @Test
    public void laterLaunchesCountOpensAndOnlyNewDevicesAsInstalls() throws Exception {
        Map<String, Object> first = node(LaunchApp.launch(), "root", "users", USER);
        // As if an older version of the app had made the first launch.
        put("/root/users/" + APP_KEY + "%7Cabc/version_code", "2");
        telephony.setSimCountryIso("de");

        Map<String, Object> stored = LaunchApp.launch();
        first.put("version_code", 3);
        // Besides version_code, the user record keeps its first country (US, not the new de) and
        // its first install_time.
        assertEquals(first, node(stored, "root", "users", USER));
        String dayKey = LocalDate.now() + "|" + APP_KEY;
        Map<String, Object> day = node(stored, "daily", dayKey);
        // Expected: opens 2, new installs 1 and one new_users entry, because the same device
        // launched twice.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(day.get("opens"), day.get("new_installs"),
                node(day, "new_users").size()));
    }

    @Test
    public void devicesLaunchingAtTheSameMomentAreAllCounted() throws Exception {
        String dayKey = LocalDate.now() + "|" + APP_KEY;
        for (int round = 1; round <= 2; round++) {
            // The snapshot is taken before either device starts, so awaitChange waits for the
            // first write of the round.
            Object before = LaunchApp.stored();
            for (String device : new String[] {"a" + round, "b" + round}) {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, device);
                // Core.init is called directly instead of through setup, and there is no wait in
                // between, so both devices' launches overlap.
                Core.init(Robolectric.buildActivity(MainActivity.class).get(), MainActivity.APP_ID);
            }
            // Both devices' first reads are answered before either is handled, so both read the
            // same day record: a new one in the first round, the stored one in the second.
            Thread.sleep(1000);
            Map<String, Object> day = node(LaunchApp.awaitChange(before), "daily", dayKey);
            // After round r, each count is 2 × r: 2 after round one and 4 after round two.
            assertEquals(Arrays.asList(2 * round, 2 * round, 2 * round), Arrays.asList(day.get("opens"),
                    day.get("new_installs"), node(day, "new_users").size()));
        }
    }

    @Test
    public void countryCodeComesFromSimThenNetworkThenLocale() throws Exception {
        // The method is private, so it is reached through reflection; invoke passes null because
        // the method is static.
        java.lang.reflect.Method countryCode = Core.class.getDeclaredMethod("getCountryCode", Context.class);
        countryCode.setAccessible(true);
        assertEquals("US", countryCode.invoke(null, context));
        telephony.setSimCountryIso("gbr");
        // A three-letter SIM code gives its first two letters in upper case.
        assertEquals("GB", countryCode.invoke(null, context));

        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("de");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("DE", countryCode.invoke(null, context));
        // CDMA phones skip the network country: the locale's (en-US) comes next.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("US", countryCode.invoke(null, context));

        telephony.setSimCountryIso("fr");
        telephony.setNetworkOperator("");
        assertEquals("Others", countryCode.invoke(null, context));
    }

    @Test
    public void androidIdIsEmptyWhenTheDeviceHasNone() {
        assertEquals("abc", Core.getAndroidId(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", Core.getAndroidId(context));
    }

    @Test
    public void versionCodeIsTheManifestsOrOneForAnUnknownPackage() {
        assertEquals(3, Core.getVersionCode(context, PACKAGE));
        assertEquals(1, Core.getVersionCode(context, "com.example.missing"));
    }

    /**
     * Walks one key per level. It returns null when the last key is missing and throws when an
     * earlier one is.
     */
    private static Map<String, Object> node(Map<String, Object> parent, String... keys) {
        for (String key : keys) {
            parent = (Map<String, Object>) parent.get(key);
        }
        return parent;
    }

    private static Map<String, Object> json(String text) throws Exception {
        // Single quotes let the expected JSON sit in Java strings without escaping. Whole numbers
        // parse as Integer, which matches how stored values are read back.
        return new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true).readValue(text, Map.class);
    }

    private static void put(String path, String json) throws Exception {
        // On the REST API, PUT to path/.json replaces everything at that path.
        HttpURLConnection put = (HttpURLConnection) new URL(TrackerKeys.FIREBASE_URL + path + "/.json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
    }
}
