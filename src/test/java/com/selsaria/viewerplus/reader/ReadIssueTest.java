/*
 * Checks how the reader renders, turns, lays out and zooms the pages of the free issue. The first
 * test holds rendering with a latch so the quick raster can be checked before the PDF render
 * replaces it. It then turns pages and pinches until a sharp patch is drawn. The second test
 * rotates to landscape and back through rotate, which swaps the resource qualifiers and replays a
 * configuration change on the reader.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.reader.ReaderSupport.currentPageView;
import static com.selsaria.viewerplus.reader.ReaderSupport.onScreen;
import static com.selsaria.viewerplus.reader.ReaderSupport.pageBitmap;
import static com.selsaria.viewerplus.reader.ReaderSupport.pager;
import static com.selsaria.viewerplus.reader.ReaderSupport.patchBitmap;
import static com.selsaria.viewerplus.reader.ReaderSupport.shown;
import static com.selsaria.viewerplus.reader.ReaderSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.hearstcommons.reader.VPHearstReaderActivity;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/** Reading an issue — pages rendered, turned, laid out in spreads, zoomed. */
public class ReadIssueTest extends AppTest {

    @Test
    public void readShowsTheRasterThenThePdfTurnsPagesAndZooms() throws Exception {
        // No newsstand is launched here, so the catalog is fetched explicitly before the issue is
        // downloaded from a plain host activity.
        ReaderFixture.fetchCatalog();
        Activity host = AppHost.startActivity(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        ICatalogItem item = ReaderFixture.downloadIssue(host, ReaderFixture.FREE_ISSUE_CODE);
        // The latch is taken before the reader opens, so no PDF render can finish until countDown
        // below.
        CountDownLatch rendering = ReaderSupport.holdRendering();
        ReaderActivity reader = ReaderFixture.readIssue(host, item);
        // The reader class taken from the issue's manifest is expected to be this subclass, not
        // the base ReaderActivity.
        assertTrue(reader instanceof VPHearstReaderActivity);
        assertEquals("1", shown(reader));

        // At once the page raster (a thumbnail in the page's colour), then the page PDF rendered to the view's size
        final PageView page = currentPageView(reader);
        // While rendering is held, only the raster is present: it is narrower than the view and
        // not white in the middle, which tells it apart from the rendered page.
        Bitmap raster = pageBitmap(page);
        assertNotNull(raster);
        assertTrue(raster.getWidth() < page.getWidth());
        assertNotEquals(Color.WHITE, raster.getPixel(raster.getWidth() / 2, raster.getHeight() / 2));
        rendering.countDown();
        // Once released, the render is polled for up to ten seconds until its bitmap is exactly as
        // wide as the view.
        assertTrue(AppHost.runUntil(() -> pageBitmap(page).getWidth() == page.getWidth(), 10000));
        Bitmap rendered = pageBitmap(page);
        assertEquals(page.getHeight(), rendered.getHeight());
        // the PDF renderer stand-in paints the page white
        assertEquals(Color.WHITE, rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2));

        swipe(pager(reader), true);
        assertEquals("2", shown(reader));
        swipe(pager(reader), true);
        assertEquals("3", shown(reader));
        // onScreen checks what is actually drawn, so it must agree with what shown() reports.
        assertEquals("3", onScreen(reader));
        swipe(pager(reader), false);
        assertEquals("2", shown(reader));

        // A pinch zooms the page, then the visible part is rendered sharp at the zoomed size
        final PageView second = currentPageView(reader);
        // The second page's full render is awaited first, so the pinch acts on a settled page; the
        // result of this wait is not asserted.
        AppHost.runUntil(() -> pageBitmap(second).getWidth() == second.getWidth(), 10000);
        ReaderSupport.pinchOut(pager(reader));
        float scale = pager(reader).getScale();
        // The scale must rise clearly above 1.2, so that a zoomed patch differs from the plain
        // render.
        assertTrue("scale " + scale, scale > 1.2f);
        assertTrue(AppHost.runUntil(() -> patchBitmap(second) != null, 10000));
        Bitmap patch = patchBitmap(second);
        // The patch is at most the view width times the scale, rounded, and at least the view
        // width minus 2 pixels of rounding; for example, a 480-pixel view at scale 1.5 allows
        // widths from 478 to 720.
        assertTrue(patch.getWidth() <= Math.round(second.getWidth() * scale));
        assertTrue(patch.getWidth() >= second.getWidth() - 2);
    }

    @Test
    public void landscapeShowsSpreadsWithTheCoverAloneOnTheRight() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        rotate(reader, "+land");
        // "-,1" is an empty left side with the cover on the right; four pages then give the
        // spreads 2,3 and 4,- .
        assertEquals("-,1", shown(reader));
        assertEquals("-,1", onScreen(reader));
        swipe(pager(reader), true);
        assertEquals("2,3", shown(reader));
        swipe(pager(reader), true);
        assertEquals("4,-", shown(reader));
        assertEquals("4,-", onScreen(reader));
        // back in portrait the page on the left of the spread is shown
        rotate(reader, "+port");
        assertEquals("4", shown(reader));
    }

    /**
     * Setting the qualifiers alone does not reach the running activity, so the controller replays
     * the configuration change, and a fixed 300 ms wait lets the layout settle.
     */
    private static void rotate(ReaderActivity reader, String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        AppHost.controller(reader).configurationChange();
        AppHost.runUntil(() -> false, 300);
    }
}
