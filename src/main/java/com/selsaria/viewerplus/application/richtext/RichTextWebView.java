/*
 * Wraps a WebView that shows rich text and changes its formatting by running named functions in
 * the loaded page through javascript: URLs, such as setFontSize, setFontColor and goToFragment, so
 * the page's script must define them. Page start and finish events go to a
 * LoadConfigurationsListener, and a pending fragment id is applied shortly after each page
 * finishes. Page script talks back through a bridge object named Android, which hands HTML without
 * images to the listener that onGetAllHtmlWithoutImg set. The font size is tracked on the Java
 * side as a percentage kept between a minimum and a maximum.
 */
package com.selsaria.viewerplus.application.richtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.androidlogger.XRLog;

import java.util.Locale;

public class RichTextWebView extends WebView {

    /**
     * Section id to scroll to after the next page finishes; it is cleared once the jump has been
     * sent, so only one load uses it.
     */
    private String fragmentId;
    private LoadConfigurationsListener mLoadConfigurationListener;

    /**
     * Every constructor ends in init, so a view inflated from XML gets the same settings, clients
     * and bridge as one built in code.
     */
    public RichTextWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RichTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichTextWebView(Context context) {
        super(context);
        init();
    }

    private Long issueId;
    private LoadConfigurationsListener listener;
    private RichTextHTMLWithoutImgListener mRichTextHTMLWithoutImgListener;

    private Long referenceId;

