/*
 * Exercises the app's second web view layer through the commands the page sends (CASTLE1,
 * CASTLE1HIDE, CASTLECLOSE) and through the callbacks Android makes on the view: page finishes,
 * new and closed windows, JavaScript dialogs, key presses and back presses. Each test starts the
 * app, opens the layer with a URL, a visibility flag and a user agent, and then reads state from
 * the layer's FrameLayout and the Robolectric shadow of its WebView. The back key is checked in a
 * fixed order: the top pop-up first, then the layer, and only with the layer gone the main page's
 * BACK_KEY callback.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sylanor.ssem.wvmgr.COneWebView;
import com.sylanor.ssem.wvmgr.COneWebViewImpl;
import com.sylanor.ssem.wvmgr.COneWebViewJS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The second web view (wvmgr) as the page drives it. */
@RunWith(RobolectricTestRunner.class)
public class SecondWebViewTest extends AppHarness {

    /**
     * This is the agent the view shows when the page's USERAGENT is not used. The first test sends
     * "short" and expects this string in its place.
     */
    private static final String DEFAULT_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36";

    @Before
    public void startApp() {
        start();
    }

    /**
     * The static instance is read on every call, so after CASTLECLOSE and a new CASTLE1 the tests
     * reach whichever layer is current.
     */
    private static COneWebView layer() {
        return COneWebView.instance;
    }

    private static WebView castleView() {
        // The view is looked up each time as well, so a helper never holds a view from a layer
        // that has since been closed.
        return layer().getWebView();
    }

    private static void open(String url, String visible) throws Exception {
        // Every test opens the layer with VISIBLE "Y" unless it says otherwise, and with a
        // full-length agent that the view accepts as given.
        call("CASTLE1", new JSONObject().put("URL", url).put("VISIBLE", visible).put("USERAGENT", "Mozilla/5.0 (Linux) PartnerAgent/2"));
        // The 300 ms of idling leaves more time than the 20 used after most calls, so the layer is
        // settled before the test reads it.
        idle(300);
    }

    @Test
    public void castle1LoadsThePageAndSlidesTheLayerIn() throws Exception {
        call("CASTLE1", new JSONObject().put("URL", "https://partner.example/login").put("VISIBLE", "Y")
                .put("USERAGENT", "Mozilla/5.0 (Linux) PartnerAgent/2"));
        idle(20);
        FrameLayout layout = layer().getLayout();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // A translation of 0 and an alpha of 1 mean the layer has finished sliding in and is fully
        // in place, not caught partway.
        assertEquals(0f, layout.getTranslationX(), 0f);
        assertEquals(1f, layout.getAlpha(), 0f);

        assertTrue(castleView() instanceof COneWebViewImpl);
        assertEquals("https://partner.example/login", shadowOf(castleView()).getLastLoadedUrl());
        // The load carries an X-Requested-With header with the value shown, not the app's own
        // package.
        assertEquals("com.google.chrome", shadowOf(castleView()).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        assertEquals("Mozilla/5.0 (Linux) PartnerAgent/2", castleView().getSettings().getUserAgentString());

        // A second CASTLE1 without VISIBLE hides the layer. The agent "short" is not applied: the
        // view falls back to DEFAULT_AGENT.
        call("CASTLE1", new JSONObject().put("URL", "https://partner.example/next").put("USERAGENT", "short"));
        idle(20);
        assertEquals(DEFAULT_AGENT, castleView().getSettings().getUserAgentString());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void injectRuleRunsOnAMatchingPageFinish() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The server answers two requests in order: first the script body, then a 500 that
            // forces the fallback below.
            server.enqueue(new MockResponse().setBody("window.injected = 1;"));
            server.enqueue(new MockResponse().setResponseCode(500));
            server.start();
            String script = server.url("/inject_code.js").toString();
            // JS names the script to inject, and PTRN is matched against each finished page's URL.
            call("CASTLE1", new JSONObject().put("URL", "https://partner.example/login").put("VISIBLE", "Y")
                    .put("JS", script).put("PTRN", "/login"));
            idle(300);
            WebView view = castleView();

            // This URL does not contain "/login", so nothing is fetched or evaluated.
            shadowOf(view).getWebViewClient().onPageFinished(view, "https://partner.example/home");
            idle(50);
            assertNull(shadowOf(view).getLastEvaluatedJavascript());

            // A URL containing the pattern, query string and all, triggers the fetch. The response
            // body is evaluated in the view as it is.
            shadowOf(view).getWebViewClient().onPageFinished(view, "https://partner.example/login?step=2");
            idleUntil(() -> shadowOf(view).getLastEvaluatedJavascript() != null);
            assertEquals("window.injected = 1;", shadowOf(view).getLastEvaluatedJavascript());
            // takeRequest consumes the first recorded request, which confirms that the script was
            // fetched with GET.
            assertEquals("GET", server.takeRequest().getMethod());

            // a failing fetch falls back to a script tag
            shadowOf(view).getWebViewClient().onPageFinished(view, "https://partner.example/login?step=3");
            // The wait ends once the evaluated script differs from the first body, that is, when
            // the fallback has run.
            idleUntil(() -> !"window.injected = 1;".equals(shadowOf(view).getLastEvaluatedJavascript()));
            String tag = shadowOf(view).getLastEvaluatedJavascript();
            // The fallback tag has to point at the same script URL that the fetch failed on.
            assertTrue(tag, tag.contains("createElement(\"SCRIPT\")") && tag.contains(script));
        }
    }

