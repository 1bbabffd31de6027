/*
 * Checks two jobs that start-up and the bridge perform. The first is the install referrer: the
 * test plays the Play Store's referrer service in Robolectric's package manager, answers with a
 * fixed Bundle, and expects the fields back as INST_INFO in the TOKEN answer. The second is
 * logEvent, whose fields must reach both the Firebase measurement listener and the Facebook SDK's
 * app-event log without the NAME key. referrerCalls counts service calls across a stop and a
 * restart, which is how the tests tell a stored answer from a fresh query.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The install referrer, stored once, and events to the analytics libraries. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerAndAnalyticsTest extends AppHarness {

    /**
     * The same component name ties together the declared service, its intent filter and the binder
     * handed back on bind.
     */
    private static final ComponentName REFERRER_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private Application app;
    /**
     * JUnit builds a new test instance per test, so this count starts at zero in each one.
     */
    private int referrerCalls;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The Play Store's referrer service, as the host plays it. */
    private void installPlayStore() {
        // Installing the store package, declaring the service, giving it the bind action's filter
        // and mapping the component to a binder together let the app's bind reach the fake. The
        // second test starts once without any of this and expects no INST_INFO.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REFERRER_SERVICE);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForService(REFERRER_SERVICE,
                    new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        } catch (Exception e) {
            // addIntentFilterForService declares a checked exception. Wrapping it in
            // AssertionError makes any such failure fail the test instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // Each call to c is counted. The Bundle keys below reappear in INST_INFO as
                // REFERRER_URL, REFERRER_DTM, APP_INST_DTM and IS_INSTANT.
                referrerCalls++;
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=campaign");
                answer.putLong("referrer_click_timestamp_seconds", 1765000000L);
                answer.putLong("install_begin_timestamp_seconds", 1765000100L);
                answer.putBoolean("google_play_instant", false);
                return answer;
            }
        });
    }

    @Test
    public void installReferrerIsStoredOnceAndGivenByToken() throws Exception {
        installPlayStore();
        start();
        idle(100);
        // INST_INFO holds a JSON string rather than a nested object, so it is parsed a second
        // time.
        JSONObject info = new JSONObject(answer("TOKEN", null).getString("INST_INFO"));
        assertEquals("utm_source=campaign", info.getString("REFERRER_URL"));
        assertEquals(1765000000L, info.getLong("REFERRER_DTM"));
        assertEquals(1765000100L, info.getLong("APP_INST_DTM"));
        assertFalse(info.getBoolean("IS_INSTANT"));

        stopApp();
        start();
        idle(100);
        // The service is still bound after the restart, yet the count stays at 1, so the second
        // start reused the stored referrer instead of asking again.
        assertEquals(1, referrerCalls);
        assertTrue(answer("TOKEN", null).has("INST_INFO"));
    }

    @Test
    public void withoutTheReferrerServiceNothingIsStoredAndTheNextStartAsksAgain() throws Exception {
        // No store package is installed, so the bind has nothing to reach and the TOKEN answer
        // carries no INST_INFO.
        start();
        idle(100);
        assertFalse(answer("TOKEN", null).has("INST_INFO"));

        stopApp();
        // The store appears only after a first start that found nothing. The single call on the
        // second start shows that the failed attempt stored nothing that would stop a retry.
        installPlayStore();
        start();
        idle(100);
        assertEquals(1, referrerCalls);
        assertTrue(answer("TOKEN", null).has("INST_INFO"));
    }

    @Test
    public void logEventHandsTheFieldsToTheAnalyticsLibraries() throws Exception {
        // Facebook's SDK reports each app event it creates when asked to
        FacebookSdk.setIsDebugEnabled(true);
        // This turns on app-event logging, so the SDK writes "Created app event" lines that are
        // read back below through ShadowLog.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        start();
        // Firebase hands each event it logs to the listeners registered with its measurement library
        Bundle[] logged = new Bundle[1];
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener((origin, name, params, time) -> {
            // The filter on the event name keeps any other event Firebase logs from being taken
            // for this one.
            if ("card_view".equals(name)) logged[0] = params;
        });
        JSONObject input = new JSONObject().put("NAME", "card_view").put("CARD", "gold");
        // The logEvent answer echoes the input fields, so CARD comes back straight away. The
        // library deliveries are checked afterwards.
        assertEquals("gold", answer("logEvent", input).getString("CARD"));
        // The listener is waited for, because the measurement library may deliver the event after
        // logEvent has returned.
        idleUntil(() -> logged[0] != null);
        assertEquals("gold", logged[0].getString("CARD"));
        // NAME becomes the event's name and does not appear among its parameters.
        assertFalse(logged[0].containsKey("NAME"));

        String created = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // The loop keeps the last matching line, so an earlier event in the log does not mask
            // this one.
            if (item.msg.startsWith("Created app event")) created = item.msg;
        }
        // The event JSON is cut from the first '{' to the last '}' of the message. If no line
        // matched, created stays null and this line throws, which fails the test.
        JSONObject event = new JSONObject(created.substring(created.indexOf('{'), created.lastIndexOf('}') + 1));
        assertEquals("card_view", event.getString("_eventName"));
        assertEquals("gold", event.getString("CARD"));
        assertFalse(event.has("NAME"));
        // Neither the NAME key nor any _COMM_ entry may reach the Facebook event.
        assertFalse(event.has("_COMM_"));
    }
}
