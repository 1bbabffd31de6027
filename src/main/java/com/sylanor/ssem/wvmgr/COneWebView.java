package com.sylanor.ssem.wvmgr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.comm.SSEMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class COneWebView
{
    public static COneWebView instance;
    private static Map<String, String> extraHeaders = new HashMap<String, String>();
    static
    {
        extraHeaders.put("X-Requested-With", "com.google.chrome");
    }
    private WebView _wv = null;
    private FrameLayout _layout = null;
    private String _url = null;
    private String _visible = null;
    private String _userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit" +
                            "/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36";
    private boolean _withClose = false;
    private ArrayList<WebView> _webviews = new ArrayList<WebView>();
    private COneWebView(Activity activity) {
        _layout = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        _layout.setVisibility(View.GONE);
        activity.addContentView(_layout, lp);
    }
    public synchronized static COneWebView getInstance(Activity activity) {
        if(instance!=null) return instance;
        instance = new COneWebView(activity);
        return instance;
    }
    public void setUserAgent(String userAgent) {
        _userAgent = userAgent;
        if(_wv != null && _wv.getSettings() != null) {
            if(!_userAgent.equals(_wv.getSettings().getUserAgentString())) {
                _wv.getSettings().setUserAgentString(_userAgent);
            }
        }
    }
    public void setWithClose(boolean withClose) {
        _withClose = withClose;
    }
    public boolean isWithClose() {
        return _withClose;
    }
    public FrameLayout getLayout() {
        return _layout;
    }
    public void castleOne(JSONObject param) {
        String visible = JSON.getString(param, "VISIBLE");
        String url = JSON.getString(param, "URL");
        _visible = visible;
        _layout.setVisibility(View.GONE);
        if(url != null && !"".equals(url)) {
            getWebView().loadUrl(url, extraHeaders);
        }
        if("Y".equals(visible))
            castleOneHide(param);
    }
    public List<WebView> getSubWebView() {
        return _webviews;
    }
    public void addSubWebView(WebView wv) {
        _layout.addView(wv);
        _webviews.add(wv);
        _layout.bringChildToFront(wv);
    }
    public void rmSubWebView(WebView wv) {
        _layout.removeView(wv);
        _webviews.remove(wv);
    }
    public void backPress() {
        SSEMLogger.print("on BackPress on COneWebView");
        WebView tgtWebView = null;
        if(_webviews != null && _webviews.size() != 0) {
            tgtWebView = _webviews.get(_webviews.size() - 1);
        } else {
            tgtWebView = _wv;
        }
        if( tgtWebView.canGoBack()) { //go to prev page...
            tgtWebView.goBack();
        } else {
            if(tgtWebView == _wv) { //If 1'st WebView :: Close
                SSEMLogger.print("on BackPress on COneWebView AfClose");
                JSONObject param = new JSONObject();
                JSON.setString(param, "VISIBLE", "N");
                JSON.setString(param, "AFCLOSE", "Y");
                castleOneHide(param);
            } else { //destroy CURRENT web
                if(COneWebView.getInstance(SMainActivity.getActivity()).isWithClose()) {
                    JSONObject param = new JSONObject();
                    JSON.setString(param, "VISIBLE", "N");
                    JSON.setString(param, "AFCLOSE", "Y");
                    final WebView tgtWebView1 = tgtWebView;
                    castleOneHide(param, new COneWebViewCBK() {
                        @Override
                        public void afterExecute() {
                            COneWebView.getInstance(SMainActivity.getActivity()).rmSubWebView(tgtWebView1);
                            tgtWebView1.destroy();
                            tgtWebView1.removeAllViews();
                        }
                    });
                } else {
                    rmSubWebView(tgtWebView);
                    tgtWebView.destroy();
                    tgtWebView.removeAllViews();
                }
            }
        }
    }
    public void castleOneHide(JSONObject param) {
        castleOneHide(param, null);
    }
    public void castleOneHide(JSONObject param, COneWebViewCBK cbk) {
        if(_layout == null) return;
        _visible = JSON.getString(param, "VISIBLE");
        String currVisible= (_layout.getVisibility() == View.VISIBLE) ? "Y":"N";
        String afterClose = JSON.getString(param, "AFCLOSE");
        SSEMLogger.print("CastleOneHide :: " + _visible);
        SSEMLogger.print("TRANSX : " + _layout.getTranslationX() + " / VISIBLE : " + _visible + " / Current :: " + currVisible);
        if(currVisible.equals(_visible)) return; //same visible = do nothing
        int width = ((View)_layout.getParent()).getWidth();
        SSEMLogger.print("TRANSX : " + _layout.getTranslationX() + " / VISIBLE : " + _visible + " / Width :: " + width);

        if( "Y".equals(_visible)) {
            _layout.setVisibility(View.VISIBLE);
            _layout.setTranslationX(width);
            _layout.setAlpha(0.5f);

            _layout.animate().setInterpolator(new AccelerateInterpolator()).alpha(1.0f).translationX(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _layout.setAlpha(1f);
                    _layout.setTranslationX(0);
                    if(cbk != null) {
                        cbk.afterExecute();
                    }
                    super.onAnimationEnd(animation);
                }
            });
        } else {
            SSEMLogger.print("TRANSX : " + _layout.getTranslationX() + " / VISIBLE : " + _visible + " / Width :: " + width);
            _layout.animate().setInterpolator(new AccelerateInterpolator()).alpha(.5f)
                    .translationX(width).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    _layout.setVisibility(View.GONE);
                    _layout.setAlpha(1f);
                    _layout.setTranslationX(0);


                    SSEMLogger.print("TRANSX : " + _layout.getTranslationX() + " / VISIBLE : " + _visible + " / Width :: " + width);
                    if(cbk != null) {
                        cbk.afterExecute();
                    }
                    if("Y".equals(afterClose)) {
                        //Close::
                        COneWebView.getInstance(SMainActivity.getActivity()).close();
                    }
                }
            });
        }

    }

    public void castleTwo(JSONObject param) {
        executeINJS( JSON.getString(param, "js"));
    }

    public boolean isVisible() {
        return "Y".equals(_visible);
    }

    public synchronized void close() {
        if(_wv == null) return; // closed already
        if(_webviews != null && _webviews.size() > 0) {
            Iterator<WebView> iterator = _webviews.iterator();
            while (iterator.hasNext()) {
                WebView wv = iterator.next();
                wv.loadUrl("about:blank");
                wv.removeAllViews();
                wv.destroy();
                _layout.removeView(wv);
            }
        }
        if(_webviews != null)
            _webviews.clear();

        _wv.loadUrl("about:blank");
        _layout.removeAllViews();
        _wv.removeAllViews();
        _wv.destroy();
        _wv = null;
        _layout.setVisibility(View.GONE);
        _visible = "N";
    }
    //Creates the main WebView on first use
    public WebView getWebView() {
        if (_wv != null) return _wv;

        _wv = new COneWebViewImpl(SMainActivity.getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        _wv.setLayoutParams(lp);
        setWebViewOptions(_wv);
        _wv.addJavascriptInterface(new COneWebViewJS(this), "__ssem");
        _layout.addView(_wv);

        return _wv;
    }
    private void setWebViewOptions(WebView wv)
    {
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSaveFormData(false);

        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setSupportMultipleWindows(true);
        wv.getSettings().setUserAgentString(_userAgent);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        wv.setWebViewClient(new COneWebClient(SMainActivity.getActivity()));

        wv.setWebChromeClient(new COneWebChromeClient(wv));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }
    }
    public void executeINJS(String url)
    {
        if(url == null) return;
        final String code = "(function(scriptURL) { var e = document.createElement(\"SCRIPT\"); e.setAttribute(\"type\", \"text/javaScript\"); e.setAttribute(\"charset\", \"UTF-8\"); e.setAttribute(\"src\", scriptURL); document.body.appendChild(e); })(\"" + url + "\");";
        getWebView().post(new Runnable(){
            public void run() {
                getWebView().evaluateJavascript(code, null);
            }
        });
    }
    public void executeJS(String fn, String param) {
        executeJS(fn, param, true);
    }
    public void executeJS(String fn, String param, boolean verbose)
    {
        if(fn == null) return;
        getWebView().post(new Runnable(){
            public void run() {
                if(verbose)
                    SSEMLogger.print("MY1 :: Execute JS :: [javascript:" + fn + "(" + param + ")]");
                getWebView().evaluateJavascript(fn + "(" + param + ")", null);
            }
        });
    }
}