    @Test
    public void hideAndCloseTheLayer() throws Exception {
        // onBack is registered so that the end of the test can see a back press reach the page.
        register("BACK_KEY", "onBack");
        open("https://partner.example/login", "Y");
        FrameLayout layout = layer().getLayout();

        call("CASTLE1HIDE", new JSONObject().put("VISIBLE", "N"));
        idle(300);
        assertEquals(View.GONE, layout.getVisibility());
        // Hiding a layer that is already hidden leaves it GONE, with no toggle back.
        call("CASTLE1HIDE", new JSONObject().put("VISIBLE", "N"));
        idle(300);
        assertEquals(View.GONE, layout.getVisibility());

        call("CASTLE1HIDE", new JSONObject().put("VISIBLE", "Y"));
        idle(300);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // CASTLECLOSE takes no input. Besides hiding the layer, it removes every child view, not
        // just the visible one.
        call("CASTLECLOSE", null);
        idle(20);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(0, layout.getChildCount());
        // with the layer closed, the back key is the page's again
        activity.onBackPressed();
        idle(20);
        assertEquals("onBack({})", lastScript());
    }

    @Test
    public void bridgesBetweenTheTwoViews() throws Exception {
        open("https://partner.example/login", "Y");
        // runOnCastleView evaluates name(json) in the castle view, built from the two arguments as
        // given.
        bridge().runOnCastleView("onData", "{\"a\":1}");
        idle(20);
        assertEquals("onData({\"a\":1})", shadowOf(castleView()).getLastEvaluatedJavascript());

        // The castle view exposes its bridge object to its page under the name __ssem.
        COneWebViewJS ssem = (COneWebViewJS) shadowOf(castleView()).getJavascriptInterface("__ssem");
        // The reverse direction: the castle page's call runs name(json) in the main view.
        ssem.runOnMainView("fromCastle", "{\"b\":2}");
        idle(20);
        assertEquals("fromCastle({\"b\":2})", lastScript());

        castleView().setVisibility(View.INVISIBLE);
        // show() makes the view visible again after its page set it invisible.
        ssem.show();
        idle(20);
        assertEquals(View.VISIBLE, castleView().getVisibility());

        ssem.setWithClose();
        assertTrue(layer().isWithClose());
        // the page's calls come on its own thread; a second close finds the layer closed
        Thread page = new Thread(() -> { ssem.close(); ssem.close(); }, "JavaBridge");
        page.start();
        page.join();
        idle(20);
        assertEquals(View.GONE, layer().getLayout().getVisibility());
        assertEquals(0, layer().getLayout().getChildCount());
    }

