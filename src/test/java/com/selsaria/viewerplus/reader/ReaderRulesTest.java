/*
 * Checks the rules the reader rests on, mostly without any UI: spread layout, position-to-index
 * mapping, a bound page of an issue not loaded, and render listeners. ReaderAdapter is built from
 * pages made by pages(), and spreads() prints its layout while asserting that every shown page
 * maps back to its spread. The binder case reads a second issue in between, so the bound page
 * belongs to an issue the app no longer holds. The render test writes small files to the cache
 * directory and checks RenderCore's fitting, patch size, one-shot listeners and the failure
 * callback.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.AppHost.clickText;
import static com.selsaria.viewerplus.AppHost.findAll;
import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.reader.ReaderSupport.modePositions;
import static com.selsaria.viewerplus.reader.ReaderSupport.pager;
import static com.selsaria.viewerplus.reader.ReaderSupport.swipe;
import static com.selsaria.viewerplus.reader.ReaderSupport.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.slider.SliderView;
import com.selsaria.viewerplus.viewer.Reader;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.RenderCore;
import com.selsaria.viewerplus.viewer.RenderingRequest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules reading an issue rests on: spreads, position bases, mode page lists, render listeners. */
public class ReaderRulesTest extends AppTest {

    @Test
    public void pagesMapToSpreadsWithTheCoverOnTheConfiguredSide() {
        Reader.ReaderAdapter adapter = new Reader.ReaderAdapter(pages(1, 2, 3, 4, 5), false);
        adapter.setLayout(false, Reader.PageAlignment.RIGHT);
        // Without spreads, each page gets its own entry with no right side.
        assertEquals("[1][2][3][4][5]", spreads(adapter));
        adapter.setLayout(true, Reader.PageAlignment.RIGHT);
        // With the cover on the right, page 1 stands alone after an empty left side, and the rest
        // pair up in order.
        assertEquals("[-,1][2,3][4,5]", spreads(adapter));
        adapter.setLayout(true, Reader.PageAlignment.LEFT);
        // With left alignment, pages pair from 1, and an odd count leaves the last page with an
        // empty right side.
        assertEquals("[1,2][3,4][5,-]", spreads(adapter));

        adapter = new Reader.ReaderAdapter(pages(1, 2, 3, 4), false);
        adapter.setLayout(true, Reader.PageAlignment.RIGHT);
        // With four pages and the cover on the right, page 4 is left over and gets an empty right
        // side.
        assertEquals("[-,1][2,3][4,-]", spreads(adapter));
        adapter.setLayout(true, Reader.PageAlignment.LEFT);
        assertEquals("[1,2][3,4]", spreads(adapter));

        adapter = new Reader.ReaderAdapter(pages(1), false);
        adapter.setLayout(true, Reader.PageAlignment.RIGHT);
        assertEquals("[-,1]", spreads(adapter));
        adapter.setLayout(true, Reader.PageAlignment.LEFT);
        assertEquals("[1,-]", spreads(adapter));
        // An empty page list gives zero spreads rather than one empty spread.
        assertEquals(0, new Reader.ReaderAdapter(pages(), false).getCount());
    }

    @Test
    public void positionsAreOneBasedIssuePositionsAndIndexesCountThePagesShown() {
        // A page set's pages: the first shown is issue position 5
        Reader.ReaderAdapter adapter = new Reader.ReaderAdapter(pages(5, 6), false);
        adapter.setLayout(false, Reader.PageAlignment.RIGHT);
        // Positions are issue positions, but indexes count only the pages given: position 5 is
        // index 0, and any position not in the list, 0 included, gives -1.
        assertEquals(0, adapter.getIndexForPosition(5));
        assertEquals(1, adapter.getIndexForPosition(6));
        assertEquals(-1, adapter.getIndexForPosition(1));
        assertEquals(-1, adapter.getIndexForPosition(0));
        // getItem returns null out of range instead of throwing, which spreads() relies on for
        // empty sides.
        assertNull(adapter.getItem(2));
        assertNull(adapter.getItem(-1));
    }

    /**
     * A bound page opens in the reader straight from the binder, without the newsstand fetching its issue: the reader
     * fetches it, so the tools that read the loaded issue work on it.
     */
    @Test
    public void aBoundPageOfAnIssueNotLoadedIsFetchedByTheReader() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        // The swipe goes to page 2, and the binder tap binds pages 2 and 3; page 3 is the tile
        // opened later.
        ReaderActivity reader = ReaderFixture.readIssue(newsstand, ReaderFixture.downloadIssue(newsstand, ReaderFixture.FREE_ISSUE_CODE));
        swipe(pager(reader), true);
        tool(reader, R.string.reader_tool_binder);
        ReaderFixture.back(reader, newsstand);
        // another issue is read meanwhile
        ReaderFixture.back(ReaderFixture.readIssue(newsstand, ReaderFixture.downloadIssue(newsstand, "HW24P1")), newsstand);
        assertEquals("HW24P1", VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getIssueCode());

