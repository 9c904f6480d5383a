/*
 * Shows the web page whose address arrives in the "URL" intent extra, with JavaScript enabled and
 * a progress overlay. The WebChromeClient drives the overlay only during the first load: the
 * overlay tracks progress until it reaches 100, then the loading flag is cleared and the overlay
 * stays hidden for later navigations. Each time the screen resumes, the WebView cache and all
 * cookies are cleared.
 */
package com.zennero.android.dmart.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.zennero.android.dmart.R;

public class WebViewActivity extends AppCompatActivity {

    WebView webView = null;
    LinearLayout loadingLayout;
    ProgressBar progressBar;
    String url = null;
    /**
     * True until the first load reaches 100 percent; nothing sets it back.
     */
    boolean loading=true;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Intent i = getIntent();
        url = i.getStringExtra("URL");
        webView = (WebView) findViewById(R.id.webView);
        loadingLayout = (LinearLayout) findViewById(R.id.waitingLAY);
        progressBar = (ProgressBar) findViewById(R.id.loadingPB);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(loading) {
                    // Shows the overlay again if progress restarts below 100 while the first load
                    // is still running.
                    if (newProgress < 100 && loadingLayout.getVisibility() == LinearLayout.GONE)
                        loadingLayout.setVisibility(LinearLayout.VISIBLE);

                    progressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        loadingLayout.setVisibility(LinearLayout.GONE);
                        webView.setVisibility(LinearLayout.VISIBLE);
                        loading=false;

                    }
                }else
                    loadingLayout.setVisibility(LinearLayout.GONE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each clicked link inside this WebView rather than handing it to another
                // app.
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(url);

    }

    @Override
    protected  void onResume(){
        super.onResume();
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie removal runs with an empty callback, so its outcome is not checked.
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
