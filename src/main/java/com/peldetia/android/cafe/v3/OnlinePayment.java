package com.peldetia.android.cafe.v3;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

/**
 * Opens an online payment or delivery-partner page inside the app. The page address comes in the
 * "intent_web_url" extra and the screen title in "intent_web_title". Links stay in the web view;
 * back goes to the previous page first and leaves the screen from the first one.
 */
public class OnlinePayment extends Activity {
    static final String TAG = "OnlinePayment";

    public static final String EXTRA_TITLE = "intent_web_title";
    public static final String EXTRA_URL = "intent_web_url";

    DishManager manager = null;
    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        DishManager.lockScreenOrientation(this);
        setContentView(R.layout.activity_online_payment);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        manager = DishManager.getInstance();
        if (manager == null) {
            return;
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
            TextView textTitle = (TextView) findViewById(R.id.textViewTitle);
            if (textTitle != null) {
                textTitle.setText(title);
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        // Scripts follow the app's enhanced security setting, as in the other web screens.
        webView.getSettings().setJavaScriptEnabled(!DishManager.getEnhancedSecurity());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, getString(R.string.error_invalid_url), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        DishManager.eventInfo(TAG, "Open " + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        manager.resumeCustomerDisplay(this);
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void onClickBack(View view) {
        finish();
    }
}
