package com.fasterxml.jackson.core.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenvenix.wifihotspot.LaunchApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static final String PACKAGE = "com.zenvenix.wifihotspot";
    private static final String APP_KEY = "com_zenvenix_wifihotspot";
    private static final String USER = APP_KEY + "|abc";

    private Context context;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        put("", "null");
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperator("310260");
        telephony.setSimCountryIso("us");
    }

    @Test
    public void firstLaunchWritesTheUserCountryAppAndDayRecords() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> stored = LaunchApp.launch();

        Map<String, Object> user = node(stored, TrackerKeys.ROOT, TrackerKeys.USERS, USER);
        assertEquals("abc", user.get(TrackerKeys.ANDROID_ID));
        assertEquals("US", user.get(TrackerKeys.COUNTRY));
        assertEquals(3, user.get(TrackerKeys.VERSION_CODE));
        assertEquals(now, ((Number) user.get(TrackerKeys.INSTALL_TIME)).longValue(), 5);
        assertEquals("1", user.get(TrackerKeys.APP_ID));
        assertEquals(35, user.get(TrackerKeys.SDK_INT));
        assertEquals(PACKAGE, user.get(TrackerKeys.PACKAGE_NAME));

        Map<String, Object> country = node(stored, TrackerKeys.ROOT, TrackerKeys.COUNTRY, "US", USER);
        assertEquals("abc", country.get(TrackerKeys.ANDROID_ID));
        assertEquals(PACKAGE, country.get(TrackerKeys.PACKAGE_NAME));
        Map<String, Object> app = node(stored, TrackerKeys.ROOT, TrackerKeys.APPS_BY_COUNTRY, APP_KEY, "US", USER);
        assertEquals("abc", app.get(TrackerKeys.ANDROID_ID));
        assertEquals("1", app.get(TrackerKeys.APP_ID));

        String today = LocalDate.now().toString();
        Map<String, Object> day = node(stored, TrackerKeys.DAILY, today + "|" + APP_KEY);
        assertEquals(today, day.get(TrackerKeys.DATE));
        assertEquals(PACKAGE, day.get(TrackerKeys.PACKAGE_NAME));
        assertEquals("1", day.get(TrackerKeys.APP_ID));
        assertEquals(1, day.get(TrackerKeys.OPENS));
        assertEquals(1, day.get(TrackerKeys.NEW_INSTALLS));
        assertEquals(now, ((Number) day.get(TrackerKeys.UPDATED_AT)).longValue(), 5);
        Map<String, Object> newUsers = node(day, TrackerKeys.NEW_USERS);
        assertEquals(1, newUsers.size());
        assertEquals(USER, ((Map) newUsers.values().iterator().next()).get(TrackerKeys.USERS));
    }

    @Test
    public void laterLaunchesCountOpensAndOnlyNewDevicesAsInstalls() throws Exception {
        Map<String, Object> first = node(LaunchApp.launch(), TrackerKeys.ROOT, TrackerKeys.USERS, USER);
        // As if an older version of the app had made the first launch.
        put("/" + TrackerKeys.ROOT + "/" + TrackerKeys.USERS + "/" + APP_KEY + "%7Cabc/" + TrackerKeys.VERSION_CODE, "2");
        telephony.setSimCountryIso("de");

        Map<String, Object> stored = LaunchApp.launch();
        Map<String, Object> user = node(stored, TrackerKeys.ROOT, TrackerKeys.USERS, USER);
        first.put(TrackerKeys.VERSION_CODE, 3);
        assertEquals(first, user);
        String dayKey = LocalDate.now() + "|" + APP_KEY;
        Map<String, Object> day = node(stored, TrackerKeys.DAILY, dayKey);
        assertEquals(2, day.get(TrackerKeys.OPENS));
        assertEquals(1, day.get(TrackerKeys.NEW_INSTALLS));
        assertEquals(1, node(day, TrackerKeys.NEW_USERS).size());

        // Another device's first launch on the same day.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "def");
        day = node(LaunchApp.launch(), TrackerKeys.DAILY, dayKey);
        assertEquals(3, day.get(TrackerKeys.OPENS));
        assertEquals(2, day.get(TrackerKeys.NEW_INSTALLS));
        assertEquals(2, node(day, TrackerKeys.NEW_USERS).size());
    }

    @Test
    public void countryCodeComesFromSimThenNetworkThenLocale() throws Exception {
        java.lang.reflect.Method countryCode = Core.class.getDeclaredMethod("getCountryCode", Context.class);
        countryCode.setAccessible(true);
        assertEquals("US", countryCode.invoke(null, context));
        telephony.setSimCountryIso("gbr");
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

    @Test
    public void todayDateIsIsoFormatted() {
        assertEquals(LocalDate.now().toString(), Core.getTodayDate());
    }

    private static Map<String, Object> node(Map<String, Object> parent, String... keys) {
        for (String key : keys) {
            parent = (Map<String, Object>) parent.get(key);
        }
        return parent;
    }

    private static void put(String path, String json) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(TrackerKeys.FIREBASE_URL + path + "/.json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
    }
}
