package com.sylanor.ssem.wvmgr;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.ui.SSEMWebView;

import org.json.JSONObject;

public class COneWebViewJS {
    WebView _wv = null;
    COneWebView _cwv = null;
    public COneWebViewJS(WebView wv) {
        _cwv = null;
        _wv = wv;
    }
    public COneWebViewJS(COneWebView cwv) {
        _wv = null;
        _cwv = cwv;
    }
    //Execute In Main View.
    @JavascriptInterface
    public void runOnMainView(String fn, String params) {
        SSEMWebView.getInstance().executeJS(fn, params);
    }
    @JavascriptInterface
    public void show() {
        final WebView wv = _wv != null ? _wv : _cwv.getWebView();
        wv.post(new Runnable() {
            public void run () {
                wv.setVisibility(View.VISIBLE);
            }
        });
    }
    @JavascriptInterface
    public void setWithClose() {
        COneWebView.getInstance(SMainActivity.getActivity()).setWithClose(true);
    }
    @JavascriptInterface
    public void close() {
        if(_cwv != null) {
            SMainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run () {
                    _cwv.close();
                }
            });
        }
        if(_wv != null) {
            _wv.post(new Runnable() {
                public void run () {
                    if(_wv == null) return; // closed by an earlier call
                    COneWebView.getInstance(SMainActivity.getActivity()).rmSubWebView(_wv);
                    _wv.removeAllViews();
                    _wv.destroy();
                    _wv = null;


                    if(COneWebView.getInstance(SMainActivity.getActivity()).isWithClose()) {
                        JSONObject param = new JSONObject();
                        JSON.setString(param, "VISIBLE", "N");
                        COneWebView.getInstance(SMainActivity.getActivity()).castleOneHide(param);
                    }
                }
            });
        }
    }
}
