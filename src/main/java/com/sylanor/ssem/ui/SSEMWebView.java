/*
 * Wraps one Android WebView as a process-wide singleton. createWebview builds the view inside a
 * given layout, configures it, attaches the chrome and navigation clients, and exposes a
 * JavaScript bridge object named ssemJS. Native code reaches page JavaScript through executeJS,
 * which posts evaluateJavascript of "callback(data)" to the view, and through named callbacks kept
 * in a map and fired by runCallback. After every page load, a URL-substring rule map picks a
 * script URL to inject as a script tag. The first load fades the view in, then passes any startup
 * intent message and pending push action to page callbacks. createWebview must run before
 * executeJS, enableManifest or loadMainPage can reach a page.
 */
package com.sylanor.ssem.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sylanor.ssem.R;
import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.comm.SSEMConst;
import com.sylanor.ssem.comm.SSEMLogger;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SSEMWebView {

    /**
     * Keys for the _cbks map. The page binds a JavaScript function name to a key through
     * setCallback. ON_SCHEME and PUSH_CBK are fired from this class after the first page load.
     */
    public static final String _CALLBACK_ON_SCHEME = "ON_SCHEME";
    public static final String _CALLBACK_ON_RESUME = "ON_RESUME";
    public static final String _CALLBACK_ON_PAUSE = "ON_PAUSE";
    public static final String _CALLBACK_BACK_KEY = "BACK_KEY";
    public static final String _CALLBACK_PUSH_LOAD = "PUSH_CBK";


    /**
     * Created eagerly when the class loads, so getInstance returns this same object on every call.
     */
    private static SSEMWebView _instance = new SSEMWebView();
    /**
     * Stays null until createWebview runs and becomes null again after destroy. executeJS checks
     * for null before using it.
     */
    private WebView _wv = null;

    public static SSEMWebView getInstance() {
        return _instance;
    }

    /**
     * The bridge object is created once here, so each WebView built by createWebview registers
     * this same instance.
     */
    private SSEMWebView() {
        _wv = null;
        _cbks = new HashMap<String, String>();
        _injs = new HashMap<String, String>();
        _isLoad = false;
        _webviewJS = new SSEMWebViewJS();
    }

    public WebView getWebView() {
        return _wv;
    }

    public SSEMWebViewJS getWebViewJS(){
        return _webviewJS;
    }

    /**
     * _cbks maps a callback key such as "ON_SCHEME" to a JavaScript function name. _injs maps a
     * URL substring to a script URL. Both are HashMaps, so findPtn walks the rules in no defined
     * order.
     */
    private Map<String, String> _cbks = null;
    private Map<String, String> _injs = null;
    /**
     * Stays false until the first onPageFinished. createWebview resets it each time it builds a
     * new view, so the fade-in and startup delivery run once per view.
     */
    private Boolean _isLoad = false;
    private SSEMWebViewJS _webviewJS;

    /**
     * A later call with the same name replaces the earlier function. An empty string turns the
     * callback off, because runCallback skips empty values.
     */
    public void setCallback(String cbkName, String js) {
        _cbks.put(cbkName, js);
    }

    /**
     * ptn is matched as a plain substring of each finished page URL. It is not a regex or glob.
     */
    public void setInjectRule(String ptn, String js) {
        _injs.put(ptn, js);
    }

    /**
     * Returns the live map itself, so rules added later through setInjectRule are seen here.
     */
    public Map<String, String> getInjectRules() {
        return _injs;
    }

    /**
     * An unknown or empty key does nothing. Example: after setCallback("PUSH_CBK", "onPush"),
     * runCallback("PUSH_CBK", {"ACTION":"x"}) evaluates onPush({"ACTION":"x"}). data must be
     * non-null whenever a function is found, because its toString is called.
     */
    public void runCallback(String cbkName, JSONObject data) {
        SSEMLogger.print("runCallback :: " + cbkName);
        String callback = _cbks.get(cbkName);

        if (callback != null && !"".equals(callback)) {
            executeJS(callback, data.toString());
        }
    }

    /**
     * Reads the routing block from the message's "_COMM_" member and hands both objects on.
     */
    public void executeJS(JSONObject data) {
        JSONObject comm = JSON.getObject(data, "_COMM_");
        executeJS(comm, data);
    }

    /**
     * When CBK_TYPE is "GLOBAL", CALLBACK is a key into _cbks, e.g. "ON_RESUME". Otherwise
     * CALLBACK is called directly as a function name. In both cases the whole data object,
     * including its _COMM_ block, is the argument.
     */
    public void executeJS(JSONObject comm, JSONObject data) {
        String cbkType = JSON.getString(comm, "CBK_TYPE");
        String callback = JSON.getString(comm, "CALLBACK");

        if (cbkType != null && "GLOBAL".equals(cbkType)) {
            runCallback(callback, data);
        } else {
            executeJS(callback, data.toString());
        }
    }

    public void executeJS(String callback, String data) {
        executeJS(callback, data, true);
    }

    /**
     * A null callback or a missing view drops the call. Posting to the view runs
     * evaluateJavascript on the UI thread. The null check is repeated inside run() because destroy
     * can clear _wv between the post and the run. callback and data are joined as raw text, so
     * data must be valid JavaScript, which JSON object text is. The script's result is discarded.
     */
    public void executeJS(final String callback, final String data, boolean isLog) {
        if (callback == null) {
            return;
        }
        if (_wv == null) {
            return;
        }

        _wv.post(new Runnable() {
            @Override
            public void run() {
                if (_wv == null) {
                    return;
                }

                if (isLog) {
                    SSEMLogger.print("MY1 :: Execute JS :: [javascript:" + callback + "(" + data + ")]");
                }
                _wv.evaluateJavascript(callback + "(" + data + ")", null);
            }
        });

    }

    /**
     * Builds an immediately invoked function that appends a script element with the given src to
     * the body. JSONObject.quote turns the URL into an escaped, quoted JavaScript string literal.
     * A null script, which findPtn returns when no rule matches, does nothing.
     */
    public void executeINJS(String script) {
        if (script == null) {
            return;
        }
        final String code = "(function(scriptURL) { var e = document.createElement(\"SCRIPT\"); e.setAttribute(\"type\", \"text/javaScript\"); e.setAttribute(\"charset\", \"UTF-8\"); e.setAttribute(\"src\", scriptURL); document.body.appendChild(e); })(" + JSONObject.quote(script) + ");";

        _wv.post(new Runnable() {
            @Override
            public void run() {
                _wv.evaluateJavascript(code, null);
            }
        });

    }

    /**
     * Turns on DOM storage, file access and script-opened windows. Third-party cookies are enabled
     * only on API 21 and later, where CookieManager.setAcceptThirdPartyCookies exists.
     */
    public void enableManifest() {
        _wv.getSettings().setDomStorageEnabled(true);
        _wv.getSettings().setAllowFileAccess(true);

        _wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        _wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(_wv, true);
        }

    }

    /**
     * Without capture, opens a gallery picker under FILECHOOSER_RESULTCODE and returns. With
     * capture, starts the camera under REQUEST_WVIEW_CAMERA and points its output at
     * files/tmp/tmp.png.
     */
    private void runCamera(boolean isCapture) {
        if (!isCapture) {
            Intent pickFile = new Intent(Intent.ACTION_PICK);
            pickFile.setType("vnd.android.cursor.dir/image");
            pickFile.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(pickFile, "사진 가져올 방법을 선택하세요.");
            SMainActivity.getActivity().startActivityForResult(chooserIntent, SMainActivity.FILECHOOSER_RESULTCODE);
            return;
        }

        Intent imageGet = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File rootDir = new File(SMainActivity.getActivity().getFilesDir(), "tmp");
        // The file name is fixed, so each capture overwrites the previous image.
        File tmpImg = new File(rootDir, "tmp.png");

        // The directory must exist before FileProvider maps the file and the camera writes to it.
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        Uri u;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            u = FileProvider.getUriForFile(SMainActivity.getActivity().getApplicationContext(), SMainActivity.getActivity().getApplicationContext().getPackageName() + ".fileprovider", tmpImg);
        } else {
            u = Uri.fromFile(tmpImg);
        }

        // Kept on the activity because with EXTRA_OUTPUT the camera writes the image to this URI
        // instead of returning it in the result intent.
        SMainActivity.getActivity().setTmpCameraUri(u);
        imageGet.putExtra(MediaStore.EXTRA_OUTPUT, u);

        if ((!isCapture)) {
            Intent pickFile = new Intent(Intent.ACTION_PICK);
            pickFile.setType("vnd.android.cursor.dir/image");
            pickFile.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(pickFile, "사진 가져올 방법을 선택하세요.");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{imageGet});
            SMainActivity.getActivity().startActivityForResult(chooserIntent, SMainActivity.FILECHOOSER_RESULTCODE);
        } else {
            SMainActivity.getActivity().startActivityForResult(imageGet, SMainActivity.REQUEST_WVIEW_CAMERA);
        }
    }


    /**
     * synchronized, and a no-op while a view already exists, so two concurrent calls cannot build
     * two views.
     */
    public synchronized void createWebview(Activity act, RelativeLayout layout) {
        if (_wv != null) {
            return;
        }

        _wv = new WebViewImpl(act);
        // The view stays transparent until the first page finishes, when onPageFinished fades it
        // in.
        _wv.setAlpha(0f);
        _isLoad = false;
        // WindowManager.LayoutParams extends ViewGroup.LayoutParams, so the view fills the given
        // RelativeLayout.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);


        layout.addView(_wv, layoutParams);
        _wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        final WebSettings settings = _wv.getSettings();
        settings.setJavaScriptEnabled(true);

        // Debug builds bypass the HTTP cache and also enable remote content debugging below.
        if (SSEMConst.isDebug()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        settings.setUseWideViewPort(true);
        settings.setLightTouchEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pages receive the default user agent followed by ";" and the value of getAppcheckInfo.
        settings.setUserAgentString(settings.getUserAgentString() + ";" + SMainActivity.getAppcheckInfo());

        if (SSEMConst.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        _wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {

                super.onCloseWindow(window);
            }


            @Override
            public void onPermissionRequest(PermissionRequest request) {
                SSEMLogger.print("onPermissionRequest :: " + request.getResources().toString());
                // only the service's own pages get the camera and microphone
                if (SSEMConst.getUrl().startsWith(request.getOrigin().getScheme() + "://" + request.getOrigin().getAuthority() + "/")) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }


            }


            /**
             * Legacy file upload callback
             */
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                // These overloads carry no @Override, because older WebView versions look them up
                // by name. Each opens an any-type chooser under FILECHOOSER_RESULTCODE and ignores
                // acceptType and capture.
                SMainActivity.getActivity().setmUploadMessage(uploadFile);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                SMainActivity.getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), SMainActivity.FILECHOOSER_RESULTCODE);
            }

            // Same flow as the two-argument form. The capture hint is not used.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                SMainActivity.getActivity().setmUploadMessage(uploadMsg);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                SMainActivity.getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), SMainActivity.FILECHOOSER_RESULTCODE);
            }

            // The one-argument form used by the oldest WebView versions, with the same chooser and
            // request code.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                SMainActivity.getActivity().setmUploadMessage(uploadMsg);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                SMainActivity.getActivity().startActivityForResult(
                        Intent.createChooser(intent, "File Chooser"), SMainActivity.FILECHOOSER_RESULTCODE);
            }

            // Returning true promises the WebView that the result will come back through
            // filePathCallback. On ActivityNotFoundException the stored callback is cleared and
            // false is returned, so the WebView cancels the request itself.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                SSEMLogger.print("onShowFileChooser!!");
                // Double check that we don't have any existing callbacks
                if (SMainActivity.getActivity().getUploadMessage() != null) {
                    // A pending callback is answered with null so the earlier file input is
                    // released and not left waiting.
                    SMainActivity.getActivity().getUploadMessage().onReceiveValue(null);
                    SMainActivity.getActivity().setUploadMessage(null);
                }

                SSEMLogger.print("onShowFileChooser!!2>>" + filePathCallback);
                SMainActivity.getActivity().setUploadMessage(filePathCallback);
                try {
                    boolean isCapture = fileChooserParams.isCaptureEnabled();
                    SMainActivity.getActivity().setUploadMessage(filePathCallback);

                    // A page input that requests capture goes straight to the camera. Otherwise
                    // the params' intent is reused, but its action and type are reset to any
                    // content, so the page's accept types no longer filter the chooser. This path
                    // uses REQUEST_SELECT_FILE, unlike the legacy overloads.
                    if (isCapture) {
                        SSEMLogger.print("onShowFileChooser!! isCapture");
                        runCamera(isCapture);
                    } else {
                        SSEMLogger.print("onShowFileChooser!! >>" + fileChooserParams.toString());
                        Intent intent = fileChooserParams.createIntent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        SMainActivity.getActivity().startActivityForResult(Intent.createChooser(intent, "Upload File"), SMainActivity.REQUEST_SELECT_FILE);
                    }




                } catch (ActivityNotFoundException e) {
                    SMainActivity.getActivity().setUploadMessage(null);
                    Toast.makeText(SMainActivity.getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }

        });

        _wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                SSEMLogger.print("WEBVIEW Load FINISH :: " + url + " / " + _isLoad);
                // Runs for every finished page, including the error page, so a matching script is
                // injected on each load.
                String injectScript = findPtn(SSEMWebView.getInstance().getInjectRules(), url);
                SSEMWebView.getInstance().executeINJS(injectScript);

                if (!_isLoad) {
                    SSEMLogger.print("WEBVIEW FIRST Load FINISH :: " + url + " :: " + _isLoad);
                    _isLoad = true;

                    // Alpha is reset to 0 and the view made visible before the 1500 ms fade to
                    // fully opaque.
                    _wv.setAlpha(0f);
                    _wv.setVisibility(View.VISIBLE);

                    SMainActivity.getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    );

                    _wv.animate().alpha(1f).setDuration(1500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade, the theme and soft-input mode are set, and startup
                            // data is delivered 1000 ms later on the main looper.
                            SMainActivity.getActivity().setTheme(R.style.splashTheme);
                            SMainActivity.getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            );
                            final Handler dataHandler = new Handler(Looper.getMainLooper());

                            dataHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A startup intent message, if present, is sent to the page's
                                    // ON_SCHEME callback.
                                    JSONObject intentMessage = SMainActivity.getActivity().getStartUpIntentMessage();

                                    if (intentMessage != null) {
                                        SSEMLogger.print(" ON_SCHEME :: " + intentMessage.toString());
                                    }

                                    if (intentMessage != null) {
                                        runCallback(SSEMWebView._CALLBACK_ON_SCHEME, intentMessage);
                                    }

                                    // 푸쉬 메시지 처리
                                    if (SMainActivity.data("ui", "PUSH_ACTION") != null &&
                                            SMainActivity.data("ui", "PUSH_ACTION").trim().length() > 0) {
                                        JSONObject json = new JSONObject();
                                        JSON.setString(json, "ACTION", SMainActivity.data("ui", "PUSH_ACTION"));
                                        JSON.setString(json, "NOTI_CLICK", SMainActivity.data("ui", "NOTI_CLICK"));
                                        SMainActivity.rmData("ui", "PUSH_ACTION");
                                        SMainActivity.rmData("ui", "NOTI_CLICK");

                                        SSEMWebView.getInstance().runCallback(SSEMWebView._CALLBACK_PUSH_LOAD, json);
                                    }

                                }
                            }, 1000);


                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This deprecated form is called for main-frame load errors. The bundled error
                // page then passes through onPageFinished too, so a failed first load still fades
                // in, showing the error page.
                SSEMLogger.print("error Code : " + errorCode + " / " + description + " / " + failingUrl);

                _wv.loadUrl("file:///android_asset/error.html");
            }

            private String findPtn(Map<String, String> rules, String target) {
                for (String key : rules.keySet()) {
                    if (target.indexOf(key) > -1) {
                        return rules.get(key);
                    }
                }

                return null;
            }

            /*
             *
             * 외부 app 처리
             *
             * */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false keeps http, https and javascript: URLs inside the WebView.
                if (URLUtil.isNetworkUrl(url)) {
                    //이동
                    return false;
                }

                if (URLUtil.isJavaScriptUrl(url)) {
                    //이동
                    return false;
                }

                Uri uri;
                try {
                    uri = Uri.parse(url);
                } catch (Exception ignore) {
                    return false;
                }

                // intent: URLs are resolved by startSchemeIntent. Any other scheme, such as tel:,
                // is offered to an external app through ACTION_VIEW. It returns true only if an
                // activity started, otherwise the WebView handles the URL.
                if ("intent".equals(uri.getScheme())) {
                    return startSchemeIntent(url);
                }

                try {
                    // 외부 앱 직접 실행
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    SMainActivity.getActivity().startActivity(intent);
                    return true;

                } catch (Exception ignore) {
                }

                return false;
            }

            // Parses an intent: URL. Clearing the component and selector and adding BROWSABLE
            // means the page cannot name a specific component, and only activities that accept
            // browsable intents can match.
            private boolean startSchemeIntent(String url) {
                Intent intent;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    return false;
                }

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                try {
                    SMainActivity.getActivity().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            SMainActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            return true;
                        } catch (ActivityNotFoundException ignore) {
                        }
                    }
                }

                return false;
            }
        });
        // The view is focusable in touch mode so page inputs can take focus and bring up the
        // keyboard.
        _wv.setScrollContainer(false);
        _wv.setFocusable(true);
        _wv.setFocusableInTouchMode(true);

        // Long presses are consumed and long-clicking is disabled, so the WebView's default
        // long-press handling does not start.
        _wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        _wv.setLongClickable(false);

        // Applies storage, file-access, window and cookie settings once the clients are attached.
        enableManifest();

        _wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Take focus when touched so page inputs can receive it
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                // Returning false passes each touch on to the WebView's own scrolling and click
                // handling after focus is requested.
                return false;
            }
        });

        // Page scripts reach the bridge as window.ssemJS. On API 17 and later only methods
        // annotated @JavascriptInterface are exposed.
        _wv.addJavascriptInterface(_webviewJS, "ssemJS");
    }

    /**
     * Only clears the reference. Afterwards executeJS calls are dropped and createWebview will
     * build a new view.
     */
    public void destroy() {
        _wv = null;
    }

    public void loadMainPage() {

        // Loads the configured URL on the UI thread. createWebview must have run first, because
        // getWebView is dereferenced without a check.
        SMainActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SSEMWebView.getInstance().getWebView().loadUrl(SSEMConst.getUrl());
            }
        });
    }

}
