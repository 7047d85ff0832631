/*
 * Shows one issue's articles as formatted text, one at a time, with a toolbar of article tools and
 * a strip for moving between articles. onCreate builds the views in code, then either shows the
 * issue the issue manager already holds or fetches it under a progress overlay. showIssue fills
 * the strip, and the strip's selection calls showArticle, which loads the article's stored HTML
 * file and records view tracking. Reading settings live in a popup whose controller restyles the
 * web view and is replayed on each loaded page; they are saved when the popup closes and on pause.
 * The bookmark, note, binder and share actions work on mArticle and return at once while it is
 * null.
 */
package com.selsaria.viewerplus.application.richtext;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.application.richtext.slider.RichtextSliderAdapter;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.viewer.AddBookmarkTitleActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of an issue's articles: the article HTML in a RichTextWebView styled by the reading
 * settings popup, the strip of the issue's articles below it, and the article tools (settings,
 * bookmark, note, binder, share). Started with RICHTEXT_ISSUE_ID and RICHTEXT_ARTICLE_ID; the
 * issue is fetched first when it is not the one loaded.
 */
public class RichTextActivity extends VPLifeCycleFragmentActivity implements VPTrackerSectionInterface {

    /**
     * Intent extras. A missing issue or article id is read as -1.
     */
    public static final String RICHTEXT_ISSUE_ID = "RICHTEXT_ISSUE_ID";
    public static final String RICHTEXT_ARTICLE_ID = "RICHTEXT_ARTICLE_ID";

    /**
     * Height of the toolbar and of its square buttons in dp; at a density of 2.0 this is 96
     * pixels.
     */
    private static final int TOOLBAR_HEIGHT_DP = 48;
    /**
     * ARGB colours: an opaque dark grey for the toolbar, and a translucent white put behind the
     * binder button while the current article is in the binder.
     */
    private static final int TOOLBAR_COLOR = 0xFF222222;
    private static final int BINDED_COLOR = 0x66FFFFFF;

    /**
     * Holds the single loaded issue. Every article, bookmark and binder call goes through its
     * getIssue().
     */
    protected IIssueManager mIssueManager;
    /**
     * Progress overlay over the whole screen, shown while the issue loads and while sharing.
     */
    protected View containerProgress;
    protected RichTextWebView mWebView;
    protected RichTextSlider mSlider;
    protected RichTextSettingsPopup mSettingsPopup;

    private PopupWindow mSettingsWindow;
    private ImageButton mBookmarkButton;
    private ImageButton mBinderButton;
    private VPTrackerInterface2 mTracker;
    /**
     * Set when the speech engine is created and cleared by stopSpeech. toggleSpeech uses it as its
     * on/off state.
     */
    private TextToSpeech mTts;
    private String mAppId;
    /**
     * Read from the intent, or -1 when absent. It is the issue id for every article, bookmark and
     * binder lookup.
     */
    private long mIssueId;
    /**
     * The strip's articles in display order, indexed by strip position. showIssue replaces the
     * list.
     */
    private List<IArticle> mArticles = new ArrayList<>();
    /**
     * The article on screen. It is null until the first selection and is compared by reference in
     * showArticle.
     */
    private IArticle mArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIssueManager = VPApplication.getInstance().getIssueManager();
        mTracker = VPApplication.getInstance().getVPTracker2();
        // The app id comes from the current catalog, not from the intent.
        mAppId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        mIssueId = getIntent().getLongExtra(RICHTEXT_ISSUE_ID, -1);
        final long articleId = getIntent().getLongExtra(RICHTEXT_ARTICLE_ID, -1);
        // The views are built first, so containerProgress and the strip exist for both paths
        // below.
        buildViews();

