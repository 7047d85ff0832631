/*
 * Checks the tray's saved-items screens (bookmarks, binder, notes and highlights) against items
 * written straight into storage through a fetched issue. Each test saves items, taps a tray entry,
 * reads the settled screen's text and taps an entry. It then checks the intent that starts the
 * reader or the rich text screen, and in some tests starts that screen too. Two helpers check the
 * page-list extras a tapped entry sends and read a started reader's pages by reflection.
 */
package com.selsaria.viewerplus.saved;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.hearstcommons.VPHearstRichTextActivity;
import com.selsaria.viewerplus.newsstand.Screens;
import com.selsaria.viewerplus.reader.ReaderFixture;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The saved-items screens of the tray list what the reader saved, and a tap opens it. */
public class SavedItemsTest extends AppTest {

    /**
     * A page bookmark opens the reader over the whole issue at that page: the issue's second page
     * gives a pagePosition of 1, and bookmarks stay enabled.
     */
    @Test
    public void aBookmarkedPageOpensTheReaderAtThatPage() throws Exception {
        Activity newsstand = AppHost.launchApp();
        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        IPage page2 = issue.getPages(1001L).get(1);
        issue.saveBookmark(new BookmarkWrapper(AppHost.appId(), 1001L, page2.getId(), BookmarkType.PAGE, "Ferry times"));

        Screens.tapTray(newsstand, "Bookmarks");
        String shown = SavedSupport.screen(newsstand, "saved-bookmarks");
        assertTrue(shown, shown.contains("[Harbor Weekly 1/2024] [Page 2]"));
        AppHost.clickText(newsstand.getWindow().getDecorView(), "Page 2");

        // Waits up to 20 seconds for the reader's start intent.
        Intent intent = AppHost.awaitStarted(ReaderActivity.class, 20000);
        assertEquals(1001L, intent.getLongExtra("issueId", -1));
        assertEquals(AppHost.appId(), intent.getStringExtra("appId"));
        assertEquals(1, intent.getIntExtra("pagePosition", -1));
        assertTrue(intent.getBooleanExtra("bookmarkEnabled", false));
        ReaderActivity reader = ReaderFixture.startReader(intent);
        // getCurrentPage is called by reflection; the reader must open on the bookmarked page.
        IPage current = ReflectionHelpers.callInstanceMethod(reader, "getCurrentPage");
        assertEquals(page2.getId(), current.getId());
    }

    /**
     * Bound pages, notes and highlights each open the reader on their page alone, passed in the
     * pageIds extra instead of as a position.
     */
    @Test
    public void binderNotesAndHighlightsOpenTheReaderOnTheirPageOnly() throws Exception {
        Activity newsstand = AppHost.launchApp();
        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        String appId = AppHost.appId();
        IPage page2 = issue.getPages(1001L).get(1);
        IPage page3 = issue.getPages(1001L).get(2);
        IArticle market = issue.getArticles(1001L).get(2);
        issue.bindPage(1001L, page3);
        issue.bindArticle(1001L, market);
        issue.saveNote(new NoteWrapper(1001L, page2.getId(), appId, NoteType.PAGE, NoteContentType.TEXT,
                NoteDisplayMode.PUNCTUAL, "Ask about the ferry", 0.5f, 0.5f));
        // A single red path on page3 is what makes that page a highlighted item.
        issue.getMarkerEditor().savePathsForPage(1001L, page3.getId(), Collections.<IPath>singletonList(new PathWrapper(appId, 0,
                1001L, page3.getId(), 4f, 0xffff0000, 255, new ArrayList<>(Arrays.asList(new PointF(10, 20), new PointF(30, 40))))));

        // the binder lists bound pages (articles are bound for the rich text, not tiled here)
        Screens.tapTray(newsstand, "Binder");
        // The screen text ends with the page3 tile followed by the entry's name, so no tile
        // follows for the bound article.
        assertTrue(SavedSupport.screen(newsstand, "saved-binder").endsWith("[Harbor Weekly 1/2024] [Page 3] [Binder]"));
        AppHost.clickText(newsstand.getWindow().getDecorView(), "Page 3");
        Intent binder = AppHost.awaitStarted(ReaderActivity.class, 20000);
        assertListedPage(binder, page3);
        // The binder intent carries no bookmarkEnabled extra at all, unlike a page bookmark's
        // intent.
        assertFalse("binder mode has no bookmarks", binder.hasExtra("bookmarkEnabled"));
        ReaderActivity reader = ReaderFixture.startReader(binder);
        // The started reader holds page3 alone, not the whole issue.
        assertEquals(Collections.singletonList(page3.getId()), pageIds(reader));

        Screens.tapTray(newsstand, "Notes");
        // The note's tile shows its page and its text.
        assertTrue(SavedSupport.screen(newsstand, "saved-notes").contains("[Page 2] [Ask about the ferry]"));
        AppHost.clickText(newsstand.getWindow().getDecorView(), "Page 2");
        assertListedPage(AppHost.awaitStarted(ReaderActivity.class, 20000), page2);

        Screens.tapTray(newsstand, "Highlights");
        assertTrue(SavedSupport.screen(newsstand, "saved-highlights").endsWith("[Harbor Weekly 1/2024] [Page 3] [Highlights]"));
        AppHost.clickText(newsstand.getWindow().getDecorView(), "Page 3");
        assertListedPage(AppHost.awaitStarted(ReaderActivity.class, 20000), page3);
    }

