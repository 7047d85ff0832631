/*
 * Shows the web page named in the launching intent inside a WebView, under an action bar with a
 * title, reload, back and forward actions, and a progress bar. onCreate reads the extras and sets
 * up the WebView. The page itself is loaded later, in onAttachedToWindow, from mCurrentUrl. The
 * WebViewClient keeps mCurrentUrl up to date and enables or disables the back and forward items
 * after each page. Those items can be created before or after the first page finishes, so both the
 * menu setup and onPageFinished update them. The chrome client drives the progress bar.
 */
package com.selsaria.viewerplus.core;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class VPWebViewActivity extends AppCompatActivity {

    public final static String EXTRA_URL = "url";
    public final static String EXTRA_LABEL = "label";
    public final static String EXTRA_IS_FIT_CONTENT = "fitContent";
    public final static String EXTRA_DESKTOP_MODE = "desktopMode";
    protected WebView mWebView;
    /**
     * Used as the page to load when the intent carries no extras at all.
     */
    protected String mCurrentUrl = "about:blank";
    protected boolean mFitContent;
    protected boolean mDesktopMode;
    protected String mTitleBar = "";
    /**
     * These stay null until onCreateOptionsMenu runs, which is why enableMenuItem ignores null.
     */
    protected MenuItem mMenuItemNext;
    protected MenuItem mMenuItemPrev;
    private ProgressBar progressBar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        // URL and label come from the extras bundle. The two flags default to false when absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurrentUrl = getIntent().getExtras().getString(EXTRA_URL);
            mTitleBar = getIntent().getExtras().getString(EXTRA_LABEL);
            mFitContent = getIntent().getBooleanExtra(EXTRA_IS_FIT_CONTENT, false);
            mDesktopMode = getIntent().getBooleanExtra(EXTRA_DESKTOP_MODE, false);
        }

        XRLog.d("url: " + mCurrentUrl + " title: " + mTitleBar + " mFitContent: " + mFitContent);

        setupActionBar();
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        if (mDesktopMode) {
            // Desktop mode swaps in a desktop browser user agent, so sites serve their full layout
            // instead of the mobile one.
            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; it-IT; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        }
        if (mFitContent) {
            // Together with load-with-overview-mode, the wide viewport zooms the page out to fit
            // the screen width.
            mWebView.getSettings().setUseWideViewPort(true);
        }

        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // The app cache is stored in the application's cache directory.
        mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // When offline, cached copies are used even if stale, and the network is tried only when
        // nothing is cached.
        if (!VPUtilities.isConnectionAvailable())
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mWebView.setWebChromeClient(getWebChromeClient());
        mWebView.setWebViewClient(getWebViewClient());

        // Downloads are not handled inside the WebView.
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not stored by the WebView. The URL is passed to whichever app
                // handles ACTION_VIEW, and the download is skipped if no app can.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    XRLog.d("no app to view download: " + mimetype);
                }
            }
        });

    }

    protected void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitleBar);
        }
    }

    protected WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown again when a new load reports below 100 after being hidden. For
                // example, 30 shows it and updates it, and 100 sets it and then hides it.
                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        };
    }

    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The requested URL is stored as current before any page loads, so reload logging
                // reflects the latest request.
                mCurrentUrl = url;
                // mailto links open a mail app through ACTION_SENDTO. The WebView then reloads its
                // current page, and true stops it from navigating to the mailto URL.
                if (url.startsWith("mailto:")) {
                    //handle mailto links here
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(mailIntent);
                    view.reload();
                    return true;
                }
                view.loadUrl(url);
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap icon) {
                VPWebViewActivity.this.setProgressBarIndeterminateVisibility(true);
                super.onPageStarted(view, url, icon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only whether a cookie exists is logged, not its value.
                String cookie = CookieManager.getInstance().getCookie(url);
                XRLog.d("URL : " + url);
                XRLog.d("COOKIES AFTER PAGE LOAD: " + (cookie != null ? "present" : "none"));

                mCurrentUrl = url;
                VPWebViewActivity.this.setProgressBarIndeterminateVisibility(false);
                super.onPageFinished(view, url);

                // History changes after each finished page, so the back and forward items are
                // refreshed here. The null check covers callbacks that arrive once mWebView is no
                // longer set.
                enableMenuItem(mMenuItemPrev, mWebView != null && mWebView.canGoBack());
                enableMenuItem(mMenuItemNext, mWebView != null && mWebView.canGoForward());

            }
        };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading waits until the window is attached, and by then onCreate has set mCurrentUrl
        // from the extras.
        mWebView.loadUrl(mCurrentUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is paused and resumed together with the activity, which pauses and resumes
        // its timers and media while the screen is not visible.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a View argument so it can be used as a click handler. It simply closes the screen.
     */
    public void actionBack(View v) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_webview_actionbar_menu, menu);
        mMenuItemPrev = menu.findItem(R.id.action_website_prev);
        mMenuItemNext = menu.findItem(R.id.action_website_next);
        // Sets the initial enabled state, because a page may already have finished loading before
        // the menu existed.
        enableMenuItem(mMenuItemPrev, mWebView != null && mWebView.canGoBack());
        enableMenuItem(mMenuItemNext, mWebView != null && mWebView.canGoForward());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ignores a null item, so it can be called before the menu is created.
     */
    protected void enableMenuItem(MenuItem item, boolean enabled) {
        if (item == null)
            return;
        item.setEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled actions return true. Back and forward first check the history, so they do
        // nothing at either end. Home behaves like the back key. Unknown ids return false so other
        // handlers can take them.
        int id = item.getItemId();

        if (id == R.id.action_website_reload) {
            XRLog.d("action reload : " + mCurrentUrl);
            mWebView.reload();
            return true;
        } else if (id == R.id.action_website_next) {
            XRLog.d("action next");
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
            return true;
        } else if (id == R.id.action_website_prev) {
            XRLog.d("action prev");
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

}
