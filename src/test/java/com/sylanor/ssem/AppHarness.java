package com.sylanor.ssem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sylanor.ssem.comm.SSEMConst;
import com.sylanor.ssem.ui.SSEMWebView;
import com.sylanor.ssem.ui.SSEMWebViewJS;
import com.sylanor.ssem.wvmgr.COneWebView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts SMainActivity as the launcher does and plays the page's part: it calls the bridge object
 * that the app registered as "ssemJS" and reads back the script the app evaluates.
 */
public abstract class AppHarness {

    protected ActivityController<SMainActivity> controller;
    protected SMainActivity activity;

    protected SMainActivity start() {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sylanor.ssem"));
    }

    protected SMainActivity start(Intent intent) {
        startProviders();
        controller = Robolectric.buildActivity(SMainActivity.class, intent).setup();
        activity = controller.get();
        idle(50);
        return activity;
    }

    /**
     * The system creates the manifest's content providers when the app's process starts, and has
     * granted its install-time permissions, which Robolectric leaves ungranted.
     */
    static void startProviders() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.sylanor.ssem.firebaseinitprovider");
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.sylanor.ssem.FacebookInitProvider");
        }
    }

    @After
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        COneWebView.instance = null;
        FirebaseApp.clearInstancesForTest();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static WebView mainWebView() {
        return SSEMWebView.getInstance().getWebView();
    }

    /** The bridge object as the page sees it. */
    protected static SSEMWebViewJS bridge() {
        return (SSEMWebViewJS) shadowOf(mainWebView()).getJavascriptInterface("ssemJS");
    }

    /** Runs a command as the page does and returns the script the app evaluated in answer. */
    protected static String call(String cmd, JSONObject input) throws Exception {
        return execute(new JSONObject().put("cmd", cmd).put("callback", "cb")
                .put("input", input == null ? "" : input.toString()).toString());
    }

    /** The page's own call, ssemJS.execute(json); returns the last script the app evaluated. */
    protected static String execute(String json) throws Exception {
        // A page's calls reach the bridge on the WebView's own thread, not the main thread.
        Thread page = new Thread(() -> bridge().execute(json), "JavaBridge");
        page.start();
        page.join();
        idle(20);
        return lastScript();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    protected static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    /** The page registers fn for one of the app's events (CALLBACK). */
    protected static void register(String mode, String fn) throws Exception {
        call("CALLBACK", new JSONObject().put("MODE", mode).put("FN", fn));
    }

    /** The page's view of the script last evaluated in the main web view. */
    protected static String lastScript() {
        return shadowOf(mainWebView()).getLastEvaluatedJavascript();
    }

    /** Plays the WebView engine finishing the first load of the main page, then lets it fade in. */
    protected static void finishMainPage() {
        shadowOf(mainWebView()).getWebViewClient().onPageFinished(mainWebView(), SSEMConst.getUrl());
        idle(3000);
    }

    /** The JSON the app handed to the page's callback "cb". */
    protected static JSONObject answer(String cmd, JSONObject input) throws Exception {
        return callbackArg("cb", call(cmd, input));
    }

    protected static JSONObject callbackArg(String fn, String script) throws Exception {
        if (script == null || !script.startsWith(fn + "(")) {
            throw new AssertionError("expected a call of " + fn + ", got: " + script);
        }
        return new JSONObject(script.substring(fn.length() + 1, script.length() - 1));
    }
}
