/*
 * Shows a web page whose title and address come from the intent extras web_title and web_url.
 * onCreate reads both, and initViews then configures the WebView and loads the address if it is
 * non-empty and the network is connected. Links clicked inside the page load in the same WebView
 * under the same connectivity check, and downloads are handed to another app. Back walks the
 * WebView history before closing the screen.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.NetUtils;
import com.valritro.yooo.utils.T;

/**
 * 显示webView的页面
 * 通过传递参数 web_title标题和web_url链接地址.
 */
public class WebActivity extends BaseActivity {

    private String title;
    private String url;
    WebView webView;
    Toolbar mToolbar;
    TextView mTvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing keys give empty strings, so an intent without web_url loads nothing.
            title = bundle.getString("web_title", "");
            url = bundle.getString("web_url", "");
            L.d(url);
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText(title);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);

        webView = (WebView) this.findViewById(R.id.wv_action_web);
        initWebSetting(webView);
        // The url must already be set from the extras here, because initData runs only after
        // initViews. When offline, only a toast is shown and the page stays blank.
        if (!TextUtils.isEmpty(url)) {

            if (NetUtils.isConnected()) {
                webView.loadUrl(url);
            } else {
                T.show("网络异常,请检查网络连接");
            }
        }
    }

    private void initWebSetting(WebView webView) {
        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled, and text without a declared charset is decoded as UTF-8.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.requestFocus();
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setDownloadListener(new MyWebViewDownLoadListener());
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (NetUtils.isConnected()) {
                view.loadUrl(url);
            } else {
                T.show("网络异常,请检查网络连接");
            }
            // Returning true tells the WebView the navigation was handled here: it was either
            // loaded through loadUrl or dropped with a toast when offline.
            return true;
        }
    }

    public class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // The download address is opened with a VIEW intent, so another app takes over the
            // download.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and consumes the event; once there is none,
        // the activity finishes. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        url = null;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Reads web_url again directly from the intent; by this point the page has already been
        // requested in initViews.
        url = intent.getStringExtra("web_url");
    }
}
