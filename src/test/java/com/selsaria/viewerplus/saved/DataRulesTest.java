/*
 * Exercises the issue and catalog data layer directly, against downloaded issue descriptors and
 * the saved-items store, without going through any screen. Each test launches the app and gets the
 * free issue's descriptor in place through SavedSupport. Two tests then rewrite that descriptor's
 * SQLite tables with changeDescriptor, so the reads are checked against table layouts and value
 * spellings other than the shipped ones. The other two write highlights, bookmarks, bindings,
 * notes and marker paths through a fetched IIssue. They then fetch the issue again, so each
 * assertion reads what storage holds rather than the objects just written.
 */
package com.selsaria.viewerplus.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The data layer's rules the saved items, the summary and the reader rest on. */
public class DataRulesTest extends AppTest {

    /**
     * Numeric id of the issue whose code is SavedSupport.FREE_ISSUE. The data methods take this
     * id, while SavedSupport takes the code, and changeDescriptor opens this id's descriptor file
     * after withDescriptor has downloaded it by code.
     */
    private static final Long HW2401 = 1001L;

    /**
     * Reorders the article_page links and adds unique indexes so SQLite returns the links in
     * another order, then checks that each page position still groups the same articles: 100101 on
     * positions 1 and 2, 100102 on 2, and 100103 on 3 and 4.
     */
    @Test
    public void articlesAreGroupedByPagePositionWhateverTheRowOrder() throws Exception {
        AppHost.launchApp();
        // The descriptor must exist before changeDescriptor can open its database file;
        // withDescriptor waits until the file is there and no descriptor download is running.
        SavedSupport.withDescriptor(SavedSupport.FREE_ISSUE);
        // the same links stored article by article, last page first, and indexed ids (SQLite then reads the links
        // in their stored order: page 2 comes before and after page 1)
        changeDescriptor(HW2401, "create table ap as select * from article_page order by article_id, page_id desc",
                "delete from article_page", "insert into article_page select * from ap", "drop table ap",
                "create unique index page_by_id on page(id)", "create unique index article_by_id on article(id)");

        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        // Positions 1, 3 and 4 hold one article each, so their lists are compared as returned;
        // position 2 holds two articles in no fixed order, so that list is sorted before
        // comparing.
        assertEquals(Arrays.asList(100101L), articleIds(issue.getArticlesForPagePosition(HW2401, 1)));
        assertEquals(Arrays.asList(100101L, 100102L), sorted(articleIds(issue.getArticlesForPagePosition(HW2401, 2))));
        assertEquals(Arrays.asList(100103L), articleIds(issue.getArticlesForPagePosition(HW2401, 3)));
        assertEquals(Arrays.asList(100103L), articleIds(issue.getArticlesForPagePosition(HW2401, 4)));
        // the cached grouping agrees with the query for one page (used for other issues than the current one)
        for (IPage page : issue.getPages(HW2401)) {
            int position = page.getPosition();
            // Both sides are sorted because the two paths need not return a page's articles in the
            // same order; for position 2 both become [100101, 100102].
            assertEquals(sorted(articleIds(IssueDataSource.getInstance().getArticles(HW2401, position))),
                    sorted(articleIds(issue.getArticlesForPagePosition(HW2401, position))));
        }
    }

