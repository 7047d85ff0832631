/*
 * Drives the reader's marker and pen tools in the Robolectric-hosted app and checks what the
 * current issue's marker editor stores for page 1 of the free issue. The first test draws one
 * marker and one pen stroke, then reopens the issue. It then deletes the strokes one at a time and
 * then all at once, also checking the page's "marker" raster file and the saved-items highlight
 * tile. The second test checks that stored points are fractions of the page that redraw after a
 * turn to landscape, and that a later session adds to them. After each drawing a tool is chosen
 * before stored() is read, because ending the session is what saves the strokes.
 */
package com.selsaria.viewerplus.readertools;

import static com.selsaria.viewerplus.AppHost.clickText;
import static com.selsaria.viewerplus.readertools.ToolsHost.child;
import static com.selsaria.viewerplus.readertools.ToolsHost.chooseTool;
import static com.selsaria.viewerplus.readertools.ToolsHost.click;
import static com.selsaria.viewerplus.readertools.ToolsHost.latestPopup;
import static com.selsaria.viewerplus.readertools.ToolsHost.page;
import static com.selsaria.viewerplus.readertools.ToolsHost.stroke;
import static com.selsaria.viewerplus.readertools.ToolsHost.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemView;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.HighlightsItemsAdapter;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.reader.ReaderFixture;
import com.selsaria.viewerplus.viewer.MarkerOverlayView;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Marker and pen strokes with VPMarkerToolbar, kept per page, deleted; the highlight tile; the rule of path persistence. */
public class MarkerTest extends AppTest {

    /**
     * The free issue from ReaderFixture; stored() and markerRaster() both read their files and
     * paths under this id.
     */
    private static final long ISSUE = ReaderFixture.FREE_ISSUE_ID;
    /**
     * Page id whose paths stored() reads; the second test also uses it to find page 1's view after
     * the turn to landscape.
     */
    private static final long PAGE_1 = 100101L;

