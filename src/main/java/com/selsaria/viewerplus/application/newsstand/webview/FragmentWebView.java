/*
 * Shows a web page inside a fragment, together with an action bar title, a page-load progress bar
 * and menu items for reload, back and forward. onCreateView calls setupWebView, which applies
 * zoom, JavaScript, user-agent, viewport and cache settings, installs the clients and a download
 * handler, and loads currentUrl. The WebViewClient keeps currentUrl in step with navigation, and
 * after each finished page it enables or disables the back and forward items, which
 * onCreateOptionsMenu also sets. The fragment is retained across activity recreation, so onAttach
 * refreshes the activity reference used for the activity's indeterminate indicator.
 */
package com.selsaria.viewerplus.application.newsstand.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

public class FragmentWebView extends VPFragment {

    /**
     * Used as is only when the no-argument constructor builds the fragment; after that, each
     * navigation and each finished page overwrite it, so the reload log shows the latest URL.
     */
    protected String currentUrl = "about:blank";

    private String titleBar;
    /**
     * When true, setupWebView turns on the wide viewport and DOM storage.
     */
    private boolean fitContent;
    /**
     * When true, setupWebView replaces the default user-agent with a fixed desktop browser string.
     */
    private boolean desktopMode;
    private ProgressBar progressBar;
    private WebView webView;
    private Activity activity;

    /**
     * These stay null until onCreateOptionsMenu runs; enableMenuItem skips null items, so pages
     * that finish before the menu exists cause no error.
     */
    private MenuItem menuItemPrev, menuItemNext;

    /**
     * Used by the framework to restore the fragment; the activity is taken when it attaches.
     */
    public FragmentWebView() {
    }

    /**
     * The passed Activity, then each activity the fragment attaches to, shows the page-load
     * indicator.
     */
    public FragmentWebView(Activity activity, String currentUrl, String titleBar, boolean fitContent,
            boolean desktopMode) {
        this.activity = activity;
        this.currentUrl = currentUrl;
        this.titleBar = titleBar;
        this.fitContent = fitContent;
        this.desktopMode = desktopMode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A retained fragment is attached again to the activity made after a rotation.
        this.activity = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fields survive activity recreation, but the views are rebuilt, so onCreateView runs
        // setupWebView again and loads currentUrl, which is the last page visited rather than the
        // first.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.webview_progress_bar);
        webView = (WebView) view.findViewById(R.id.webview);
        setupWebView();

        return view;
    }

    private void setupWebView() {
        // Pinch zoom works through the built-in controls, while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        if (desktopMode) {
            String newUA = "Mozilla/5.0 (X11; U; Linux i686; it-IT; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
            webView.getSettings().setUserAgentString(newUA);
        }

        if (fitContent) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);
        }

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // getActivity is non-null here because this runs from onCreateView, while the fragment is
        // attached.
        webView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Checked once, at setup: if the device is offline then, pages are served from cache first
        // even when stale, and the mode is not switched back when the connection returns.
        if (!VPUtilities.isConnectionAvailable()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setWebChromeClient(getWebChromeClient());
        webView.setWebViewClient(getWebViewClient());
        // Downloads are not handled in the WebView; the URL is given to whatever app handles
        // ACTION_VIEW, and the download is skipped if no app can.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    // If no app can view the URL, the download is dropped and only its MIME type
                    // is logged.
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    XRLog.d("no app to view download: " + mimetype);
                }
            }
        });

        webView.loadUrl(currentUrl);
    }

    /**
     * this method is used to setup actionBar
     * 
     * @param title
     *            title, only logged; the bar shows the fragment's title
     * @param imgResId
     *            image resource Id to show as logo
     */
    protected void setupActionBar(final String title, final int imgResId) {
        XRLog.d("setupActionBar" + " - title: " + title + " imgResId: " + imgResId);

        // The hosting activity must be an AppCompatActivity, or this cast fails.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {

            // If titleBar does not pass the check, the title is set to empty rather than left as
            // it was.
            if (VPStringUtilities.checkString(titleBar, 1)) {
                actionBar.setTitle(titleBar);
            } else {
                actionBar.setTitle("");
            }

            actionBar.setLogo(imgResId);
            actionBar.setSubtitle(null);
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
                // Example: progress 30 while the bar is hidden shows it at 30; progress 100 sets
                // 100 and hides it; a new page at 10 shows it again.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
    }

    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                currentUrl = url;

                // mailto links are sent to a mail app through ACTION_SENDTO; returning true tells
                // the WebView the URL was handled, and the reload keeps the current page on
                // screen.
                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                    view.reload();
                    return true;
                } else {
                    view.loadUrl(url);
                    return false;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Uses the activity saved in onAttach, so after a rotation it reaches the new
                // activity.
                activity.setProgressBarIndeterminateVisibility(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                XRLog.d("URL : " + url);
                // Only whether a cookie exists is logged, never its value.
                XRLog.d("COOKIES AFTER PAGE LOAD: " + (cookie != null ? "present" : "none"));

                currentUrl = url;

                activity.setProgressBarIndeterminateVisibility(false);
                super.onPageFinished(view, url);
                // The back and forward items are updated after each page, since the history has
                // changed; the null check covers a view that is no longer there.
                enableMenuItem(menuItemPrev, webView != null && webView.canGoBack());
                enableMenuItem(menuItemNext, webView != null && webView.canGoForward());
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // The title comes from titleBar; R.drawable.transparent_bg_resource is passed as the logo.
        setupActionBar(titleBar, R.drawable.transparent_bg_resource);
        super.onResume();
        // Resumes the WebView that onPause paused.
        webView.onResume();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_webview_actionbar_menu, menu);
        menuItemPrev = menu.findItem(R.id.action_website_prev);
        menuItemNext = menu.findItem(R.id.action_website_next);
        // The menu can be built after pages have already loaded, so the current history is applied
        // here as well.
        enableMenuItem(menuItemPrev, webView != null && webView.canGoBack());
        enableMenuItem(menuItemNext, webView != null && webView.canGoForward());
    }

    private void enableMenuItem(MenuItem menuItem, boolean enable) {
        if (menuItem == null) {
            return;
        }

        menuItem.setEnabled(enable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each of the three actions returns true to consume the click, even when there is no
        // history to move through; other ids return false so other handlers can take them.
        if (id == R.id.action_website_reload) {
            XRLog.d("action reload : " + currentUrl);
            webView.reload();
            return true;
        } else if (id == R.id.action_website_next) {
            XRLog.d("action next");
            if (webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        } else if (id == R.id.action_website_prev) {
            XRLog.d("action prev");
            if (webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's processing while the fragment is paused; onResume undoes this.
        webView.onPause();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Uses the simple class name, so subclasses also report "FragmentWebView".
        return FragmentWebView.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VPAppSection getSectionName() {
        // Places the fragment in the WEBSITE section, whatever URL it shows.
        return VPAppSection.WEBSITE;
    }
}
