/*
 * Builds one titled group of saved-item tiles inside a flow layout, turning a list of binder
 * pages, bookmarks, notes or highlights into SavedItemView tiles. Each of the four set methods
 * follows the same steps: clear the flow layout, walk the list, switch on the item's type, build a
 * tile from files found through the shared file manager, then attach a click listener. Page tiles
 * open the reader activity with feature flags read from the configuration under a mode-specific
 * key prefix, and article tiles open the rich-text activity. For bookmark, note and highlight
 * pages, a click first shows a wait dialog and fetches the issue, and the reader is launched only
 * from the fetch completion callback. The view fields are set only in init, and every constructor
 * calls init, so they are filled before any set method can run.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.FlowLayout;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout whose children come from an inflated layout. Callers fill it by calling one set
 * method after construction, and each call replaces the tiles added by an earlier call.
 */
public class SavedItemsViewGroup extends LinearLayout {

    /**
     * Resolved once when the class loads, so the VPApplication singleton must already exist by
     * then. Every listener below reaches the configuration, catalog manager, issue manager and
     * class loader through this reference.
     */
    protected static final VPApplication            mApplication = VPApplication.getInstance();
    /**
     * Also fetched at class load and shared by all instances. It maps issue, page and article ids
     * to the raster and article files that are read while tiles are built.
     */
    protected static final IFileManager             mFileManager = VPApplication.getInstance().getFileManager();

    /**
     * Holds the tiles. Every set method empties it with removeAllViews before adding new ones.
     */
    protected FlowLayout                            views;
    /**
     * Hidden in init, and no code here makes it visible again. setBindedItems leaves its text
     * untouched, while the other three set methods set it.
     */
    protected TextView                              magazineName;
    protected TextView                              magazineLabel;

    /**
     * Each constructor hands its arguments to LinearLayout and then calls init, so the child views
     * exist whichever constructor the inflater or code uses.
     */
    public SavedItemsViewGroup(Context context) {
        super(context);
        init(context);
    }