    /**
     * An article bookmark's tile shows the article's downloaded text, so the issue is downloaded
     * first. A tap starts the rich text activity for a result, with request code 170 and the issue
     * and article ids as extras.
     */
    @Test
    public void aSavedArticleOpensTheRichText() throws Exception {
        Activity newsstand = AppHost.launchApp();
        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        ReaderFixture.downloadIssue(newsstand, SavedSupport.FREE_ISSUE);
        IArticle market = issue.getArticles(1001L).get(2);
        issue.saveBookmark(new BookmarkWrapper(AppHost.appId(), 1001L, market.getId(), BookmarkType.ARTICLE, "Market"));

        Screens.tapTray(newsstand, "Bookmarks");
        // the tile shows the article's title and the start of its downloaded text
        String shown = SavedSupport.screen(newsstand, "saved-article");
        assertTrue(shown, shown.contains("[The fish market reopens] [The fish market reopens\n\nLena Sorrow\n\nThe covered market"));
        AppHost.clickText(newsstand.getWindow().getDecorView(), "The fish market reopens");
        // Because it is started for a result, the intent is read from the shadow's queue of
        // results instead of being awaited like the reader's.
        ShadowActivity.IntentForResult started = shadowOf(newsstand).getNextStartedActivityForResult();
        assertEquals(170, started.requestCode);
        Intent intent = started.intent;
        assertEquals(VPHearstRichTextActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1001L, intent.getLongExtra("RICHTEXT_ISSUE_ID", -1));
        assertEquals(market.getId().longValue(), intent.getLongExtra("RICHTEXT_ARTICLE_ID", -1));
        Activity richText = AppHost.startActivity(intent);
        assertTrue(SavedSupport.screen(richText, "saved-richtext").contains("The fish market reopens"));
    }

    /**
     * Bookmarks on four issues are listed in one tab per magazine. The bookmark on an issue that
     * no catalog lists is left out.
     */
    @Test
    public void savedItemsAreGroupedByMagazineAndIssuesNoLongerListedAreLeftOut() throws Exception {
        Activity newsstand = AppHost.launchApp();
        String appId = AppHost.appId();
        // an issue the catalog does not (or no longer) list is null, also for an app without a catalog
        assertNull(CatalogDataSource.getInstance().getIssue(appId, 424242L));
        assertNull(AppHost.catalog().getIssueForId(appId, 424242L));
        assertNull(CatalogDataSource.getInstance().getIssue("otherapp", 1001L));

        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        // The other issues' descriptors are downloaded so that their bookmarks can be listed under
        // their names.
        SavedSupport.withDescriptor("TP2401");
        SavedSupport.withDescriptor("HW24P1");
        issue.saveBookmark(new BookmarkWrapper(appId, 2001L, 200102L, BookmarkType.PAGE, "Snowshoes"));
        // This bookmark's issue is listed nowhere, so it must not appear on any tab.
        issue.saveBookmark(new BookmarkWrapper(appId, 424242L, 42424201L, BookmarkType.PAGE, "Gone"));
        issue.saveBookmark(new BookmarkWrapper(appId, 1003L, 100301L, BookmarkType.PAGE, "Pocket"));
        issue.saveBookmark(new BookmarkWrapper(appId, 1001L, 100101L, BookmarkType.PAGE, "Cover"));

        // one tab per magazine, by name; each lists that magazine's issues
        Screens.tapTray(newsstand, "Bookmarks");
        String shown = SavedSupport.screen(newsstand, "saved-grouped");
        // The tab names come first in the screen text, one per magazine in this order, and the
        // first tab is the one shown.
        assertTrue(shown, shown.startsWith(" [Harbor Weekly] [Trails & Peaks]"));
        assertTrue(shown, shown.contains("[Harbor Weekly 1/2024] [Page 1]") && shown.contains("[Harbor Weekly Pocket 1] [Page 1]"));
        // The second magazine's issue is not listed on the first tab.
        assertFalse(shown, shown.contains("Trails & Peaks January"));
        AppHost.clickText(newsstand.getWindow().getDecorView(), "Trails & Peaks");
        shown = SavedSupport.screen(newsstand, "saved-grouped-trails");
        assertTrue(shown, shown.contains("[Trails & Peaks January] [Page 2]"));
        assertFalse(shown, shown.contains("Harbor Weekly 1/2024"));
        // The bookmarked issues are keyed by magazine name in the tabs' order, and the unlisted
        // issue adds no key.
        assertEquals(Arrays.asList("Harbor Weekly", "Trails & Peaks"), new ArrayList<>(AppHost.catalog().getBookmarkedIssues().keySet()));
    }

    /**
     * Checks the page-list form of a reader intent: one page id, issue 1001, this app, and no
     * pagePosition, which the bookmark form carries.
     */
    private static void assertListedPage(Intent intent, IPage page) {
        assertArrayEquals(new Long[]{page.getId()}, (Long[]) intent.getSerializableExtra("pageIds"));
        assertArrayEquals(new Long[]{1001L}, (Long[]) intent.getSerializableExtra("issueIds"));
        assertEquals(AppHost.appId(), intent.getStringExtra("appId"));
        assertFalse(intent.hasExtra("pagePosition"));
    }

    /**
     * Reads the reader's adapter field and its pages by reflection, and returns their ids in the
     * adapter's order.
     */
    private static List<Long> pageIds(ReaderActivity reader) {
        List<Long> ids = new ArrayList<>();
        Object adapter = ReflectionHelpers.getField(reader, "mReaderAdapter");
        for (IPage page : ReflectionHelpers.<List<IPage>>callInstanceMethod(adapter, "getPages")) {
            ids.add(page.getId());
        }
        return ids;
    }
}
