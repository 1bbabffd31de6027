package com.sylanor.ssem.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * The main page's WebView, created by SSEMWebView.createWebview.
 */
public class WebViewImpl extends WebView {

    public WebViewImpl(Context context) {
        super(context);
    }
}