    public SavedItemsViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavedItemsViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the group's layout into this view and looks up its children. The casts assume the
     * layout declares these ids with these widget types: an absent id makes findViewById return
     * null, and a wrong type makes the cast throw.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_saved_item_viewgroup, this);
        views = (FlowLayout) findViewById(R.id.saved_item_viewgroup_flow_layout);
        magazineName = (TextView) findViewById(R.id.saved_item_view_group_magazine_name);
        magazineName.setVisibility(View.GONE);
        magazineLabel = (TextView) findViewById(R.id.saved_item_view_group_magazine_label);
    }

    /**
     * Only PAGE binder items produce a tile. Any other saved-item type reaches default and is
     * skipped, so it adds nothing to the group.
     */
    public void setBindedItems(String magazineName, String magazineLabel, List<ISavedItem> binderItems) {
        this.magazineLabel.setText(magazineLabel);
        // Clearing first lets the same group be refilled. Without it, a second call would append
        // new tiles after the old ones.
        views.removeAllViews();
        for (final ISavedItem item : binderItems) {
            switch (item.getSavedItemType()) {
            case PAGE:
                // Binder items are cast directly to IPage. The other three lists instead resolve
                // their object through getObject(getContext()).
                final IPage page = (IPage) item;
                SavedItemView view = new SavedItemView(getContext());
                // decodeFile returns null when the raster file is missing or cannot be decoded, so
                // pageImage may be null and is passed to the tile as null.
                Bitmap pageImage = BitmapFactory.decodeFile(mFileManager
                        .getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                // The marker raster is optional: it is decoded only when its file exists, and
                // pageMarker stays null otherwise.
                File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(),
                        "marker", page.getPosition());
                Bitmap pageMarker = null;
                if (markerFile.exists()) {
                    pageMarker = BitmapFactory.decodeFile(markerFile.toString());
                }
                // The label joins the localized page string, a space and the raw position, so
                // position 12 gives that string followed by " 12". The title and text slots get
                // null because a page tile has neither.
                view.setItem(getResources().getString(R.string.page) + " "
                        + page.getPosition(), R.drawable.icon_archive_binder, pageImage,
                        null, null, pageMarker);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
                // The listener captures the final page, so each tile opens its own page. A binder
                // click launches the reader at once, without fetching the issue first.
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The reader receives ids as one-element lists: this page's id and its
                        // issue's id.
                        List<Long> pageIds = new ArrayList<Long>();
                        pageIds.add(page.getId());
                        List<Long> issueIds = new ArrayList<Long>();
                        issueIds.add(page.getIssueId());

                        // The reader activity class comes from the application's VPClassLoader, so
                        // this intent targets whatever class that loader returns.
                        Intent intent = new Intent(getContext(), mApplication.getVPClassLoader()
                                .getReaderActivityClass());
                        VPConfiguration config = mApplication.getVPConfiguration();
                        // Each feature flag is true only when its global switch and its
                        // viewer.binderMode key are both true. For example, with global search on
                        // and viewer.binderMode.enableSearch false, searchEnabled is sent as
                        // false.
                        intent.putExtra("binderEnabled", config.isBinderEnabled()
                                && config.getValueForKey("viewer.binderMode.enableBinder").boolValue());
                        intent.putExtra("indexEnabled", config.isIndexEnabled()
                                && config.getValueForKey("viewer.binderMode.enableIndex").boolValue());
                        intent.putExtra("searchEnabled", config.isSearchEnabled()
                                && config.getValueForKey("viewer.binderMode.enableSearch").boolValue());
                        intent.putExtra("mosaicEnabled", config.isMosaicEnabled()
                                && config.getValueForKey("viewer.binderMode.enableMosaic").boolValue());
                        intent.putExtra("richTextEnabled", config.isRichTextEnabled()
                                && config.getValueForKey("viewer.binderMode.enableRichText").boolValue());
                        intent.putExtra("shareEnabled", config.isSharingEnabled()
                                && config.getValueForKey("viewer.binderMode.enableSharing").boolValue());
                        intent.putExtra("helpEnabled", config.isHelpEnabled()
                                && config.getValueForKey("viewer.binderMode.enableHelp").boolValue());
                        intent.putExtra("sliderEnabled", config.isSliderEnabled()
                                && config.getValueForKey("viewer.binderMode.enableSlider").boolValue());
                        intent.putExtra("notesEnabled", config.isNotesEnabled()
                                && config.getValueForKey("viewer.binderMode.enableNotes").boolValue());
                        intent.putExtra("markerEnabled", config.isMarkerEnabled()
                                && config.getValueForKey("viewer.binderMode.enableMarker").boolValue());
                        intent.putExtra("penEnabled", config.isPenEnabled()
                                && config.getValueForKey("viewer.binderMode.enablePen").boolValue());
                        // Extras read their mode key through getBooleanForKey, which here is given
                        // false as its default argument; the standard, notes and highlights modes
                        // pass true instead.
                        intent.putExtra("enableExtras", config.areExtrasEnabled()
                                && config.getBooleanForKey("viewer.binderMode.enableExtras", false));
                        // The back-button flag has no global switch. It comes from the binderMode
                        // key alone.
                        intent.putExtra("backButtonEnabled",
                                config.getValueForKey("viewer.binderMode.enableBackButton").boolValue());
                        // toArray with a Long[] seed yields boxed arrays, not primitive long[], so
                        // putExtra stores them as Serializable extras and the reader must read
                        // them back that way.
                        intent.putExtra("pageIds", pageIds.toArray(new Long[0]));
                        intent.putExtra("issueIds", issueIds.toArray(new Long[0]));
                        // The app id comes from the catalog manager's current app, not from
                        // anything stored on the binder item.
                        intent.putExtra("appId",
                                mApplication.getCatalogManager().getCurrentAppId());
                        getContext().startActivity(intent);
                    }
                });
                break;
            default:
                break;
            }
        }
    }

    /**
     * PAGE bookmarks become thumbnail tiles that open the reader at the bookmarked position.
     * ARTICLE bookmarks become text tiles that open the rich-text activity, and any other type is
     * skipped.
     */
    public void setBookmarksItems(String magazineName, String magazineLabel, List<IBookmark> bookmarks) {
        this.magazineName.setText(magazineName);
        this.magazineLabel.setText(magazineLabel);
        views.removeAllViews();
        for (final IBookmark bookmark : bookmarks) {
            switch (bookmark.getType()) {
            case PAGE:
                // The bookmark's object is resolved with the context and cast according to its
                // type. A PAGE bookmark must therefore yield an IPage, and an ARTICLE bookmark an
                // IArticle, or the cast throws.
                final IPage page = (IPage) bookmark.getObject(getContext());
                SavedItemView view = new SavedItemView(getContext());
                Bitmap pageImage = BitmapFactory.decodeFile(mFileManager
                        .getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(),
                        "marker", page.getPosition());
                Bitmap pageMarker = null;
                if (markerFile.exists()) {
                    pageMarker = BitmapFactory.decodeFile(markerFile.toString());
                }
                view.setItem(getResources().getString(R.string.page) + " "
                        + page.getPosition(), R.drawable.icon_archive_bookmark, pageImage,
                        null, null, pageMarker);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The wait dialog is shown before the fetch and dismissed inside the
                        // completion callback, after the reader has been started.
                        final VPWaitDialog dialog = new VPWaitDialog(getContext());
                        dialog.show();
                        // The catalog entry is looked up by the bookmark's own app id and issue
                        // id, and the same app id is handed to fetchIssue and later to the intent.
                        ICatalogItem item = mApplication.getCatalogManager().getCatalog()
                                .getIssueForId(bookmark.getAppId(), bookmark.getIssueId());
                        // fetchIssue receives the catalog item found above along with a listener;
                        // the launch happens only in that listener's onFetchComplete.
                        mApplication.getIssueManager().fetchIssue(bookmark.getAppId(), item,
                                new IssueFetchCompleteListener() {

                                    @Override
                                    public void onFetchComplete(IIssue issue) {
                                        // Built inside the callback, so the reader is started only
                                        // after the issue manager reports the fetch complete.
                                        Intent intent = new Intent(getContext(), mApplication.getVPClassLoader()
                                                .getReaderActivityClass());
                                        VPConfiguration config = mApplication.getVPConfiguration();
                                        // Standard mode sends a bookmarkEnabled flag that binder
                                        // mode does not. Every flag here again needs both its
                                        // global switch and its viewer.standardMode key to be
                                        // true.
                                        intent.putExtra("bookmarkEnabled", config.isBookmarkEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableBookmark")
                                                        .boolValue());
                                        intent.putExtra("binderEnabled", config.isBinderEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableBinder")
                                                        .boolValue());
                                        intent.putExtra("indexEnabled", config.isIndexEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableIndex")
                                                        .boolValue());
                                        intent.putExtra("searchEnabled", config.isSearchEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableSearch")
                                                        .boolValue());
                                        intent.putExtra("mosaicEnabled", config.isMosaicEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableMosaic")
                                                        .boolValue());
                                        intent.putExtra("richTextEnabled", config.isRichTextEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableRichText")
                                                        .boolValue());
                                        intent.putExtra("shareEnabled", config.isSharingEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableSharing")
                                                        .boolValue());
                                        intent.putExtra("helpEnabled", config.isHelpEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableHelp")
                                                        .boolValue());
                                        intent.putExtra("sliderEnabled", config.isSliderEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableSlider")
                                                        .boolValue());
                                        intent.putExtra("markerEnabled", config.isMarkerEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableMarker")
                                                        .boolValue());
                                        intent.putExtra("penEnabled", config.isPenEnabled()
                                                && config.getValueForKey("viewer.standardMode.enablePen")
                                                        .boolValue());
                                        intent.putExtra("notesEnabled", config.isNotesEnabled()
                                                && config.getValueForKey("viewer.standardMode.enableNotes")
                                                        .boolValue());
                                        // getBooleanForKey is given true as its default argument
                                        // here, the opposite of binder mode.
                                        intent.putExtra("enableExtras", config.areExtrasEnabled()
                                                && config.getBooleanForKey("viewer.standardMode.enableExtras",
                                                        true));
                                        // As in binder mode, the back-button flag is read from its
                                        // mode key with no global switch.
                                        intent.putExtra("backButtonEnabled",
                                                config.getValueForKey("viewer.standardMode.enableBackButton")
                                                        .boolValue());
                                        // Unlike the binder, notes and highlights paths, the
                                        // standard reader is addressed by one issue id plus a page
                                        // position rather than by id arrays.
                                        intent.putExtra("issueId", page.getIssueId());
                                        intent.putExtra("appId", bookmark.getAppId());
                                        // The position sent is one less than the number shown in
                                        // the tile's label. A tile labelled with position 7
                                        // therefore opens the reader with pagePosition 6.
                                        intent.putExtra("pagePosition", page.getPosition() - 1);
                                        // The activity is started before the dialog is dismissed;
                                        // the notes callback uses the reverse order.
                                        getContext().startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                    }
                });
                break;
            // ARTICLE bookmarks show the article's title and a plain-text rendering of its stored
            // file instead of a thumbnail.
            case ARTICLE:
                final IArticle article = (IArticle) bookmark.getObject(getContext());
                // This assigns to the view variable declared in the PAGE case. The cases of a
                // switch share one block scope, and this assignment makes it definitely assigned
                // on this path.
                view = new SavedItemView(getContext());
                // The article file is located by issue id and article id through the shared file
                // manager.
                File articleFile = mFileManager.getIssueArticleFile(article.getIssueId(), article.getId());
                String articleContent = null;
                Spanned spanned = null;
                // A missing file is caught and its stack trace printed. articleContent and spanned
                // then stay null, and the tile gets null text instead of the whole list failing.
                try {
                    articleContent = VPUtilities.inputStreamToString(new FileInputStream(articleFile));
                    // Html.fromHtml parses the stored markup into styled text, and toString below
                    // drops the styling, so "<b>Hi</b>" becomes "Hi".
                    spanned = Html.fromHtml(articleContent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                view.setItem("", R.drawable.icon_archive_bookmark, null, article.getTitle(), spanned != null ? spanned
                        .toString() : articleContent, null);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Started with startActivityForResult and request code 170, which requires
                        // getContext() to be an Activity; any other context makes the cast throw
                        // ClassCastException. The result is delivered to that activity's
                        // onActivityResult.
                        Intent intent = new Intent(getContext(), mApplication.getVPClassLoader()
                                .getRichTextActivityClass());
                        intent.putExtra("RICHTEXT_ISSUE_ID", article.getIssueId());
                        intent.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
                        ((Activity) getContext()).startActivityForResult(intent, 170);
                    }
                });
                break;
            default:
                break;
            }
        }

    }

    /**
     * Page notes show the page thumbnail together with the note's data as text. Article notes show
     * the title with the note's data, and other note types are skipped.
     */
    public void setNotesItems(String magazineName, String magazineLabel, List<INote> notes) {
        this.magazineName.setText(magazineName);
        this.magazineLabel.setText(magazineLabel);
        views.removeAllViews();
        for (final INote item : notes) {
            switch (item.getNoteType()) {
            case PAGE:
                // Resolved through getObject and cast by type, as bookmarks are. The note's own
                // text comes from getData, not from any file.
                final IPage page = (IPage) item.getObject(getContext());
                SavedItemView view = new SavedItemView(getContext());
                Bitmap pageImage = BitmapFactory.decodeFile(mFileManager
                        .getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(),
                        "marker", page.getPosition());
                Bitmap pageMarker = null;
                if (markerFile.exists()) {
                    pageMarker = BitmapFactory.decodeFile(markerFile.toString());
                }
                // The fifth argument carries the note's data, so a page-note tile shows both the
                // thumbnail and the note text.
                view.setItem(getResources().getString(R.string.page) + " "
                        + page.getPosition(), R.drawable.icon_archive_notes, pageImage,
                        null, item.getData(), pageMarker);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same fetch-then-launch order as bookmarks: the reader starts only from
                        // the completion callback.
                        final VPWaitDialog dialog = new VPWaitDialog(getContext());
                        dialog.show();
                        // The fetch here uses the note's own app id for both the catalog lookup
                        // and fetchIssue, the same app id the intent below carries.
                        VPApplication
                                .getInstance()
                                .getIssueManager()
                                .fetchIssue(
                                        item.getAppId(),
                                        VPApplication
                                                .getInstance()
                                                .getCatalogManager()
                                                .getCatalog()
                                                .getIssueForId(
                                                        item.getAppId(), page.getIssueId()),
                                        new IssueFetchCompleteListener() {

                                            @Override
                                            public void onFetchComplete(IIssue issue) {
                                                // Notes mode sends one-element id arrays, as binder
                                                // mode does, holding this page and its issue.
                                                List<Long> pageIds = new ArrayList<Long>();
                                                pageIds.add(page.getId());
                                                List<Long> issueIds = new ArrayList<Long>();
                                                issueIds.add(page.getIssueId());

                                                // The reader class again comes from VPClassLoader,
                                                // as in the other page paths.
                                                Intent intent = new Intent(getContext(), mApplication
                                                        .getVPClassLoader().getReaderActivityClass());
                                                VPConfiguration config = mApplication.getVPConfiguration();
                                                // Each flag pairs its global switch with a
                                                // viewer.notesMode key. Extras pass true as the
                                                // getBooleanForKey default, and the back button
                                                // reads only its mode key.
                                                intent.putExtra("bookmarkEnabled", config.isBookmarkEnabled()
                                                        && config.getValueForKey(
                                                                "viewer.notesMode.enableBookmark").boolValue());
                                                intent.putExtra("binderEnabled", config.isBinderEnabled()
                                                        && config
                                                                .getValueForKey("viewer.notesMode.enableBinder")
                                                                .boolValue());
                                                intent.putExtra("indexEnabled", config.isIndexEnabled()
                                                        && config.getValueForKey("viewer.notesMode.enableIndex")
                                                                .boolValue());
                                                intent.putExtra("searchEnabled", config.isSearchEnabled()
                                                        && config
                                                                .getValueForKey("viewer.notesMode.enableSearch")
                                                                .boolValue());
                                                intent.putExtra("mosaicEnabled", config.isMosaicEnabled()
                                                        && config
                                                                .getValueForKey("viewer.notesMode.enableMosaic")
                                                                .boolValue());
                                                intent.putExtra("richTextEnabled", config.isRichTextEnabled()
                                                        && config.getValueForKey(
                                                                "viewer.notesMode.enableRichText").boolValue());
                                                intent.putExtra("shareEnabled", config.isSharingEnabled()
                                                        && config.getValueForKey("viewer.notesMode.enableSharing")
                                                                .boolValue());
                                                intent.putExtra("helpEnabled", config.isHelpEnabled()
                                                        && config.getValueForKey("viewer.notesMode.enableHelp")
                                                                .boolValue());
                                                intent.putExtra("sliderEnabled", config.isSliderEnabled()
                                                        && config.getValueForKey("viewer.notesMode.enableSlider")
                                                                .boolValue());
                                                intent.putExtra("notesEnabled", config.isNotesEnabled()
                                                        && config.getValueForKey("viewer.notesMode.enableNotes")
                                                                .boolValue());
                                                intent.putExtra("markerEnabled", config.isMarkerEnabled()
                                                        && config
                                                                .getValueForKey("viewer.notesMode.enableMarker")
                                                                .boolValue());
                                                intent.putExtra("penEnabled", config.isPenEnabled()
                                                        && config.getValueForKey("viewer.notesMode.enablePen")
                                                                .boolValue());
                                                intent.putExtra("enableExtras", config.areExtrasEnabled()
                                                        && config.getBooleanForKey("viewer.notesMode.enableExtras",
                                                                true));
                                                intent.putExtra("backButtonEnabled",
                                                        config.getValueForKey("viewer.notesMode.enableBackButton")
                                                                .boolValue());

                                                intent.putExtra("pageIds", pageIds.toArray(new Long[0]));
                                                intent.putExtra("issueIds", issueIds.toArray(new Long[0]));
                                                // The app id is the note's own, matching the app id
                                                // used for the catalog lookup and the fetch above.
                                                intent.putExtra("appId", item.getAppId());
                                                // Here the dialog is dismissed before startActivity,
                                                // the reverse of the order in the bookmark and
                                                // highlight callbacks.
                                                dialog.dismiss();
                                                getContext().startActivity(intent);
                                            }
                                        });
                    }
                });
                break;
            // ARTICLE notes read no article file; the tile's text is the note's data.
            case ARTICLE:
                final IArticle article = (IArticle) item.getObject(getContext());
                view = new SavedItemView(getContext());
                view.setItem("", R.drawable.icon_archive_notes, null, article.getTitle(), item.getData(), null);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), mApplication.getVPClassLoader()
                                .getRichTextActivityClass());
                        intent.putExtra("RICHTEXT_ISSUE_ID", article.getIssueId());
                        intent.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
                        // Started with plain startActivity, so this path, unlike the bookmark
                        // article click, does not need the context to be an Activity.
                        getContext().startActivity(intent);
                    }
                });
            // The ARTICLE case above has no break and continues into default. Default only breaks,
            // so the outcome is the same as breaking there.
            default:
                break;
            }
        }
    }

    /**
     * Page highlights show the thumbnail with the marker icon and open the reader in highlights
     * mode. Article highlights show the title and the stored article text, and other types are
     * skipped.
     */
    public void setHighlightsItems(String magazineName, String magazineLabel, List<IHighlightedItem> items) {
        this.magazineName.setText(magazineName);
        this.magazineLabel.setText(magazineLabel);
        views.removeAllViews();
        for (final IHighlightedItem highlight : items) {
            switch (highlight.getType()) {
            case PAGE:
                // Resolved and cast by type as with bookmarks, so a PAGE highlight must yield an
                // IPage or the cast throws.
                final IPage page = (IPage) highlight.getObject(getContext());
                SavedItemView view = new SavedItemView(getContext());
                Bitmap pageImage = BitmapFactory.decodeFile(mFileManager
                        .getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(),
                        "marker", page.getPosition());
                Bitmap pageMarker = null;
                if (markerFile.exists()) {
                    pageMarker = BitmapFactory.decodeFile(markerFile.toString());
                }
                view.setItem(getResources().getString(R.string.page) + " "
                        + page.getPosition(), R.drawable.icon_archive_marker, pageImage,
                        null, null, pageMarker);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
                // The listener captures the final page and highlight; each click shows the wait
                // dialog and fetches the issue before the reader is launched.
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final VPWaitDialog dialog = new VPWaitDialog(getContext());
                        dialog.show();
                        // The catalog lookup and the fetch both use the highlight's own app id and
                        // issue id, and the intent carries that same app id.
                        ICatalogItem item = mApplication.getCatalogManager().getCatalog()
                                .getIssueForId(highlight.getAppId(), highlight.getIssueId());
                        mApplication.getIssueManager().fetchIssue(highlight.getAppId(), item,
                                new IssueFetchCompleteListener() {

                                    @Override
                                    public void onFetchComplete(IIssue issue) {
                                        // One-element id arrays as in binder and notes modes,
                                        // holding this page and its issue.
                                        List<Long> pageIds = new ArrayList<Long>();
                                        pageIds.add(page.getId());
                                        List<Long> issueIds = new ArrayList<Long>();
                                        issueIds.add(page.getIssueId());

                                        Intent intent = new Intent(getContext(), mApplication
                                                .getVPClassLoader().getReaderActivityClass());
                                        VPConfiguration config = mApplication.getVPConfiguration();
                                        // Each flag combines its global switch with a
                                        // viewer.highlightsMode key. Extras pass true as the
                                        // getBooleanForKey default, and the back button reads only
                                        // its mode key.
                                        intent.putExtra("bookmarkEnabled", config.isBookmarkEnabled()
                                                && config.getValueForKey(
                                                        "viewer.highlightsMode.enableBookmark")
                                                        .boolValue());
                                        intent.putExtra("binderEnabled", config.isBinderEnabled()
                                                && config.getValueForKey("viewer.highlightsMode.enableBinder")
                                                        .boolValue());
                                        intent.putExtra("indexEnabled", config.isIndexEnabled()
                                                && config.getValueForKey("viewer.highlightsMode.enableIndex")
                                                        .boolValue());
                                        intent.putExtra("searchEnabled", config.isSearchEnabled()
                                                && config
                                                        .getValueForKey("viewer.highlightsMode.enableSearch")
                                                        .boolValue());
                                        intent.putExtra("mosaicEnabled", config.isMosaicEnabled()
                                                && config
                                                        .getValueForKey("viewer.highlightsMode.enableMosaic")
                                                        .boolValue());
                                        intent.putExtra("richTextEnabled", config.isRichTextEnabled()
                                                && config.getValueForKey(
                                                        "viewer.highlightsMode.enableRichText").boolValue());
                                        intent.putExtra("shareEnabled", config.isSharingEnabled()
                                                && config.getValueForKey("viewer.highlightsMode.enableSharing")
                                                        .boolValue());
                                        intent.putExtra("helpEnabled", config.isHelpEnabled()
                                                && config.getValueForKey("viewer.highlightsMode.enableHelp")
                                                        .boolValue());
                                        intent.putExtra("sliderEnabled", config.isSliderEnabled()
                                                && config
                                                        .getValueForKey("viewer.highlightsMode.enableSlider")
                                                        .boolValue());
                                        intent.putExtra("markerEnabled", config.isMarkerEnabled()
                                                && config
                                                        .getValueForKey("viewer.highlightsMode.enableMarker")
                                                        .boolValue());
                                        intent.putExtra("penEnabled", config.isPenEnabled()
                                                && config.getValueForKey("viewer.highlightsMode.enablePen")
                                                        .boolValue());
                                        intent.putExtra("notesEnabled", config.isNotesEnabled()
                                                && config
                                                        .getValueForKey("viewer.highlightsMode.enableNotes")
                                                        .boolValue());
                                        intent.putExtra("enableExtras", config.areExtrasEnabled()
                                                && config.getBooleanForKey("viewer.highlightsMode.enableExtras",
                                                        true));
                                        intent.putExtra("backButtonEnabled",
                                                config.getValueForKey(
                                                        "viewer.highlightsMode.enableBackButton").boolValue());
                                        // The extras are put in a different order than in the
                                        // other modes. Intent extras are keyed by name, so their
                                        // order has no effect.
                                        intent.putExtra("appId", highlight.getAppId());
                                        intent.putExtra("pageIds", pageIds.toArray(new Long[0]));
                                        intent.putExtra("issueIds", issueIds.toArray(new Long[0]));
                                        getContext().startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                    }
                });
                break;
            case ARTICLE:
                final IArticle article = (IArticle) highlight.getObject(getContext());
                view = new SavedItemView(getContext());
                // Uses the same file lookup as article bookmarks, but the text is passed on as
                // read, without Html.fromHtml. Any markup in the file therefore reaches the tile
                // unchanged.
                File articleFile = mFileManager.getIssueArticleFile(article.getIssueId(), article.getId());
                String articleContent = null;
                // A missing file is caught and its stack trace printed, leaving articleContent
                // null for the tile.
                try {
                    articleContent = VPUtilities.inputStreamToString(new FileInputStream(articleFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                view.setItem("", R.drawable.icon_archive_marker, null, article.getTitle(), articleContent, null);
                view.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                views.addView(view);
            // Reached both by any other highlight type and by falling through from ARTICLE; in
            // either case it only ends the switch.
            default:
                break;
            }
        }
    }
}
