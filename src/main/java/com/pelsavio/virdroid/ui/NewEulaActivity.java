/*
 * Shows a web page from the server's web URL in a WebView with accept and close buttons, and
 * reports the choice to the caller through the activity result. Accept sets RESULT_OK before
 * finishing, while close finishes without setting a result, so the caller sees the default
 * canceled result. Links tapped inside the page are handed to another app rather than loaded in
 * place.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.vmi.android.R;

public class NewEulaActivity extends Activity {

    private final String TAG = "EulaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the layout cannot be inflated, the activity sets RESULT_OK and finishes at once, so
        // the caller goes on as if the terms were accepted instead of being left on a broken
        // screen.
        try {
            setContentView(R.layout.activity_new_eula);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        WebView webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // Wide viewport plus overview mode loads the page zoomed out to fit the screen width;
        // pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webview.setHorizontalScrollBarEnabled(false);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                    super.onReceivedSslError(view, handler, error);
                } else {
                    Log.d(TAG, "SslError " + error.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {

                // Returning true stops the WebView from navigating itself, so every link is opened
                // through ACTION_VIEW in whatever app handles the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                startActivity(intent);
                return true;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "webview tile : " + title);
            }
        });

        // The address comes from the static server object on the application class, which has to
        // be set before this activity starts.
        webview.loadUrl(SafeMobileApplication.server.getWebUrl());

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