    /**
     * Checks that isPreview and isRaster give the same answer whether a page comes from the page
     * list, from a lookup by id or from an article's pages. It covers a descriptor with a preview
     * column and one without it whose raster column mixes text and numbers.
     */
    @Test
    public void rasterAndPreviewFlagsReadAlikeFromEveryQuery() throws Exception {
        AppHost.launchApp();
        // the paid issue's descriptor marks its preview pages 1-2
        SavedSupport.withDescriptor("HW2402");
        IssueDataSource pages = IssueDataSource.getInstance();
        List<Boolean> preview = new ArrayList<>();
        for (IPage page : pages.getPages(1002L)) {
            preview.add(page.isPreview());
            // Each listed page is looked up again by id, so the list query and the single-page
            // query are compared page by page.
            assertEquals(page.isPreview(), pages.getPage(1002L, page.getId()).isPreview());
        }
        // Only the first four pages are compared, so the issue may have more pages than that.
        assertEquals(Arrays.asList(true, true, false, false), preview.subList(0, 4));

        // raster written as text or as a number; a descriptor without the optional preview column
        SavedSupport.withDescriptor(SavedSupport.FREE_ISSUE);
        // With preview dropped, every page must read as not preview. The update sets raster by
        // position mod 4: 1 gives 'true', 2 gives '1', 3 gives 'false' and 0 gives '0', so
        // position 5 reads 'true' and position 4 reads '0'.
        changeDescriptor(HW2401, "alter table page drop column preview",
                "update page set raster = case position % 4 when 1 then 'true' when 2 then '1' when 3 then 'false' else '0' end");
        List<IPage> all = pages.getPages(HW2401);
        // At least four pages are needed for all four raster spellings to be checked.
        assertTrue(all.size() >= 4);
        for (IPage page : all) {
            // Expected raster is true for the spellings 'true' and '1' (remainders 1 and 2) and
            // false for 'false' and '0' (remainders 3 and 0).
            boolean raster = page.getPosition() % 4 == 1 || page.getPosition() % 4 == 2;
            assertEquals("page " + page.getPosition(), raster, page.isRaster());
            IPage single = pages.getPage(HW2401, page.getId());
            assertEquals(raster, single.isRaster());
            assertFalse(page.isPreview());
            assertFalse(single.isPreview());
        }
        // the pages of an article (pages 1 and 2: 'true' and '1') read the same
        List<Boolean> articlePages = new ArrayList<>();
        for (IPage page : pages.getPages(HW2401, 100101L)) {
            articlePages.add(page.isRaster());
        }
        assertEquals(Arrays.asList(true, true), articlePages);
    }

    /**
     * Saves highlights on two articles, reads one back through a new fetch, changes it and saves
     * it again. It checks the highlight is updated in place under the same id rather than added,
     * and that deleting it leaves the other article's highlight.
     */
    @Test
    public void highlightsKeepTheirLongIdsAndAreDeletedByReference() throws Exception {
        AppHost.launchApp();
        String appId = AppHost.appId();
        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        // The data is a range string stored as given; assertTrue requires saveHighlight to report
        // success.
        assertTrue(issue.saveHighlight(new HighLightWrapper(HighlightType.ARTICLE, 100101L, HW2401, appId, "{\"from\":1,\"to\":9}")));
        assertTrue(issue.saveHighlight(new HighLightWrapper(HighlightType.ARTICLE, 100102L, HW2401, appId, "{\"from\":3,\"to\":4}")));

        // read back by a new fetch, changed and saved again: updated in place
        IHighlight stored = SavedSupport.fetch(SavedSupport.FREE_ISSUE).getHighlightsForReferenceId(HW2401, 100101L).get(0);
        // A positive id shows that a stored id came back with the highlight.
        assertTrue(stored.getId() > 0);
        stored.setData("{\"from\":1,\"to\":20}");
        // The save goes through a fresh fetch, so the update is made by an issue that did not
        // create the highlight.
        issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        assertTrue(issue.saveHighlight(stored));
        List<IHighlight> again = SavedSupport.fetch(SavedSupport.FREE_ISSUE).getHighlightsForReferenceId(HW2401, 100101L);
        // One highlight, not two: saving the read-back object replaced its row instead of
        // inserting another.
        assertEquals(1, again.size());
        assertEquals(stored.getId(), again.get(0).getId());
        assertEquals("{\"from\":1,\"to\":20}", again.get(0).getData());

        // deleting removes that article's highlights only
        issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        assertTrue(issue.deleteHighlight(again.get(0)));
        issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        // With no highlights left for the reference, the lookup gives null rather than an empty
        // list.
        assertNull(issue.getHighlightsForReferenceId(HW2401, 100101L));
        assertEquals(1, issue.getHighlightsForReferenceId(HW2401, 100102L).size());
    }

