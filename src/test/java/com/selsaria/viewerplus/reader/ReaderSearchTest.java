/*
 * Checks full-text search from the reader with the search term "market" in the free issue.
 * Selecting the reader's search tool records an intent for the search screen, and the test starts
 * that screen itself while the reader is paused. The search screen's result is then fed back to
 * the reader, and the reader is resumed, as a return from the screen would do. Finally the test
 * checks the page shown, the term on that page's view, and that the next search is given the same
 * term.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.reader.ReaderSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.ui.search.ReaderSearchActivity;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Full-text search in the issue — results, and the reader at the page chosen, the term outlined. */
public class ReaderSearchTest extends AppTest {

    @Test
    public void searchListsTheTermsArticleAndPagesAndJumpsToThePage() throws Exception {
        final ReaderActivity reader = ReaderFixture.openFreeIssue();
        ReaderSupport.tool(reader, R.string.reader_tool_search);
        // Robolectric only records the activities started, so the test takes the search screen's
        // intent and starts that screen itself.
        Intent request = AppHost.nextStarted(ReaderSearchActivity.class);
        assertNotNull(request);
        // The reader is paused here and resumed only after it gets the result, as when another
        // screen covers it and then closes.
        AppHost.controller(reader).pause();
        final Activity search = AppHost.startActivity(request);

        final View screen = search.getWindow().getDecorView();
        AppHost.findAll(screen, SearchView.class).get(0).setQuery("market", true);
        final RecyclerView results = search.findViewById(R.id.recycler_view_search_result);
        // Results arrive later, so the test waits up to 5000 ms for the last page row to appear.
        assertTrue(AppHost.runUntil(() -> findText(screen, "Page 4") != null, 5000));
        // the article holding the term, then each page it is on
        assertNotNull(findText(screen, "The fish market reopens"));
        assertNotNull(findText(screen, "Page 3"));
        // Three rows make up the list: the article heading, then "Page 3" and "Page 4".
        assertEquals(3, results.getAdapter().getItemCount());

        AppHost.clickText(screen, "Page 4");
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        // The chosen position is one below the page's own position: the row "Page 4" gives 3, and
        // shown() later reports "4".
        assertEquals(3, result.getIntExtra("pagePosition", -1));
        assertEquals("market", result.getStringExtra(""));
        // Hands the search screen's result to the reader, as onActivityResult would on return.
        shadowOf(reader).receiveResult(request, shadowOf(search).getResultCode(), result);
        AppHost.controller(reader).resume();
        // The condition never holds, so this only lets the main looper run for 300 ms.
        AppHost.runUntil(() -> false, 300);
        assertEquals("4", shown(reader));
        // the term's box is outlined on the page
        PageView page = ReaderSupport.currentPageView(reader);
        // The term list is private, so it is read by reflection: one term, and it lies on the page
        // shown.
        List<IPageTerm> terms = ReflectionHelpers.getField(page, "mTerms");
        assertEquals(1, terms.size());
        assertEquals(page.getPage().getId(), terms.get(0).getPageId());

        // the next search starts from the last term
        ReaderSupport.tool(reader, R.string.reader_tool_search);
        // Choosing the tool again records a new search intent, and that intent carries the last
        // term.
        assertEquals("market", AppHost.nextStarted(ReaderSearchActivity.class).getStringExtra(""));
    }
}
