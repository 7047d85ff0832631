/*
 * Drives the reader on the free issue through the bookmark and binder tools, and checks both the
 * loaded issue's stored state and the newsstand's saved-item lists after each step. A bookmark tap
 * starts the title activity, and saving it stores the bookmark with the typed text. A binder tap
 * marks both the shown page and its facing page. The bookmark tile then reopens the reader on page
 * 2, where the same two taps remove what was added, and the lists are checked to be empty
 * afterwards.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.AppHost.clickText;
import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.reader.ReaderSupport.pager;
import static com.selsaria.viewerplus.reader.ReaderSupport.shown;
import static com.selsaria.viewerplus.reader.ReaderSupport.swipe;
import static com.selsaria.viewerplus.reader.ReaderSupport.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.viewer.AddBookmarkTitleActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;

/** A page bookmarked with a title and bound into the binder, both shown in the saved items, then undone. */
public class BookmarkBinderTest extends AppTest {

    private static final long ISSUE = ReaderFixture.FREE_ISSUE_ID;
    /**
     * Page ids are the issue id times 100 plus the position, as the title request's pageId extra
     * confirms below; with issue 1001, page 2 is 100102 and page 3 is 100103.
     */
    private static final long PAGE_2 = ISSUE * 100 + 2, PAGE_3 = ISSUE * 100 + 3;

    @Test
    public void bookmarkAndBindThePageShownThenUndoBoth() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        ICatalogItem item = ReaderFixture.downloadIssue(newsstand, ReaderFixture.FREE_ISSUE_CODE);
        ReaderActivity reader = ReaderFixture.readIssue(newsstand, item);
        // One forward swipe from the cover moves portrait reading to page 2, which is the page
        // that gets bookmarked and bound.
        swipe(pager(reader), true);
        assertEquals("2", shown(reader));

        // Bookmark: the title is asked first
        tool(reader, R.string.reader_tool_bookmark);
        // The bookmark tool saves nothing at this point; it only starts the title activity with
        // the page id, and the test starts the recorded request itself.
        Intent titleRequest = AppHost.nextStarted(AddBookmarkTitleActivity.class);
        assertNotNull(titleRequest);
        assertEquals(PAGE_2, titleRequest.getLongExtra("pageId", -1));
        Activity title = AppHost.startActivity(titleRequest);
        ((EditText) title.findViewById(R.id.title_edittext)).setText("Ferry times");
        title.findViewById(R.id.dialog_save_btn).performClick();
        // Saving finishes the title screen, and the bookmark is then read straight from the loaded
        // issue rather than through the UI.
        assertTrue(title.isFinishing());
        IBookmark bookmark = issue().getBookmarkForPageId(ISSUE, PAGE_2);
        assertNotNull(bookmark);
        assertEquals("Ferry times", bookmark.getData());
        // Binder: in portrait the page and its facing page
        tool(reader, R.string.reader_tool_binder);
        // Both ids are checked, so a binder that stored only the shown page would fail here.
        assertTrue(issue().isPageBinded(ISSUE, PAGE_2));
        assertTrue(issue().isPageBinded(ISSUE, PAGE_3));
        // The saved-item lists are newsstand actions, so the reader must be left first.
        ReaderFixture.back(reader, newsstand);

        // The decor view is captured once in a final local so that the polling lambdas below can
        // use it.
        final View screen = newsstand.getWindow().getDecorView();
        newsstand.actionBinder();
        // The lists fill asynchronously, so the test polls for up to five seconds until both tile
        // labels appear.
        assertTrue(AppHost.runUntil(() -> findText(screen, "Page 2") != null && findText(screen, "Page 3") != null, 5000));
        newsstand.actionBookmark();
        assertTrue(AppHost.runUntil(() -> findText(screen, "Page 2") != null, 5000));
        // Only page 2 was bookmarked, so its facing page must not show in the bookmark list even
        // though it is in the binder.
        assertNull(findText(screen, "Page 3"));

        // The bookmark opens the reader at its page; there the bookmark and the binder are undone
        clickText(screen, "Page 2");
        // Tapping the tile makes the app start a reader, and the fixture waits up to ten seconds
        // for it and its page layout.
        reader = ReaderFixture.startReader(10000);
        assertEquals("2", shown(reader));
        tool(reader, R.string.reader_tool_bookmark);
        // A null here shows that the second bookmark tap removed the bookmark without asking for a
        // title.
        assertNull(AppHost.nextStarted(AddBookmarkTitleActivity.class));
        assertNull(issue().getBookmarkForPageId(ISSUE, PAGE_2));
        tool(reader, R.string.reader_tool_binder);
        assertFalse(issue().isPageBinded(ISSUE, PAGE_2));
        assertFalse(issue().isPageBinded(ISSUE, PAGE_3));
        ReaderFixture.back(reader, newsstand);

        assertNull("the bookmarks no longer list the page", findText(screen, "Page 2"));
        newsstand.actionBinder();
        // The condition never holds, so this call only lets half a second pass for the binder list
        // to refresh before the absence checks.
        AppHost.runUntil(() -> false, 500);
        assertNull("the binder no longer lists the pages", findText(screen, "Page 2"));
        assertNull(findText(screen, "Page 3"));
    }

    /**
     * The issue is read afresh on each call rather than cached, so every check sees the issue the
     * manager holds at that moment.
     */
    private static IIssue issue() {
        return VPApplication.getInstance().getIssueManager().getIssue();
    }
}