    /**
     * Size of the page text as a percentage, sent to the page as a string such as '110%'; init
     * starts it at 100 with bounds 30 and 200, and the setters below can change the bounds.
     */
    public int currentFontSize;
    public int maxFontSize;
    public int minFontSize;

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        currentFontSize = 100;
        maxFontSize = 200;
        minFontSize = 30;
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = getSettings();
        // JavaScript is required because every formatting call and the Android bridge run as
        // script in the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each load fetch content again rather than reuse cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Remote debugging of page content is switched on only for debuggable builds, and only on
        // KitKat and later, where setWebContentsDebuggingEnabled exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Exposes WebAppInterface to page script as the global Android, so the page replies with
        // Android.onGetAllHtmlWithoutImage(html).
        addJavascriptInterface(new WebAppInterface(), "Android");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The cast holds because this client is only attached to this view.
                if (mLoadConfigurationListener != null) {
                    mLoadConfigurationListener.loadConfigurationOnPageStart((RichTextWebView) view);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                XRLog.d("onPageFinished");
                if (mLoadConfigurationListener != null) {
                    mLoadConfigurationListener.loadConfigurationOnPageFinished((RichTextWebView) view);
                }

                // The jump waits 500 ms after the finish event; the Runnable reads fragmentId when
                // it runs, then clears it so a later reload does not jump again.
                if (fragmentId != null) {
                    XRLog.d("Go to fragment: " + fragmentId);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl("javascript:goToFragment('" + fragmentId + "')");
                            fragmentId = null;
                        }
                    }, 500);
                }
                if (listener != null) {
                    listener.loadConfigurationOnPageFinished((RichTextWebView) view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the default result leaves link handling to WebView itself.
                XRLog.d("shouldOverrideUrlLoading: " + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                XRLog.d("onLoadResource: " + url);
                super.onLoadResource(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                XRLog.d("CONSOLE MESSAGE: " + cm.message());
                return super.onConsoleMessage(cm);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Report a scroll change at the current position on touch down
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
        return super.onTouchEvent(event);
    }


    /**
     * Bridge exposed to the page scripts as "Android"
     */
    public class WebAppInterface {
        /**
         * Page script calls this on a thread other than the UI thread, so the listener runs on
         * that thread too; with no listener set the HTML is only logged.
         */
        @JavascriptInterface
        public void onGetAllHtmlWithoutImage(String html) {
            XRLog.d("onGetAllHtmlWithoutImg: Received text from webview: " + html);
            if (mRichTextHTMLWithoutImgListener != null) {
                mRichTextHTMLWithoutImgListener.onRichTextHTMLWithoutImgListener(html);
            }
        }
    }

    /**
     * Callbacks for page start and finish; setLoadConfigurationListener keeps one listener, so a
     * new one replaces the old.
     */
    public interface LoadConfigurationsListener {
        void loadConfigurationOnPageFinished(RichTextWebView richTextWebView);

        void loadConfigurationOnPageStart(RichTextWebView richTextWebView);
    }

    public interface RichTextHTMLWithoutImgListener {
        void onRichTextHTMLWithoutImgListener(String richTextHTMWithoutImg);
    }

    /**
     * Asks the page for its HTML without images; the result arrives through WebAppInterface
     */
    public void onGetAllHtmlWithoutImg(RichTextHTMLWithoutImgListener listener) {
        XRLog.v("onGetAllHtmlWithoutImg");
        // The reply arrives later through WebAppInterface, which uses whichever listener is stored
        // when it comes; a later call replaces the listener for a reply still pending.
        loadUrl("javascript:getAllHtmlWithoutImg();");
        this.mRichTextHTMLWithoutImgListener = listener;
    }

    public void setFontColor(String hexColor) {
        XRLog.v("setFontColor");
        loadUrl("javascript:setFontColor('" + hexColor + "')");
    }

    public void setFontFamily(String fontFamily) {
        XRLog.v("setFontFamily");
        loadUrl("javascript:setFontFamily('" + fontFamily + "')");
    }

    public void setTextTransformToLowerCase() {
        XRLog.v("setTextTransformToLowerCase");
        loadUrl("javascript:setTextTransformToLowerCase()");
    }

    public void setTextTransformToUpperCase() {
        XRLog.v("setTextTransformToUpperCase");
        loadUrl("javascript:setTextTransformToUpperCase()");
    }

    public void setTextTransformToDefault() {
        XRLog.v("setTextTransformToDefault");
        loadUrl("javascript:setTextTransformToDefault()");
    }

    public boolean increaseFontSize() {
        return increaseFontSize(1);
    }

    public boolean increaseFontSize(int increase) {
        // Only the size before the step is checked, so a step can pass the maximum: from 190,
        // increaseFontSize(2) adds 20 and sends '210%'. Each unit is 10 percentage points; at or
        // above the maximum it returns false and sends nothing.
        if (currentFontSize < maxFontSize) {
            currentFontSize += (increase * 10);
            XRLog.d("increaseFontSize to " + currentFontSize);
            loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
            return true;
        }
        return false;
    }

    public boolean decreaseFontSize() {
        return decreaseFontSize(1);
    }

    public boolean decreaseFontSize(int decrease) {
        // Mirrors increaseFontSize: from 40, decreaseFontSize(2) subtracts 20 and sends '20%'; at
        // or below the minimum it returns false and sends nothing.
        if (currentFontSize > minFontSize) {
            currentFontSize -= (decrease * 10);
            XRLog.d("decreaseFontSize to " + currentFontSize);
            loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
            return true;
        }

        return false;
    }

    /**
     * Any value is accepted while the current size is below the maximum; once it has reached it,
     * only values up to the maximum are accepted.
     */
    public boolean setFontSize(int value) {
        if (currentFontSize < maxFontSize || value <= maxFontSize) {
            this.currentFontSize = value;
            loadUrl("javascript:setFontSize('" + this.currentFontSize + "%')");
            return true;
        }
        return false;
    }

    /**
     * New bounds affect only later increase, decrease and setFontSize calls; currentFontSize is
     * left as it is even when outside them.
     */
    public void setMaxFontSize(int maxFontSize) {
        XRLog.d("maxFontSize: " + maxFontSize);
        this.maxFontSize = maxFontSize;
    }

    public void setMinFontSize(int minFontSize) {
        XRLog.d("minFontSize: " + minFontSize);
        this.minFontSize = minFontSize;
    }

    public void setFontAndBackgroundColor(String fontColor, String backgroundColor) {
        // Both values go into the script call as quoted strings, for example
        // setFontAndBackgroundColor('#000000', '#FFFFFF').
        this.loadUrl(String.format(Locale.getDefault(), "javascript:setFontAndBackgroundColor('%s', '%s')",
                fontColor, backgroundColor));
    }

    /**
     * Set before loading a page; onPageFinished reads it.
     */
    public void setFragmentId(String fragmentId) {
        this.fragmentId = fragmentId;
    }

    public String getFragmentId() {
        return fragmentId;
    }

    public void setLoadConfigurationListener(LoadConfigurationsListener listener) {
        this.mLoadConfigurationListener = listener;
    }
}
