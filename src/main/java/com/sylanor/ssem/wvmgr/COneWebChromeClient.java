package com.sylanor.ssem.wvmgr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.comm.SSEMLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class COneWebChromeClient extends WebChromeClient {
    private static Map<String, String> extraHeaders = new HashMap<String, String>();
    static
    {
        extraHeaders.put("X-Requested-With", "com.google.chrome");
    }
    public WebView _webview;
    public COneWebChromeClient(WebView wv)
    {
        _webview = wv;
    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            _webview.onResume();
        }
        return super.onConsoleMessage(cm);
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request){
        SMainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(request.getOrigin().toString().equals("file:///")  ) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
    }
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
    }

    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView newWebView = new WebView(view.getContext());

        newWebView.addJavascriptInterface(new COneWebViewJS(newWebView), "__ssem");

        //set options
        WebSettings options  = newWebView.getSettings();

        options.setSupportMultipleWindows(true);
        options.setDomStorageEnabled(true);
        // a pop-up shows another site: it gets no file access
        options.setAllowFileAccess(false);
        options.setCacheMode(WebSettings.LOAD_DEFAULT);
        options.setJavaScriptCanOpenWindowsAutomatically(true);
        options.setJavaScriptEnabled(true);
        options.setSaveFormData(false);
        options.setPluginState(WebSettings.PluginState.ON);
        options.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");

        COneWebView.getInstance(SMainActivity.getActivity()).addSubWebView(newWebView);
        newWebView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        newWebView.setLayoutParams(lp);

        SSEMLogger.print(" >> onCreateWindow ");

        // allow media playback without a user gesture
        options.setMediaPlaybackRequiresUserGesture(false);

        newWebView.setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(newWebView.canGoBack())
                        newWebView.goBack();
                    else {
                        if(COneWebView.getInstance(SMainActivity.getActivity()).isWithClose()) {
                            JSONObject param = new JSONObject();
                            JSON.setString(param, "VISIBLE", "N");
                            COneWebView.getInstance(SMainActivity.getActivity()).castleOneHide(param);

                        }
                        COneWebView.getInstance(SMainActivity.getActivity()).rmSubWebView(newWebView);
                        newWebView.destroy();
                        newWebView.removeAllViews();
                    }
                    return true;
                }
                return false;
            }
        });
        newWebView.setWebViewClient(new COneWebClient(view.getContext()));
        newWebView.setWebChromeClient( new COneWebChromeClient(newWebView) {
            @Override
            public void onCloseWindow(WebView window) {
                SSEMLogger.print(">> newWebView :: onClose");
                if(COneWebView.getInstance(SMainActivity.getActivity()).isWithClose()) {
                    JSONObject param = new JSONObject();
                    JSON.setString(param, "VISIBLE", "N");
                    COneWebView.getInstance(SMainActivity.getActivity()).castleOneHide(param, new COneWebViewCBK() {
                        @Override
                        public void afterExecute() {
                            COneWebView.getInstance(SMainActivity.getActivity()).rmSubWebView(newWebView);
                            newWebView.destroy();
                            newWebView.removeAllViews();
                        }
                    });
                } else {
                    COneWebView.getInstance(SMainActivity.getActivity()).rmSubWebView(newWebView);
                    newWebView.destroy();
                    newWebView.removeAllViews();
                }
            }
        });
        SSEMLogger.print("isVISIBLE :: " + COneWebView.getInstance(SMainActivity.getActivity()).isVisible());
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    //window.close가 갔을때만 호출.
    @Override
    public void onCloseWindow(WebView window) {
        SSEMLogger.print("WebView Close");
        COneWebView.getInstance(SMainActivity.getActivity()).close();
        super.onCloseWindow(window);
    }

    //alert
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                .create()
                .show();

        return true;
    }
}
