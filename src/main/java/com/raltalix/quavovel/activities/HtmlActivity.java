/*
 * Shows the page from the url extra full screen in a WebView with JavaScript on. Two boolean
 * extras can make it close itself after a delay and ignore the back key.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * Shows the page of the "url" extra; without a WebViewClient its links open outside the app.
 */
public class HtmlActivity extends Activity {
    /**
     * Delay in milliseconds before finish when CLOSE_AFTER_TIMEOUT is true, so the page closes
     * after five seconds.
     */
    static final long CLOSE_TIMEOUT_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        setContentView(webView);

        if (getIntent().getBooleanExtra("CLOSE_AFTER_TIMEOUT", false))
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, CLOSE_TIMEOUT_MS);
    }

    @Override
    public void onBackPressed() {
        // With DISABLE_BACK set, back presses are swallowed, and the page stays until it finishes
        // another way, such as the timeout.
        if (!getIntent().getBooleanExtra("DISABLE_BACK", false))
            super.onBackPressed();
    }
}
