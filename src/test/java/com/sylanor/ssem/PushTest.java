/*
 * Drives push delivery under Robolectric. Each test passes a Firebase data message straight to
 * SSEMFCMService.onMessageReceived. It then reads either the JSON that the page's onPush callback
 * received or the notifications that the shadow NotificationManager recorded. The activity's
 * lifecycle state, changed through the inherited controller or stopApp(), picks the path a message
 * takes: straight to the page while resumed, a posted notification while paused, or a notification
 * whose tap has to start the app again.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sylanor.ssem.comm.SSEMFCMService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push routed by where the app is, its notification and badge, and the tap on it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {

    /**
     * The real manager is kept so a test can cancel everything it posted, and the shadow beside it
     * is only read to see what was posted.
     */
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() throws Exception {
        // The manager is fetched before start(), so every test in the class reads the same shadow
        // whatever the app does while starting.
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        start();
        // Every test expects deliveries to reach the page as calls to onPush, so that callback
        // name is registered for PUSH_CBK before any message arrives.
        register("PUSH_CBK", "onPush");
    }

    /** Firebase hands a data message to the app's messaging service. */
    private static void receive(String action, String noti) {
        // Only data fields are set, so any notification that appears is built by the service from
        // the fixed title and body. Only the action and the optional noti flag vary between calls.
        RemoteMessage.Builder message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .addData("action", action).addData("title", "Notice").addData("body", "Your card was approved");
        // A null noti leaves the key out entirely, which tests the default.
        // notiNPostsNoNotification passes "N" instead.
        if (noti != null) message.addData("noti", noti);
        // Each message gets a fresh service that Robolectric builds and creates, and the service
        // is then called directly, so no Firebase connection is used.
        Robolectric.buildService(SSEMFCMService.class).create().get().onMessageReceived(message.build());
        idle(20);
    }

    @Test
    public void onTopThePushGoesStraightToThePage() throws Exception {
        // The activity is resumed after setUp, so this message must reach the page at once and
        // post no notification.
        receive("card/1", null);
        JSONObject push = callbackArg("onPush", lastScript());
        assertEquals("card/1", push.getString("ACTION"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void inTheBackgroundANotificationIsPostedAndCounted() throws Exception {
        // Pausing the activity sends every later message down the notification path.
        controller.pause();
        receive("card/1", null);
        receive("card/2", null);
        // The ids asserted here start at 1 and go up by one per message, so the second message
        // posts id 2 next to the first instead of replacing it.
        Notification first = notifications.getNotification(1);
        assertNotNull(first);
        assertEquals("com.sylanor.ssem.DFLT", first.getChannelId());
        assertEquals("Notice", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your card was approved", first.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotification(2));
        assertEquals(2, notifications.size());

        // nothing reaches the page before the tap
        idle(2100);
        // The test waits more than two seconds and then finds no started activity and no onPush
        // script. This shows that a background message waits for the tap and is not delivered on a
        // timer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(String.valueOf(lastScript()).startsWith("onPush("));
        // the tap brings the running app back and the page gets the action as a click
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(SMainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        idle(20);
        JSONObject push = callbackArg("onPush", lastScript());
        assertEquals("card/1", push.getString("ACTION"));
        // NOTI_CLICK "Y" marks a delivery that came through a tap, unlike the resumed case above.
        assertEquals("Y", push.getString("NOTI_CLICK"));

        // delivering it cleared the badge, so counting starts again
        manager.cancelAll();
        receive("card/3", null);
        assertNotNull(notifications.getNotification(1));
        assertEquals(1, notifications.size());
    }

    @Test
    public void notiNPostsNoNotification() {
        controller.pause();
        // The noti value "N" suppresses the notification even though the app is in the background.
        receive("card/1", "N");
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapOnANotificationStartsTheAppAndReachesThePage() throws Exception {
        // With the app stopped, the tap has to start SMainActivity from scratch, so start(tap) is
        // used here instead of newIntent.
        stopApp();
        receive("card/9", null);
        Notification posted = notifications.getNotification(1);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SMainActivity.class.getName(), tap.getComponent().getClassName());

        start(tap);
        finishMainPage();
        // onPush is read only after finishMainPage(), so delivery to a freshly started app is
        // checked once its main page is done.
        JSONObject push = callbackArg("onPush", lastScript());
        assertEquals("card/9", push.getString("ACTION"));
        assertEquals("Y", push.getString("NOTI_CLICK"));
    }

    @Test
    public void aPushIntentForTheRunningActivityReachesThePage() throws Exception {
        // This test skips the service and the notification. An intent carrying just the
        // PUSH_ACTION and NOTI_CLICK extras, given to the running activity, is enough to reach
        // onPush with both values.
        controller.newIntent(new Intent().putExtra("PUSH_ACTION", "card/4").putExtra("NOTI_CLICK", "Y"));
        idle(20);
        JSONObject push = callbackArg("onPush", lastScript());
        assertEquals("card/4", push.getString("ACTION"));
        assertEquals("Y", push.getString("NOTI_CLICK"));
    }
}
