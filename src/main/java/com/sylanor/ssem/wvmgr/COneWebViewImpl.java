package com.sylanor.ssem.wvmgr;

import android.content.Context;
import android.webkit.WebView;

/**
 * The second web view's first WebView, created by COneWebView.getWebView.
 */
public class COneWebViewImpl extends WebView {

    public COneWebViewImpl(Context context) {
        super(context);
    }
}