    @Test
    public void markerAndPenStrokesAreKeptAfterReopeningAndDeleted() throws Exception {
        // The issue is downloaded through the newsstand here, not opened with openFreeIssue,
        // because the catalog item is needed later for the highlight tile and for reopening the
        // reader.
        Activity newsstand = AppHost.launchApp();
        ICatalogItem item = ReaderFixture.downloadIssue(newsstand, ReaderFixture.FREE_ISSUE_CODE);
        ReaderActivity reader = ReaderFixture.readIssue(newsstand, item);

        chooseTool(reader, R.string.reader_tool_marker);
        VPMarkerToolbar toolbar = toolbar(reader);
        choose(toolbar, "selectColor", R.string.marker_widget_pink_option);
        choose(toolbar, "selectThickness", R.string.marker_widget_big_weight_option);
        // The toolbar stands at the bottom of the reader, above the footer banner; the page takes the strokes
        int[] at = new int[2];
        toolbar.getLocationInWindow(at);
        // The toolbar's top edge lies below half the decor view's height, so it sits in the lower
        // half of the window.
        assertTrue(toolbar.getHeight() > 0 && at[1] > reader.getWindow().getDecorView().getHeight() / 2);
        // Fractions of the overlay, from (0.1, 0.55) to (0.7, 0.6); the single-delete tap further
        // down aims at the middle of this stroke.
        stroke(overlay(reader), 0.1f, 0.55f, 0.7f, 0.6f);
        // Another tool ends the marker session: its stroke is saved
        chooseTool(reader, R.string.reader_tool_pen);
        // Exactly one path is stored at this point: the marker stroke, saved when the pen tool
        // ended the marker session.
        assertEquals(1, stored().size());
        choose(toolbar, "selectColor", R.string.marker_widget_red_option);
        stroke(overlay(reader), 0.1f, 0.12f, 0.8f, 0.14f);
        // Choosing the pen while it is already active ends the pen session; the next assertion
        // expects the toolbar to be hidden afterwards.
        chooseTool(reader, R.string.reader_tool_pen);
        assertEquals(View.GONE, toolbar.getVisibility());

        List<IPath> paths = stored();
        assertEquals(2, paths.size());
        // The stored order is not relied on: the path whose alpha equals MARKER_ALPHA is taken as
        // the marker, and the other one as the pen.
        IPath marker = paths.get(0).getAlpha() == VPMarkerToolbar.MARKER_ALPHA ? paths.get(0) : paths.get(1);
        IPath pen = marker == paths.get(0) ? paths.get(1) : paths.get(0);
        // Stored colours are compared with the toolbar colour masked to its low 24 bits, that is
        // RGB without alpha; alpha is checked separately through getAlpha.
        assertEquals(VPMarkerToolbar.MarkerColor.PINK.getColor() & 0xFFFFFF, marker.getColor());
        assertEquals(VPMarkerToolbar.Thickness.THICK.getThickness(), marker.getThickness(), 0);
        assertEquals(VPMarkerToolbar.MarkerColor.RED.getColor() & 0xFFFFFF, pen.getColor());
        assertEquals(VPMarkerToolbar.PEN_ALPHA, pen.getAlpha());
        // The big weight was picked during the marker session and does not carry into the pen
        // session: the pen stroke keeps NORMAL_PEN.
        assertEquals(VPMarkerToolbar.Thickness.NORMAL_PEN.getThickness(), pen.getThickness(), 0);

        // The saved-items highlight tile lays the page's "marker" raster over the page
        assertTrue(markerRaster().exists());
        // The tile's private "overlay" ImageView is read by reflection; it must be shown and hold
        // a drawable for the raster to count as laid over the page.
        ImageView tileOverlay = ReflectionHelpers.getField(highlightTile(item), "overlay");
        assertEquals(View.VISIBLE, tileOverlay.getVisibility());
        assertNotNull(tileOverlay.getDrawable());

        // Kept after reopening
        ReaderFixture.back(reader, newsstand);
        reader = ReaderFixture.readIssue(newsstand, item);
        // After going back and reading again, the overlay reloads both stored paths.
        assertEquals(2, overlay(reader).getPaths().size());

        // Deleted one by one: the delete tool and a tap on the stroke
        chooseTool(reader, R.string.reader_tool_marker);
        toolbar = toolbar(reader);
        click(toolbar.findViewWithTag("deleteSingle"));
        assertTrue(toolbar.isDeleteActive());
        // This is the midpoint of the marker stroke: x = 0.1 + (0.7 − 0.1) / 2 = 0.4 and y = 0.55
        // + (0.6 − 0.55) / 2 = 0.575, while the pen stroke lies near y 0.13.
        tapAt(overlay(reader), 0.4f, 0.575f);
        // Comparing colour lists leaves only the pen's colour, so the tap removed the marker
        // stroke and nothing else.
        assertEquals(Collections.singletonList(pen.getColor()), colours(stored()));
        assertEquals(1, overlay(reader).getPaths().size());

        // And all: the delete-all tool's confirmation
        click(toolbar.getChildAt(toolbar.getChildCount() - 1));
        clickText(latestPopup().getContentView(), reader.getString(R.string.marker_widget_delete_all_option));
        assertTrue(stored().isEmpty());
        assertTrue(overlay(reader).getPaths().isEmpty());
        // Deleting every stroke also removes the page's marker raster and drops the issue from the
        // catalog's highlighted items.
        assertFalse(markerRaster().exists());
        assertTrue(VPApplication.getInstance().getCatalogManager().getCatalog().getHighlightedItems(ISSUE).isEmpty());
    }

    /**
     * Paths are stored relative to the page: drawn again at the same place of the page at another size. A straight
     * (Manhattan) stroke keeps its two ends; saving again stores no stroke twice.
     */
    @Test
    public void pathsAreStoredRelativeToThePage() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        chooseTool(reader, R.string.reader_tool_marker);
        VPMarkerToolbar toolbar = toolbar(reader);
        // Selects the straight-lines entry of the tool tagged "manhattanMode".
        choose(toolbar, "manhattanMode", R.string.marker_widget_straights_line_option);
        assertTrue(toolbar.isManhattanMode());
        // The stroke rises slightly, from y 0.3 to 0.33; in Manhattan mode only its two ends are
        // stored, and the end takes the start's y (checked below), so the 0.03 rise is dropped.
        stroke(overlay(reader), 0.2f, 0.3f, 0.6f, 0.33f);
        chooseTool(reader, R.string.reader_tool_marker);

