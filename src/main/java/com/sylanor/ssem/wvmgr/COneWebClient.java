package com.sylanor.ssem.wvmgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.comm.SSEMHttpUtil;
import com.sylanor.ssem.comm.SSEMLogger;
import com.sylanor.ssem.ui.SSEMWebView;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class COneWebClient extends WebViewClient {
    private Context mApplicationContext;

    private WebView _webview = null;
    public COneWebClient(Context applicationContext) {
        mApplicationContext = applicationContext;
    }
    private String findPtn(Map<String, String> ptns, String url) {
        Set<String> keys = ptns.keySet();
        for(String key: keys) {
            if(url.indexOf(key) >  -1) return ptns.get(key);
        }
        return null;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);
    }
    public void executeINJS(WebView webView, String url)
    {
        if(url == null) return;
        (new Thread( new Runnable() {
            public void run() {
                String code;
                if(url.indexOf("_code") > -1) {
                    try {
                        JSONObject params = new JSONObject();
                        JSON.setString(params, "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
                        JSON.setString(params, "User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1");
                        JSONObject ret = SSEMHttpUtil.send(url, "GET", params, null);
                        String statusCode = JSON.getString(ret, "STATUS_CODE");
                        if(statusCode.charAt(0) != '2') { //only 2xx responses are accepted
                            throw new Exception(ret.toString());
                        }
                        code = JSON.getString(ret, "BODY");
                    } catch (Exception ex) {
                        SSEMLogger.print(ex);
                        code = "(function(scriptURL) { var e = document.createElement(\"SCRIPT\"); e.setAttribute(\"type\", \"text/javaScript\"); e.setAttribute(\"charset\", \"UTF-8\"); e.setAttribute(\"src\", scriptURL); document.body.appendChild(e); })(\"" + url + "\");";
                    }
                } else {
                    code = "(function(scriptURL) { var e = document.createElement(\"SCRIPT\"); e.setAttribute(\"type\", \"text/javaScript\"); e.setAttribute(\"charset\", \"UTF-8\"); e.setAttribute(\"src\", scriptURL); document.body.appendChild(e); })(\"" + url + "\");";
                }
                final String code1 = code;
                webView.post(new Runnable() {
                    public void run () {
                        webView.evaluateJavascript(code1, null);
                    }
                });
            }
        }) ).start();
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        SSEMLogger.print("WEBVIEW Load FINISH :: " + url);
        executeINJS(view, findPtn(SSEMWebView.getInstance().getInjectRules(), url));
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Forward to the common error handler on API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onReceivedError(error.getErrorCode(), String.valueOf(error.getDescription()));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onReceivedError(errorCode, description);
        }
    }

    private void onReceivedError(int errorCode, String description) {
    }

}