    /** The engine asks for a new window when the page opens one. */
    private static WebView popUp() {
        // The message mirrors what the engine passes to onCreateWindow: a WebViewTransport on a
        // main-looper handler.
        WebView opener = castleView();
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must return true and put the new view on the transport, where the helper
        // reads it from.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popUpsAndTheBackKey() throws Exception {
        register("BACK_KEY", "onBack");
        open("https://partner.example/login", "Y");
        FrameLayout layout = layer().getLayout();

        WebView popUp = popUp();
        // The pop-up goes in as the layout's last child, which puts it on top of the castle view.
        assertSame(popUp, layout.getChildAt(layout.getChildCount() - 1));
        // Pop-ups are created with file access turned off.
        assertFalse(popUp.getSettings().getAllowFileAccess());
        popUp.setVisibility(View.INVISIBLE);
        ((COneWebViewJS) shadowOf(popUp).getJavascriptInterface("__ssem")).show();
        idle(20);
        assertEquals(View.VISIBLE, popUp.getVisibility());

        // the back key goes back in the top view first
        shadowOf(popUp).setCanGoBack(true);
        activity.onBackPressed();
        // A pop-up that can go back takes one goBack, and the layer stays open.
        assertEquals(1, shadowOf(popUp).getGoBackInvocations());
        // a pop-up that cannot go back is closed; the layer goes too if the page asked to close with it
        shadowOf(popUp).setCanGoBack(false);
        activity.onBackPressed();
        idle(300);
        // withClose is unset here, so removing the pop-up leaves the layer visible.
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(-1, layout.indexOfChild(popUp));
        popUp();
        // setWithClose(true) is the same flag that the page's setWithClose sets, as seen in the
        // bridges test.
        layer().setWithClose(true);
        activity.onBackPressed();
        idle(300);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(0, layout.getChildCount());

        // the first view that cannot go back hides and closes the layer
        open("https://partner.example/login", "Y");
        // With no pop-up open and no history in the castle view, one back press hides the layer.
        // The following one reaches the page's onBack.
        activity.onBackPressed();
        idle(300);
        assertEquals(View.GONE, layer().getLayout().getVisibility());
        // isVisible() turns false along with the layout's visibility, so the back key is handed on
        // to the main page.
        assertFalse(layer().isVisible());
        activity.onBackPressed();
        idle(20);
        assertEquals("onBack({})", lastScript());
    }

    @Test
    public void popUpHandlesItsBackKeyOnceAndClosesOnWindowClose() throws Exception {
        open("https://partner.example/login", "Y");
        FrameLayout layout = layer().getLayout();
        WebView popUp = popUp();
        shadowOf(popUp).setCanGoBack(true);
        // the view hands its listener both halves of a key press (Robolectric's WebView dispatches none)
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(popUp, "mListenerInfo"), "mOnKeyListener");
        // The DOWN half must be consumed, or the event would go further.
        assertTrue(keys.onKey(popUp, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        keys.onKey(popUp, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // One press, with both halves delivered, produces exactly one goBack and not two.
        assertEquals(1, shadowOf(popUp).getGoBackInvocations());

        // window.close() in the pop-up removes it, the layer staying
        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        idle(300);
        assertEquals(-1, layout.indexOfChild(popUp));
        // The layer stays visible after onCloseWindow because only the pop-up closed.
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void alertAndConfirmAnswerThePage() throws Exception {
        open("https://partner.example/login", "Y");
        WebChromeClient chrome = shadowOf(castleView()).getWebChromeClient();

        // JsResult is built with a no-op receiver. getResult() then reports whether the page's
        // dialog was confirmed.
        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(castleView(), "https://partner.example/login", "Saved", alert);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        // The alert's positive button confirms the result.
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(castleView(), "https://partner.example/login", "Leave?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(20);
        // The confirm's negative button cancels it, so getResult() is false.
        assertFalse(confirm.getResult());

        // dismissed with the back key, the confirm answers as cancelled
        JsResult dismissed = new JsResult(r -> { });
        chrome.onJsConfirm(castleView(), "https://partner.example/login", "Leave?", dismissed);
        // cancel() dismisses the dialog the same way a back press does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(20);
        assertTrue(shadowOf(dismissed).wasCancelled());
    }
}