        // Points are stored as fractions, so they match the stroke's overlay fractions within 0.01
        // rather than any pixel size.
        List<PointF> points = stored().get(0).getPoints();
        assertEquals(2, points.size());
        assertEquals(0.2f, points.get(0).x, 0.01f);
        assertEquals(0.3f, points.get(0).y, 0.01f);
        assertEquals(0.6f, points.get(1).x, 0.01f);
        assertEquals(points.get(0).y, points.get(1).y, 0f);
        // The point x 0.4 on the line y 0.3 lies between the two ends, so the overlay must draw
        // ink there.
        assertTrue(inked(overlay(reader), 0.4f, 0.3f));

        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier only takes effect once the controller delivers the configuration
        // change; runUntil is then given a condition that never holds, so it only lets the
        // relayout run.
        AppHost.controller(reader).configurationChange(new Configuration(reader.getResources().getConfiguration()));
        AppHost.runUntil(() -> false, 300);
        MarkerOverlayView turned = null;
        // Page views are searched by id, because in landscape page 1 need not be the first view of
        // the spread; if several match, the last one is kept.
        for (PageView view : ToolsHost.pageViews(reader)) {
            if (view.getPage().getId() == PAGE_1) {
                turned = child(view, MarkerOverlayView.class);
            }
        }
        assertNotNull(turned);
        assertTrue(inked(turned, 0.4f, 0.3f));
        // Ink appears at the same fractions on the resized page, and none at y 0.5 where nothing
        // was drawn.
        assertFalse(inked(turned, 0.4f, 0.5f));

        // A second session adds its stroke to the stored one
        chooseTool(reader, R.string.reader_tool_marker);
        stroke(turned, 0.2f, 0.6f, 0.6f, 0.6f);
        chooseTool(reader, R.string.reader_tool_marker);
        // Two paths rather than three: the second session added its stroke without storing the
        // first one again.
        assertEquals(2, stored().size());
    }

    private static List<IPath> stored() {
        // Reads the current issue's marker editor for ISSUE and PAGE_1, so it reflects only
        // strokes that have already been saved.
        return VPApplication.getInstance().getIssueManager().getIssue().getMarkerEditor().getPathsForPageId(ISSUE, PAGE_1);
    }

    private static List<Integer> colours(List<IPath> paths) {
        List<Integer> colours = new java.util.ArrayList<>();
        for (IPath path : paths) {
            colours.add(path.getColor());
        }
        return colours;
    }

    private static File markerRaster() {
        // The file manager's raster file for ISSUE with "marker" and 1; the first test expects it
        // to exist after drawing and to be gone after delete-all.
        return VPApplication.getInstance().getFileManager().getIssuePageRaster(ISSUE, "marker", 1);
    }

    private static VPMarkerToolbar toolbar(ReaderActivity reader) {
        // Takes the first VPMarkerToolbar in the decor view and requires it to be shown, so
        // callers always get the toolbar the user sees.
        VPMarkerToolbar toolbar = AppHost.find(reader.getWindow().getDecorView(), VPMarkerToolbar.class);
        assertNotNull("no marker toolbar", toolbar);
        assertTrue(toolbar.isShown());
        return toolbar;
    }

    private static MarkerOverlayView overlay(ReaderActivity reader) {
        // The overlay of the first page view on screen.
        return child(page(reader), MarkerOverlayView.class);
    }

    /** A toolbar tool's popup, and one of its entries. */
    private static void choose(VPMarkerToolbar toolbar, String tool, int entry) throws Exception {
        click(toolbar.findViewWithTag(tool));
        clickText(latestPopup().getContentView(), toolbar.getContext().getString(entry));
    }

    /** Whether the overlay draws ink at that point of the page. */
    private static boolean inked(MarkerOverlayView overlay, float fx, float fy) {
        // Renders the overlay into a fresh ARGB bitmap and tests the alpha of one pixel; any
        // non-zero alpha counts as ink. For example, a width of 1000 and fx 0.4 sample column 400.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(Math.round(overlay.getWidth() * fx), Math.round(overlay.getHeight() * fy))) > 0;
    }

    /** The highlights list's tile of the issue, as the saved-items screen builds it. */
    private static SavedItemView highlightTile(ICatalogItem item) {
        // Builds the adapter directly over a one-item list; getView with a null convertView makes
        // it build a fresh row, and the tile is then searched inside that row.
        HighlightsItemsAdapter adapter = new HighlightsItemsAdapter(RuntimeEnvironment.getApplication(), 0, Collections.singletonList(item));
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        SavedItemView tile = AppHost.find(row, SavedItemView.class);
        assertNotNull("no highlight tile", tile);
        return tile;
    }
}