    /**
     * Writes each kind of saved item through one fetched issue and checks them through a new fetch
     * and through the catalog. It then changes or removes one of each and checks again. page2 and
     * page3 are the issue's second and third pages, and ferry is its second article.
     */
    @Test
    public void savedItemsAreReadBackAsWritten() throws Exception {
        AppHost.launchApp();
        String appId = AppHost.appId();
        IIssue issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        IPage page2 = issue.getPages(HW2401).get(1);
        IPage page3 = issue.getPages(HW2401).get(2);
        IArticle ferry = issue.getArticles(HW2401).get(1);
        issue.saveBookmark(new BookmarkWrapper(appId, HW2401, page2.getId(), BookmarkType.PAGE, "Ferry times"));
        issue.saveBookmark(new BookmarkWrapper(appId, HW2401, ferry.getId(), BookmarkType.ARTICLE, "Ferry"));
        // page3 and the ferry article are bound, while page2 is left unbound so isPageBinded can
        // be seen to answer false as well.
        issue.bindPage(HW2401, page3);
        issue.bindArticle(HW2401, ferry);
        // A punctual note carries a position of (120, 240), which is read back below with exact
        // float equality.
        issue.saveNote(new NoteWrapper(HW2401, page2.getId(), appId, NoteType.PAGE, NoteContentType.TEXT, NoteDisplayMode.PUNCTUAL,
                "Ask about the ferry", 120f, 240f));
        // A text-overlay note is built without a position; its content type marks the data as a
        // hyperlink.
        issue.saveNote(new NoteWrapper(HW2401, page3.getId(), appId, NoteType.PAGE, NoteContentType.HYPERLINK,
                NoteDisplayMode.TEXTOVERLAY, "http://localhost:8089/faq.html"));
        // Two paths on page3 with sequences 0 and 1: an opaque red one through (10,20) and
        // (30,40), and an opaque blue one through (5,5) and (6,6); colors are ARGB ints.
        issue.getMarkerEditor().savePathsForPage(HW2401, page3.getId(), Arrays.<IPath>asList(
                path(appId, 0, page3, 0xffff0000, 10, 20, 30, 40), path(appId, 1, page3, 0xff0000ff, 5, 5, 6, 6)));

        // a new fetch reads what was stored
        issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        IBookmark bookmark = issue.getBookmarkForPageId(HW2401, page2.getId());
        assertEquals("Ferry times", bookmark.getData());
        assertEquals(BookmarkType.PAGE, bookmark.getType());
        // getObject resolves the bookmark back to its page, which is compared by id.
        assertEquals(page2.getId(), ((IPage) bookmark.getObject(SavedSupport.app())).getId());
        assertEquals("Ferry", issue.getBookmarkForArticleId(HW2401, ferry.getId()).getData());
        assertEquals(ferry.getTitle(), ((IArticle) issue.getBookmarkForArticleId(HW2401, ferry.getId()).getObject(SavedSupport.app())).getTitle());
        assertTrue(issue.isPageBinded(HW2401, page3.getId()));
        assertFalse(issue.isPageBinded(HW2401, page2.getId()));
        assertTrue(issue.isArticleBinded(HW2401, ferry.getId()));
        INote pin = issue.getPunctualNotes(HW2401, page2.getId()).get(0);
        assertEquals("Ask about the ferry", pin.getData());
        assertEquals(120f, pin.getX(), 0f);
        assertEquals(240f, pin.getY(), 0f);
        INote link = issue.getTextOverlayNotes(HW2401, page3.getId()).get(0);
        assertEquals(NoteContentType.HYPERLINK, link.getNoteContentType());
        List<IPath> paths = issue.getMarkerEditor().getPathsForPageId(HW2401, page3.getId());
        assertEquals(2, paths.size());
        // PointF equality compares coordinates, so this checks the first path's points and their
        // order.
        assertEquals(Arrays.asList(new PointF(10, 20), new PointF(30, 40)), paths.get(0).getPoints());
        assertEquals(0xffff0000, paths.get(0).getColor());
        ICatalogNew catalog = AppHost.catalog();
        // Two bookmarks are expected: the page bookmark and the article bookmark.
        assertEquals(2, catalog.getBookmarks(HW2401).size());
        assertEquals(Collections.singletonList(page3.getId()), pageIds(catalog.getBindedPages(HW2401)));
        assertEquals(ferry.getId(), catalog.getBindedArticles(HW2401).get(0).getId());
        // Both notes are counted, although they sit on different pages.
        assertEquals(2, catalog.getIssueNotes(HW2401).size());
        // one highlighted item per page with paths
        assertEquals(1, catalog.getHighlightedItems(HW2401).size());
        // Reader settings as the catalog holds them for this app and issue, with 1 page in
        // portrait and 2 in landscape.
        IIssueReaderProperties reader = catalog.getIssueReaderProperties(appId, HW2401);
        assertEquals(HW2401, reader.getIssueId());
        assertEquals(1, reader.getNumPagesPortrait());
        assertEquals(2, reader.getNumPagesLandscape());

        // changed and removed
        pin.setData("Ferry at six");
        // Saving the read-back note updates it; the new text is checked after the next fetch.
        issue.saveNote(pin);
        issue.deleteNote(link);
        issue.deleteBookmark(issue.getBookmarkForArticleId(HW2401, ferry.getId()));
        // Unbinding the page leaves the article binding in place, checked below as still bound.
        issue.removeBindedPage(HW2401, page3);
        // Saving the page's paths with only the blue one leaves just that path, so the list given
        // replaces what the page had.
        issue.getMarkerEditor().savePathsForPage(HW2401, page3.getId(), Collections.singletonList(paths.get(1)));
        issue = SavedSupport.fetch(SavedSupport.FREE_ISSUE);
        assertEquals("Ferry at six", issue.getPunctualNotes(HW2401, page2.getId()).get(0).getData());
        // With the hyperlink note deleted, page3 has no notes left, and the result is an empty
        // list rather than null.
        assertTrue(issue.getNotesForPageId(HW2401, page3.getId()).isEmpty());
        assertNull(issue.getBookmarkForArticleId(HW2401, ferry.getId()));
        assertTrue("still bound", issue.isArticleBinded(HW2401, ferry.getId()));
        assertFalse(issue.isPageBinded(HW2401, page3.getId()));
        List<IPath> left = issue.getMarkerEditor().getPathsForPageId(HW2401, page3.getId());
        assertEquals(1, left.size());
        assertEquals(0xff0000ff, left.get(0).getColor());
    }