        ICatalogItem current = mIssueManager.getIssue().getCatalogItem();
        // getId() is unboxed for the comparison. A match means the issue is already loaded, so it
        // is shown without fetching.
        if (current != null && current.getId() == mIssueId) {
            showIssue(articleId);
            return;
        }
        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(mAppId, mIssueId);
        // An issue that is not in the catalog cannot be fetched, so the screen closes.
        if (item == null) {
            XRLog.e("RichText: issue " + mIssueId + " not in the catalog");
            finish();
            return;
        }
        // The overlay blocks touches until the fetch completes.
        containerProgress.setVisibility(View.VISIBLE);
        mIssueManager.fetchIssue(mAppId, item, new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
                containerProgress.setVisibility(View.GONE);
                // The overlay is hidden in every case, but the articles are shown only if the
                // activity is not closing.
                if (!isFinishing()) showIssue(articleId);
            }
        });
    }

    private void buildViews() {
        float density = getResources().getDisplayMetrics().density;
        // Vertical layout: the toolbar, then the web view taking all remaining height through
        // weight 1, then the strip at its own height.
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setBackgroundColor(TOOLBAR_COLOR);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TOOLBAR_HEIGHT_DP * density)));
        addToolbarButton(toolbar, android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A zero-width spacer with weight 1 keeps the close button on the left and pushes the
        // other five buttons to the right.
        toolbar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        addToolbarButton(toolbar, android.R.drawable.ic_menu_preferences, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSettings(v);
            }
        });
        mBookmarkButton = addToolbarButton(toolbar, android.R.drawable.btn_star_big_off, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBookmark(v);
            }
        });
        addToolbarButton(toolbar, android.R.drawable.ic_menu_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionNote(v);
            }
        });
        mBinderButton = addToolbarButton(toolbar, android.R.drawable.ic_menu_agenda, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBinder(v);
            }
        });
        addToolbarButton(toolbar, android.R.drawable.ic_menu_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionShare(v);
            }
        });

        mWebView = new RichTextWebView(this);
        content.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mSlider = new RichTextSlider(this);
        content.addView(mSlider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout progress = new FrameLayout(this);
        // Half-transparent black. It is clickable, so touches stop at the overlay instead of
        // reaching the views below.
        progress.setBackgroundColor(0x80000000);
        progress.setClickable(true);
        progress.setVisibility(View.GONE);
        progress.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        containerProgress = progress;

        FrameLayout root = new FrameLayout(this);
        root.addView(content);
        // Added after the content, so the overlay is drawn above it in the FrameLayout.
        root.addView(containerProgress);
        setContentView(root);

        mSettingsPopup = new RichTextSettingsPopup(this);
        mSettingsPopup.setController(new RichTextSettingsPopup.Controller() {
            // Each callback restyles the web view at once. The page-load listener below replays
            // the same controller.
            @Override
            public void onTtsSelected() {
                toggleSpeech();
            }

            @Override
            public void onFontSizeChanged(RichTextSettingsPopup.FontSizeLevel level) {
                // The level's zoom value is passed as the font size.
                mWebView.setFontSize(level.getZoomLevel());
            }

            @Override
            public void onFontFamilyChanged(RichTextSettingsPopup.FontFamily font) {
                mWebView.setFontFamily(font.getValue());
            }

            @Override
            public void onFontStyleChanged(RichTextSettingsPopup.FontStyle style) {
                // Any style other than lowercase or uppercase resets the text transform.
                switch (style) {
                    case LOWERCASE:
                        mWebView.setTextTransformToLowerCase();
                        break;
                    case UPPERCASE:
                        mWebView.setTextTransformToUpperCase();
                        break;
                    default:
                        mWebView.setTextTransformToDefault();
                        break;
                }
            }

            @Override
            public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor) {
                mWebView.setFontAndBackgroundColor(fontColor, backgroundColor);
            }
        }, RichTextSettingsPopup.PREFS_RICHTEXT_OPTIONS);
        // The window is focusable, so it takes input and a back press closes it.
        mSettingsWindow = new PopupWindow(mSettingsPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside close the popup
        mSettingsWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSettingsWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The settings are saved every time the popup closes.
                mSettingsPopup.savePreferences();
            }
        });

        // Each article page gets the reading settings once loaded
        mWebView.setLoadConfigurationListener(new RichTextWebView.LoadConfigurationsListener() {
            @Override
            public void loadConfigurationOnPageFinished(RichTextWebView richTextWebView) {
                // Replays the popup's current font size, family, style and colours through the
                // controller, so a newly loaded article gets the styling already chosen.
                RichTextSettingsPopup.Controller controller = mSettingsPopup.getController();
                controller.onFontSizeChanged(mSettingsPopup.getFontSizeLevel());
                controller.onFontFamilyChanged(mSettingsPopup.getFontFamily());
                controller.onFontStyleChanged(mSettingsPopup.getFontStyle());
                controller.onFontAndBackgroundColorChange(mSettingsPopup.getFontColor(), mSettingsPopup.getBackgroundColor());
            }

            @Override
            public void loadConfigurationOnPageStart(RichTextWebView richTextWebView) {
            }
        });
    }

    /**
     * Square buttons as tall as the toolbar. The button is returned so refreshToolbar can change
     * the bookmark icon and the binder background.
     */
    private ImageButton addToolbarButton(LinearLayout toolbar, int icon, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        int size = Math.round(TOOLBAR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        toolbar.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * Fills the strip with the issue's articles and shows the one asked (the first if missing).
     */
    private void showIssue(long articleId) {
        IIssue issue = mIssueManager.getIssue();
        // Lists the issue's articles for mIssueId and searches for the requested id. The loop does
        // not stop early, so it keeps the last match.
        mArticles = new ArrayList<>(issue.getArticles(mIssueId));
        int index = -1;
        for (int i = 0; i < mArticles.size(); i++) {
            if (mArticles.get(i).getId() == articleId) index = i;
        }
        // If the requested article is not in that list, it is looked up directly and put first.
        // Either way the index becomes 0, so a missing id of -1 shows the first article.
        if (index < 0) {
            IArticle article = issue.getArticleForId(mIssueId, articleId);
            if (article != null) mArticles.add(0, article);
            index = 0;
        }
        // Checked after the lookup, so a directly found article is enough to keep the screen open.
        if (mArticles.isEmpty()) {
            finish();
            return;
        }
        mSlider.setAdapter(new RichtextSliderAdapter(this, 0, mArticles));
        // The listener is attached before setSelectedItem, so a selection reported for that call
        // already reaches showArticle.
        mSlider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showArticle(mArticles.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSlider.setSelectedItem(index);
    }

    protected void showArticle(IArticle article) {
        // Selecting the article already on screen does nothing, so it is neither reloaded nor
        // tracked twice.
        if (article == mArticle) return;
        // Read-aloud of the previous article stops, and its text view is ended in tracking before
        // mArticle moves on.
        stopSpeech();
        ICatalogItem item = mIssueManager.getIssue().getCatalogItem();
        if (mArticle != null) mTracker.trackArticleTextView(item, mArticle, VPTrackerInterface2.EventState.END);
        mArticle = article;
        // The article's stored HTML file is loaded through its file URI. The page-finished
        // listener then applies the reading settings.
        File file = VPApplication.getInstance().getFileManager().getIssueArticleFile(mIssueId, article.getId());
        mWebView.loadUrl(Uri.fromFile(file).toString());
        refreshToolbar();
        mTracker.trackAppSectionOpen(getSectionName(), item, null, article);
        mTracker.trackArticleTextView(item, article, VPTrackerInterface2.EventState.START);
    }

    private void refreshToolbar() {
        if (mArticle == null) return;
        IIssue issue = mIssueManager.getIssue();
        // The article counts as bookmarked when the lookup returns a bookmark; the star is shown
        // filled in that case.
        boolean bookmarked = issue.getBookmarkForArticleId(mIssueId, mArticle.getId()) != null;
        mBookmarkButton.setImageResource(bookmarked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        boolean binded = issue.isArticleBinded(mIssueId, mArticle.getId());
        // A bound article gets the translucent white behind its binder button; otherwise the
        // background is cleared.
        mBinderButton.setBackgroundColor(binded ? BINDED_COLOR : Color.TRANSPARENT);
    }

    public void actionSettings(View v) {
        mTracker.trackArticleTextTool();
        // Opens the settings popup just below the tapped button.
        mSettingsWindow.showAsDropDown(v);
    }

    /**
     * Bookmarks the article (asking its title) or removes its bookmark.
     */
    public void actionBookmark(View v) {
        if (mArticle == null) return;
        IBookmark bookmark = mIssueManager.getIssue().getBookmarkForArticleId(mIssueId, mArticle.getId());
        // Tracked with true when a bookmark is about to be added and false when one is removed.
        mTracker.trackArticleTextBookmark(bookmark == null);
        if (bookmark == null) {
            // The title is asked for in a separate screen given the app, issue and article ids.
            // The star is updated in onResume when the user comes back.
            Intent intent = new Intent(this, AddBookmarkTitleActivity.class);
            intent.putExtra("appId", mAppId);
            intent.putExtra("issueId", mIssueId);
            intent.putExtra("articleId", mArticle.getId().longValue());
            startActivity(intent);
        } else {
            // Removal happens at once, so the star is refreshed right away.
            mIssueManager.getIssue().deleteBookmark(bookmark);
            refreshToolbar();
        }
    }

    public void actionNote(View v) {
        if (mArticle == null) return;
        mTracker.trackArticleTextNote();
        // The note flow gets the issue, the article and TEXT as content type, and is started under
        // its own request code.
        Intent intent = new Intent(this, NoteFlowActivity.class);
        intent.putExtra(NoteFlowActivity.ISSUE_ID, mIssueId);
        intent.putExtra(NoteFlowActivity.ARTICLE_ID, mArticle.getId().longValue());
        intent.putExtra(NoteFlowActivity.NOTE_CONTENT_TYPE, NoteContentType.TEXT);
        startActivityForResult(intent, NoteFlowActivity.NOTE_FLOW_REQUEST_CODE);
    }

    /**
     * Adds the article to the binder or takes it out.
     */
    public void actionBinder(View v) {
        if (mArticle == null) return;
        IIssue issue = mIssueManager.getIssue();
        // Toggles: the article leaves the binder if it is in it and joins it otherwise, and the
        // button background then follows.
        if (issue.isArticleBinded(mIssueId, mArticle.getId())) {
            issue.removeBindedArticle(mIssueId, mArticle);
        } else {
            issue.bindArticle(mIssueId, mArticle);
        }
        refreshToolbar();
    }

    public void actionShare(View v) {
        if (mArticle == null) return;
        // The overlay is shown before handing over to onShareActivated, which subclasses may
        // override.
        containerProgress.setVisibility(View.VISIBLE);
        onShareActivated(mIssueManager.getIssue().getCatalogItem(), mArticle);
    }

    /**
     * Shares the article; this one as text (title, teaser and issue), subclasses as they like.
     * Whoever shares hides containerProgress.
     */
    public void onShareActivated(ICatalogItem item, IArticle article) {
        // Example text: the title, a newline, the teaser with its HTML turned into plain
        // characters, a blank line, then the magazine name, " - " and the issue label. The teaser
        // and the issue line are left out when they are missing.
        StringBuilder text = new StringBuilder(article.getTitle());
        if (article.getTeaser() != null && article.getTeaser().length() > 0) text.append('\n').append(Html.fromHtml(article.getTeaser()));
        if (item != null) text.append("\n\n").append(item.getMagazineName()).append(" - ").append(item.getLabel());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, text.toString());
        // The overlay is hidden before the chooser opens, since nothing here runs in the
        // background.
        containerProgress.setVisibility(View.GONE);
        startActivity(Intent.createChooser(share, article.getTitle()));
    }

    /**
     * Reads the article aloud, or stops reading it.
     */
    protected void toggleSpeech() {
        // A live engine means speech is on, so the tap turns it off.
        if (mTts != null) {
            stopSpeech();
            return;
        }
        // The article's HTML without images comes back through a listener and is turned into plain
        // text before speaking.
        mWebView.onGetAllHtmlWithoutImg(new RichTextWebView.RichTextHTMLWithoutImgListener() {
            @Override
            public void onRichTextHTMLWithoutImgListener(String html) {
                final String text = Html.fromHtml(html).toString();
                // The engine is created on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTts = new TextToSpeech(RichTextActivity.this, new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                // stopSpeech may have cleared mTts before the engine finished
                                // starting; in that case nothing is spoken.
                                if (status == TextToSpeech.SUCCESS && mTts != null) {
                                    // The text is split into chunks no longer than the engine's
                                    // limit. Example: with a limit of 4000 and 9000 characters,
                                    // the pieces 0–4000, 4000–8000 and 8000–9000 are spoken in
                                    // turn, the first one flushing anything queued and the rest
                                    // appended.
                                    int max = TextToSpeech.getMaxSpeechInputLength();
                                    for (int i = 0; i < text.length(); i += max) {
                                        mTts.speak(text.substring(i, Math.min(text.length(), i + max)), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "richtext");
                                    }
                                    mTracker.trackArticleTextSpeech(VPTrackerInterface2.EventState.START);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void stopSpeech() {
        if (mTts == null) return;
        // stop ends speech, shutdown frees the engine, and clearing mTts turns the toggle back
        // off. The END event is sent only when speech had been on.
        mTts.stop();
        mTts.shutdown();
        mTts = null;
        mTracker.trackArticleTextSpeech(VPTrackerInterface2.EventState.END);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A bookmark may have been added meanwhile
        refreshToolbar();
    }

    @Override
    protected void onPause() {
        // The settings are saved here too, which covers a popup still open when the screen is
        // left.
        mSettingsPopup.savePreferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends speech and the current article's view tracking, closes the popup (which also saves
        // the settings), and destroys the web view before the superclass runs.
        stopSpeech();
        if (mArticle != null) mTracker.trackArticleTextView(mIssueManager.getIssue().getCatalogItem(), mArticle, VPTrackerInterface2.EventState.END);
        if (mSettingsWindow.isShowing()) mSettingsWindow.dismiss();
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public VPAppSection getSectionName() {
        // Reported with each article opened in showArticle.
        return VPAppSection.VIEWER_RICH_TEXT;
    }
}
