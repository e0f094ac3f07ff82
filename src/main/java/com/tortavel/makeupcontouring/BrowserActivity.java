package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra under the "title" extra (a post's link, the terms page).
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // The url extra is required, because toString() is called on it without a null check. The
        // title extra may be absent.
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.webview);
        // Links followed on the page open here too, not in another browser
        webView.setWebViewClient(new WebViewClient());
        // Some callers send the url as a CharSequence (a view's content description)
        webView.loadUrl(getIntent().getCharSequenceExtra("url").toString());
    }
}
