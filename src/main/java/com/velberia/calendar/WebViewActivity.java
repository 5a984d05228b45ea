/*
 * Loads the page named in the intent only when its host matches the configured server, and hands
 * other URLs, including links clicked later, to an external ACTION_VIEW activity. The toolbar
 * title follows the page title, and Back walks the page history before leaving.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velberia.crypto.AppConfig;

/**
 * Shows a web page of the app's server (a promotion from the message centre, a shared calendar's
 * page) given as Intent.EXTRA_ORIGINATING_URI. The page's script can subscribe the user to a
 * shared calendar through the "android" bridge; the screen closes once that succeeded. Pages of
 * another host open in the browser, where no bridge is.
 */
public class WebViewActivity extends StatusBarActivity implements AndroidShareJavaScript.ShareSuccessCallback {

    private WebView webView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        // The page's scripts and the bridge need JavaScript; DOM storage allows the page's local
        // storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The activity is both the context and the success callback, so a subscription finishes
        // this screen through onSuccess.
        webView.addJavascriptInterface(new AndroidShareJavaScript(this, this), "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps navigation inside the WebView; returning true cancels it
                // once the browser has been asked.
                if (isServerPage(url)) {
                    return false;
                }
                openInBrowser(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                toolbar.setTitle(title);
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra(Intent.EXTRA_ORIGINATING_URI);
        // A missing or empty extra leaves the screen blank.
        if (!TextUtils.isEmpty(url)) {
            if (isServerPage(url)) {
                webView.loadUrl(url);
            } else {
                openInBrowser(url);
                // Closes at once, so no empty screen is left behind the browser.
                finish();
            }
        }
    }

    private boolean isServerPage(String url) {
        // Only the hosts are compared, ignoring case; if the configured URL has no host, every
        // page counts as external.
        String host = Uri.parse(AppConfig.getServerUrl(this)).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    private void openInBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onSuccess() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Walks the WebView history first, then leaves the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