        newsstand.actionBinder();
        assertTrue(AppHost.runUntil(() -> findText(newsstand.getWindow().getDecorView(), "Page 3") != null, 5000));
        clickText(newsstand.getWindow().getDecorView(), "Page 3");
        reader = ReaderFixture.startReader(10000);
        assertEquals(Collections.singletonList(3), modePositions(reader));
        // The reader has loaded the free issue itself, and the slider, which reads the loaded
        // issue, then opens.
        assertEquals(ReaderFixture.FREE_ISSUE_ID, VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId().longValue());
        tool(reader, R.string.reader_tool_slider);
        assertEquals(1, findAll(reader.getWindow().getDecorView(), SliderView.class).size());
    }

    @Test
    public void renderListenersAreCalledOnceOnTheMainThreadWithTheirRequest() throws Exception {
        // This small PDF declares a 200 × 400 page, and the fitted sizes below are computed from
        // it.
        File pdf = file("page.pdf", "%PDF-1.4\n1 0 obj\n<< /Type /Page /MediaBox [0 0 200 400] >>\nendobj\n%%EOF\n");
        RenderCore core = RenderCore.getInstance();
        final List<Object[]> calls = new ArrayList<>();
        RenderCore.OnPageRenderedListener listener = (request, bitmap) ->
                calls.add(new Object[] {request, bitmap, Looper.myLooper() == Looper.getMainLooper()});
        RenderCore.OnPageRenderedListener removed = (request, bitmap) -> calls.add(new Object[] {"removed"});

        // fitted into the area, keeping the page's proportions
        RenderingRequest request = new RenderingRequest(core.nextRequestId(), pdf, new Point(100, 100), false);
        core.addOnPageRenderedListener(request.getId(), listener);
        core.addOnPageRenderedListener(request.getId(), removed);
        // Removing the second listener before any render means only one call is expected; a call
        // from it would make the size check fail.
        core.removeOnPageRenderedListener(request.getId(), removed);
        core.requestRendering(request);
        assertTrue(AppHost.runUntil(() -> calls.size() == 1, 10000));
        assertSame(request, calls.get(0)[0]);
        Bitmap bitmap = (Bitmap) calls.get(0)[1];
        // Fitting 200 × 400 into 100 × 100 takes the smaller of 100/200 and 100/400, which is
        // 0.25, giving 50 × 100.
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        assertEquals(true, calls.get(0)[2]);

        // one-shot: the same request again reaches nobody until the listener is added again
        core.requestRendering(request);
        AppHost.runUntil(() -> false, 500);
        // After the listener fires once it is gone, so the same request sent again adds no call
        // during the 500 ms wait.
        assertEquals(1, calls.size());

        // a zoom patch: only the area asked, of the page drawn at the given size
        RenderingRequest patch = new RenderingRequest(core.nextRequestId(), pdf, new Point(100, 100), false);
        // The page is drawn at 400 × 800 and only the rectangle from (100,200) to (300,500) is
        // kept, which gives 200 × 300 regardless of the 100 × 100 area.
        patch.setPatch(new Point(400, 800), new Rect(100, 200, 300, 500));
        core.addOnPageRenderedListener(patch.getId(), listener);
        core.requestRendering(patch);
        assertTrue(AppHost.runUntil(() -> calls.size() == 2, 10000));
        assertSame(patch, calls.get(1)[0]);
        assertEquals(200, ((Bitmap) calls.get(1)[1]).getWidth());
        assertEquals(300, ((Bitmap) calls.get(1)[1]).getHeight());

        // a file that is no PDF: the listener still hears of it, without a bitmap
        RenderingRequest broken = new RenderingRequest(core.nextRequestId(), file("broken.pdf", "not a pdf"), new Point(100, 100), false);
        core.addOnPageRenderedListener(broken.getId(), listener);
        core.requestRendering(broken);
        assertTrue(AppHost.runUntil(() -> calls.size() == 3, 10000));
        assertSame(broken, calls.get(2)[0]);
        // A failed render still calls the listener with its request, but passes a null bitmap.
        assertNull(calls.get(2)[1]);
    }

    private static List<IPage> pages(int... positions) {
        List<IPage> pages = new ArrayList<>();
        for (int position : positions) {
            Map<String, Object> map = new HashMap<>();
            // The ids follow the issue id times 100 plus the position, so position 3 becomes
            // 100103, the same scheme the reader tests use.
            map.put("id", ReaderFixture.FREE_ISSUE_ID * 100 + position);
            map.put("issue_id", ReaderFixture.FREE_ISSUE_ID);
            map.put("position", position);
            pages.add(new PageWrapper(map));
        }
        return pages;
    }

    /** The adapter's spreads as "[left,right]" positions ("-" empty side), or "[page]" when single. */
    private static String spreads(Reader.ReaderAdapter adapter) {
        // Writes a right side only when the right index is non-negative, so single layouts print
        // one value; an index with no page prints "-".
        StringBuilder out = new StringBuilder();
        for (int spread = 0; spread < adapter.getCount(); spread++) {
            IPage left = adapter.getItem(adapter.getLeftIndex(spread)), right = adapter.getItem(adapter.getRightIndex(spread));
            out.append('[').append(left != null ? String.valueOf(left.getPosition()) : "-");
            if (adapter.getRightIndex(spread) >= 0) {
                out.append(',').append(right != null ? String.valueOf(right.getPosition()) : "-");
            }
            out.append(']');
            // each page shown is found back in its spread
            for (int index : new int[] {adapter.getLeftIndex(spread), adapter.getRightIndex(spread)}) {
                if (adapter.getItem(index) != null) {
                    // getSpreadForIndex must be the inverse of the left and right indexes for
                    // every real page.
                    assertEquals(spread, adapter.getSpreadForIndex(index));
                }
            }
        }
        return out.toString();
    }

    private static File file(String name, String content) throws Exception {
        File file = new File(VPApplication.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 writes each of these characters as a single byte, so the PDF text reaches
            // the file unchanged; any file left by an earlier test is overwritten.
            out.write(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }
}
