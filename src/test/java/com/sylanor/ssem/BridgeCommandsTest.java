/*
 * Drives the app's page commands end to end under Robolectric. Each test starts the main activity
 * through AppHarness and sends commands through the ssemJS bridge as the page would. It then
 * checks the JSON the app hands to the callback cb, along with the intents, permissions, window
 * state and files the command changes. Lifecycle events, deep links and push extras are checked
 * through callbacks the page registers. A mock server stands in for the network, a SecurityManager
 * catches the exit, and reflection sets the SDK level.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.sylanor.ssem.comm.SSEMDateUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The page's commands through ssemJS, answered through its callback. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCommandsTest extends AppHarness {

    private Application app;

    /**
     * Each test begins with a freshly started activity; AppHarness stops it afterwards and clears
     * the shared web view and Firebase state.
     */
    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        start();
    }

    @Test
    public void executeAnswersTheCallbackOrAnError() throws Exception {
        // TEST001 echoes its input and adds _COMM_ holding the original command name and the
        // callback name.
        JSONObject echo = answer("TEST001", new JSONObject().put("A", "1"));
        assertEquals("1", echo.getString("A"));
        assertEquals("TEST001", echo.getJSONObject("_COMM_").getString("ORG_CMD"));
        assertEquals("cb", echo.getJSONObject("_COMM_").getString("CALLBACK"));

        // An unknown command and an input that is not JSON both come back as an ERROR field rather
        // than an exception.
        assertTrue(answer("NO_SUCH_COMMAND", null).has("ERROR"));
        assertTrue(callbackArg("cb", execute("{\"cmd\":\"VERSION\",\"callback\":\"cb\",\"input\":\"not json\"}")).has("ERROR"));
        // the app goes on
        assertEquals("R-3.7", answer("VERSION", null).getString("VERSION"));
    }

    @Test
    public void echoCommandsAnswerTheirInput() throws Exception {
        // Each of these commands answers with its input unchanged; the command name serves as the
        // assertion message.
        for (String cmd : new String[]{"CLEAR_REQUEST", "EXPORT_CERT", "FIND_ALL_CERT", "TEST001"}) {
            assertEquals(cmd, "v", answer(cmd, new JSONObject().put("K", "v")).getString("K"));
        }
    }

    @Test
    public void appInfo() throws Exception {
        JSONObject version = answer("VERSION", null);
        assertEquals("R-3.7", version.getString("VERSION"));
        assertEquals("R", version.getString("SYSDV"));

        // the push token never arrived here (no Firebase server), and no install referrer is stored
        JSONObject token = answer("TOKEN", null);
        assertFalse(token.has("PUSH_TOKEN"));
        assertFalse(token.has("INST_INFO"));

        // CHECK_INSTALL reports whether one particular other package is installed, and adding a
        // package under that name to the shadow package manager turns N into Y.
        assertEquals("N", answer("CHECK_INSTALL", null).getString("IS_INSTALL"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.kakaobank.channel";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        assertEquals("Y", answer("CHECK_INSTALL", null).getString("IS_INSTALL"));
    }

    @Test
    public void pageStorageKeepsValuesAcrossActivities() throws Exception {
        // data with KEY and VALUE stores the value and echoes it back. With KEY alone it reads the
        // value, and VALUE is absent when nothing is stored.
        assertEquals("v1", answer("data", new JSONObject().put("KEY", "k1").put("VALUE", "v1")).getString("VALUE"));
        answer("data", new JSONObject().put("KEY", "k2").put("VALUE", "v2"));

        // A new activity must still see the stored values, so the storage outlives the activity.
        stopApp();
        start();
        assertEquals("v1", answer("data", new JSONObject().put("KEY", "k1")).getString("VALUE"));
        // rmData removes only the named key, so k2 survives.
        answer("rmData", new JSONObject().put("KEY", "k1"));
        assertFalse(answer("data", new JSONObject().put("KEY", "k1")).has("VALUE"));
        assertEquals("v2", answer("data", new JSONObject().put("KEY", "k2")).getString("VALUE"));
    }

    @Test
    public void registeredCallbacksReceiveTheAppsEvents() throws Exception {
        // Each registration maps an event to a page function, and the app then calls that function
        // as fn({}) when the event occurs.
        register("ON_PAUSE", "onPause");
        register("ON_RESUME", "onResume");
        register("BACK_KEY", "onBack");
        register("ON_SCHEME", "onScheme");

        controller.pause();
        idle(20);
        assertEquals("onPause({})", lastScript());
        controller.resume();
        idle(20);
        assertEquals("onResume({})", lastScript());
        activity.onBackPressed();
        idle(20);
        assertEquals("onBack({})", lastScript());

        // A deep link that arrives while the app runs goes to the ON_SCHEME function, with the
        // query parameters as JSON string fields; the test lets 1100 ms of looper time pass before
        // reading the script.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ssem://open?a=1&b=two")));
        idle(1100);
        JSONObject scheme = callbackArg("onScheme", lastScript());
        assertEquals("1", scheme.getString("a"));
        assertEquals("two", scheme.getString("b"));
    }

    @Test
    public void firstPageFinishReplaysTheLaunchDeepLinkAndPush() throws Exception {
        stopApp();
        // The launch intent carries a deep link together with the push extras PUSH_ACTION and
        // NOTI_CLICK.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ssem://open?menu=card"));
        link.putExtra("PUSH_ACTION", "notice/7");
        link.putExtra("NOTI_CLICK", "Y");
        start(link);
        register("ON_SCHEME", "onScheme");
        register("PUSH_CBK", "onPush");
        // the page is shown only once its first load has finished
        assertEquals(0f, mainWebView().getAlpha(), 0f);

        // Once the first load finishes and the 3 s fade has run, the web view is fully opaque and
        // the last script is the push callback carrying ACTION and NOTI_CLICK. Page storage holds
        // no PUSH_ACTION value afterwards.
        finishMainPage();
        assertEquals(1f, mainWebView().getAlpha(), 0f);
        JSONObject push = callbackArg("onPush", lastScript());
        assertEquals("notice/7", push.getString("ACTION"));
        assertEquals("Y", push.getString("NOTI_CLICK"));
        assertFalse(answer("data", new JSONObject().put("KEY", "PUSH_ACTION")).has("VALUE"));
    }

    @Test
    public void firstPageFinishReplaysTheLaunchDeepLink() throws Exception {
        stopApp();
        // Without push extras, the replay ends in the scheme callback, with the link's query as
        // its argument.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ssem://open?menu=card")));
        register("ON_SCHEME", "onScheme");
        finishMainPage();
        assertEquals("card", callbackArg("onScheme", lastScript()).getString("menu"));
    }

    @Test
    public void aFailedLoadShowsTheErrorPage() {
        // A main-frame request and error code -2, Android's host lookup failure, are passed
        // straight to the web view client's onReceivedError.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.service.example/html/m001.html"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(mainWebView()).getWebViewClient().onReceivedError(mainWebView(), request, error);
        // The client answers by loading the bundled error page from the app's assets.
        assertEquals("file:///android_asset/error.html", shadowOf(mainWebView()).getLastLoadedUrl());
    }

    @Test
    public void requestGivesStatusBodyAndHeaders() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The server answers requests in queue order: a 200 with a header, then a 201, then a
            // 302.
            server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "one"));
            server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
            server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));
            server.start();

            // With no BODY the app sends a GET, and the response header names come back lowercased
            // under HEADER.
            JSONObject get = answer("REQUEST", new JSONObject().put("URL", server.url("/a").toString()));
            assertEquals(200, get.getInt("STATUS_CODE"));
            assertEquals("hello", get.getString("BODY"));
            assertEquals("one", get.getJSONObject("HEADER").getString("x-reply"));
            assertEquals("GET", server.takeRequest().getMethod());

            // A BODY turns the request into a POST with that text as its body, and HEADER entries
            // become request headers.
            JSONObject post = answer("REQUEST", new JSONObject().put("URL", server.url("/b").toString())
                    .put("BODY", "q=1").put("HEADER", new JSONObject().put("X-Key", "k")));
            assertEquals(201, post.getInt("STATUS_CODE"));
            assertEquals("made", post.getString("BODY"));
            RecordedRequest sent = server.takeRequest();
            assertEquals("POST", sent.getMethod());
            assertEquals("q=1", sent.getBody().readUtf8());
            assertEquals("k", sent.getHeader("X-Key"));

            // The 302 is returned as it is: its Location is reported and the server sees only
            // three requests, so the redirect is not followed.
            JSONObject redirect = answer("REQUEST", new JSONObject().put("URL", server.url("/c").toString()));
            assertEquals(302, redirect.getInt("STATUS_CODE"));
            assertEquals("/next", redirect.getJSONObject("HEADER").getString("location"));
            assertEquals(3, server.getRequestCount());
        }
        // Nothing listens on port 1 of the local host, so the connection fails and the answer
        // holds ERROR.
        assertTrue(answer("REQUEST", new JSONObject().put("URL", "http://127.0.0.1:1/none")).has("ERROR"));
    }

    @Test
    public void settingsAndLinks() throws Exception {
        // NOTI follows the notification manager's enabled flag, as Y or N.
        assertEquals("Y", answer("NOTI", null).getString("NOTI_YN"));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("N", answer("NOTI", null).getString("NOTI_YN"));

        // OPEN_CONFIG opens the notification settings for this package, and OPEN_PERMISSION_CONFIG
        // opens its app details page through a package: URI.
        answer("OPEN_CONFIG", null);
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, config.getAction());
        assertEquals("com.sylanor.ssem", config.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        answer("OPEN_PERMISSION_CONFIG", null);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.sylanor.ssem", details.getDataString());

        // OPEN_BROWSER starts a VIEW intent for the given URL.
        answer("OPEN_BROWSER", new JSONObject().put("URL", "https://example.org/x"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/x", browser.getDataString());
        // without a URL nothing is opened and the input comes back
        assertEquals("v", answer("OPEN_BROWSER", new JSONObject().put("K", "v")).getString("K"));
        // getNextStartedActivity consumes each intent it returns, so null here means the last call
        // started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statusColorSetsTheBarAndItsLightFlag() throws Exception {
        // The colour may be applied later through the main looper, so the test idles until the bar
        // shows it before checking.
        answer("STATUS_COLOR", new JSONObject().put("COLOR", "#112233").put("IS_LIGHT", "TRUE"));
        idleUntil(() -> activity.getWindow().getStatusBarColor() == Color.parseColor("#112233"));
        View decor = activity.getWindow().getDecorView();
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
        // IS_LIGHT TRUE sets the light status bar flag, and FALSE clears it again.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        answer("STATUS_COLOR", new JSONObject().put("COLOR", "#000000").put("IS_LIGHT", "FALSE"));
        idleUntil(() -> activity.getWindow().getStatusBarColor() == Color.BLACK);
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void exitFinishesTheTaskAndEndsTheProcess() throws Exception {
        List<Integer> exits = new ArrayList<>();
        SecurityManager before = System.getSecurityManager();
        // checkPermission is opened up so the test can restore the previous manager. checkExit
        // records the status and throws, which keeps System.exit from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit kept out of the test JVM");
            }
        });
        try {
            call("EXIT", null);
        } finally {
            System.setSecurityManager(before);
        }
        // EXIT must finish the activity and ask for exactly one exit, with status 0.
        assertTrue(activity.isFinishing());
        assertEquals(List.of(0), exits);
    }

    @Test
    public void storagePermissionFollowsTheGrants() throws Exception {
        // Denying the two media permissions makes CHK_PERMISSION report that permission is needed.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("Y", answer("CHK_PERMISSION", null).getString("NEED_PERMISSION"));
        // from Android 13 on, GET_PERMISSION asks for nothing
        assertEquals("N", answer("GET_PERMISSION", null).getString("NEED_PERMISSION"));
        // the app's own request asks for what CHK_PERMISSION checks
        activity.getFilePermission();
        // getFilePermission must request exactly the images and video permissions, in that order.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Once both are granted, CHK_PERMISSION reports N.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("N", answer("CHK_PERMISSION", null).getString("NEED_PERMISSION"));
    }

    @Test
    public void storagePermissionRequestAnswersThePage() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        // before Android 13 GET_PERMISSION asks for the storage permissions and answers later
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to 32 through reflection and restored in finally, since it is static
        // state that later tests share.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // The immediate answer is an empty object, and the real result arrives later through
            // onRequestPermissionsResult.
            assertEquals("cb({})", call("GET_PERMISSION", null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The request was made under PERMISSION_STORAGE, the code that is passed back to the
        // result handler below.
        assertEquals(SMainActivity.PERMISSION_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Result codes -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED. With both denied,
        // the answer is NEED_PERMISSION Y and CAN_REQ_PERMISSION N.
        activity.onRequestPermissionsResult(SMainActivity.PERMISSION_STORAGE, storage, new int[]{-1, -1});
        idle(20);
        JSONObject denied = callbackArg("cb", lastScript());
        assertEquals("Y", denied.getString("NEED_PERMISSION"));
        assertEquals("N", denied.getString("CAN_REQ_PERMISSION"));

        // With the first granted and the second denied, the answer flips to NEED_PERMISSION N and
        // CAN_REQ_PERMISSION Y.
        activity.onRequestPermissionsResult(SMainActivity.PERMISSION_STORAGE, storage, new int[]{0, -1});
        idle(20);
        JSONObject granted = callbackArg("cb", lastScript());
        assertEquals("N", granted.getString("NEED_PERMISSION"));
        assertEquals("Y", granted.getString("CAN_REQ_PERMISSION"));
    }

    @Test
    public void screenLogWritesZipsAndDeletes() throws Exception {
        File log = new File(app.getDataDir(), "LOG");
        // Day folders are named by SSEMDateUtil date strings; one three days old and one two days
        // old are made to see which of them the LOG command prunes.
        File old = new File(log, SSEMDateUtil.add(Calendar.DAY_OF_MONTH, -3));
        File recent = new File(log, SSEMDateUtil.add(Calendar.DAY_OF_MONTH, -2));
        assertTrue(old.mkdirs() && recent.mkdirs());
        // the WebView engine sets its view's frame on layout; Robolectric's stand-in engine doesn't
        View page = mainWebView();
        // Giving the view a real size lets the screenshot bitmap be non-empty.
        page.setRight(page.getMeasuredWidth());
        page.setBottom(page.getMeasuredHeight());

        // LOG saves a JPEG in today's folder whose name ends in #comment#screen, with the space in
        // the comment encoded as +. It removes the folder three days old and keeps the one two
        // days old.
        answer("LOG", new JSONObject().put("SCR_NAME", "main").put("COMMENT", "first try"));
        File[] shots = new File(log, SSEMDateUtil.getYyyyMmDd()).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith("#first+try#main.jpg"));
        assertTrue(shots[0].length() > 0);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // 1000 ms of main-looper time pass between the two shots.
        idle(1000);
        answer("LOG", new JSONObject().put("SCR_NAME", "main").put("COMMENT", "second"));
        // LOG_GET with REQ 0 zips no shot, REQ 1 zips only the newest, and no input zips all of
        // them, two here.
        assertEquals(List.of(), zipped(answer("LOG_GET", new JSONObject().put("REQ", "0"))));
        List<String> newest = zipped(answer("LOG_GET", new JSONObject().put("REQ", "1")));
        assertEquals(1, newest.size());
        assertTrue(newest.get(0).endsWith("#second#main.jpg"));
        assertEquals(2, zipped(answer("LOG_GET", null)).size());

        // LOG_DELETE empties the LOG folder, including the recent day folder.
        answer("LOG_DELETE", null);
        assertEquals(0, log.listFiles().length);
    }

    /** The files (not folders) in LOG_GET's DUMP. */
    private static List<String> zipped(JSONObject answer) throws Exception {
        List<String> names = new ArrayList<>();
        // DUMP is a Base64 zip, decoded with flag 0 (DEFAULT); directory entries are skipped so
        // that only shot files are counted.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.decode(answer.getString("DUMP"), 0)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) names.add(e.getName());
            }
        }
        return names;
    }
}