    /**
     * Builds a path on the free issue from flat x,y pairs: (10, 20, 30, 40) gives points (10,20)
     * and (30,40). An odd count throws on the last xy[i + 1]. The arguments 4f and 255 are the
     * same for every path built here.
     */
    private static IPath path(String appId, int sequence, IPage page, int color, float... xy) {
        ArrayList<PointF> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new PointF(xy[i], xy[i + 1]));
        }
        return new PathWrapper(appId, sequence, HW2401, page.getId(), 4f, color, 255, points);
    }

    /** Rewrites a downloaded descriptor as another publisher export might have it. */
    private static void changeDescriptor(Long issueId, String... sql) {
        // Opens the issue's descriptor file read-write and runs the statements in the order given.
        // A failing statement throws, and the statements after it are not run.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(SavedSupport.app().getFileManager().getIssueDescriptorDatabase(issueId).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        try {
            for (String statement : sql) {
                db.execSQL(statement);
            }
        } finally {
            // Closed in finally, so the file is not left open even when a statement throws.
            db.close();
        }
    }

    /**
     * Keeps the list's order; callers sort when order is not part of what they check.
     */
    private static List<Long> articleIds(List<IArticle> articles) {
        List<Long> ids = new ArrayList<>();
        for (IArticle article : articles) {
            ids.add(article.getId());
        }
        return ids;
    }

    /**
     * Page ids in the list's order, used to compare bound pages by id.
     */
    private static List<Long> pageIds(List<IPage> pages) {
        List<Long> ids = new ArrayList<>();
        for (IPage page : pages) {
            ids.add(page.getId());
        }
        return ids;
    }

    /**
     * Sorts the given list in place and returns it, so the caller's list is changed as well.
     */
    private static List<Long> sorted(List<Long> ids) {
        Collections.sort(ids);
        return ids;
    }
}
