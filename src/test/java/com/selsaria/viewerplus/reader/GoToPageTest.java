/*
 * Checks each way the reader jumps to a page of the free issue: slider and mosaic tiles, the phone
 * index screen and the tablet index view, and in-page extra buttons for a page link and a page
 * set. Each test opens its own reader through the fixture, triggers the jump and polls until
 * shown() reports the target page. It then asserts that any overlay has closed. The private
 * finders walk the view tree for a tile, a list row, an article's page preview or an extra button.
 * All but extraButton return null while the item is not yet drawn, so that runUntil can keep
 * retrying; extraButton fails at once.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.AppHost.findAll;
import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.reader.ReaderSupport.modePositions;
import static com.selsaria.viewerplus.reader.ReaderSupport.shown;
import static com.selsaria.viewerplus.reader.ReaderSupport.tool;
import static com.selsaria.viewerplus.reader.ReaderSupport.toolItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.multi_index.VPIndexActivityNew;
import com.selsaria.viewerplus.ui.index.IndexView;
import com.selsaria.viewerplus.ui.index.views.IndexArticleView;
import com.selsaria.viewerplus.ui.mosaic.MosaicView;
import com.selsaria.viewerplus.ui.mosaic.views.MosaicDoublePageView;
import com.selsaria.viewerplus.ui.slider.SliderView;
import com.selsaria.viewerplus.ui.slider.views.SliderDoublePageView;
import com.selsaria.viewerplus.viewer.ExtraButton;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Going to a page — slider, mosaic, index screen, index view, page links and page sets. */
public class GoToPageTest extends AppTest {

    @Test
    public void sliderAndMosaicMoveTheReaderToTheTappedPage() throws Exception {
        final ReaderActivity reader = ReaderFixture.openFreeIssue();
        final View screen = reader.getWindow().getDecorView();

        tool(reader, R.string.reader_tool_slider);
        // The slider fills its tiles asynchronously, so the test waits until the tile whose right
        // page is 3 exists before tapping its right half.
        assertTrue(AppHost.runUntil(() -> sliderItem(screen, 3) != null, 5000));
        sliderItem(screen, 3).findViewById(R.id.mosaic_right_page).performClick();
        assertTrue(AppHost.runUntil(() -> "3".equals(shown(reader)), 5000));
        assertTrue("the slider closes", findAll(screen, SliderView.class).isEmpty());

        tool(reader, R.string.reader_tool_mosaic);
        assertTrue(AppHost.runUntil(() -> mosaicItem(screen, 4) != null, 5000));
        // A mosaic tile is found by its left page, so tapping the left half of tile 4 names
        // exactly page 4.
        mosaicItem(screen, 4).findViewById(R.id.mosaic_left_page).performClick();
        assertTrue(AppHost.runUntil(() -> "4".equals(shown(reader)), 5000));
        assertTrue("the mosaic closes", findAll(screen, MosaicView.class).isEmpty());
    }

    @Test
    public void indexScreenAndIndexViewMoveTheReaderToTheArticle() throws Exception {
        final ReaderActivity reader = ReaderFixture.openFreeIssue();

        // Phones: the index screen, opened at the section of the page shown, answers with a 0-based position
        tool(reader, R.string.reader_tool_index);
        Intent request = AppHost.nextStarted(VPIndexActivityNew.class);
        assertNotNull(request);
        // The section id is the issue id times 10 plus the section number: 1001 × 10 + 1 = 10011,
        // the section holding page 1, where the reader stands.
        assertEquals(ReaderFixture.FREE_ISSUE_ID * 10 + 1, request.getLongExtra(VPIndexActivityNew.CURRENT_SECTION_ID, -1));
        // The reader is paused while the index screen is in front, as the system would do, and it
        // is resumed only after the result has been handed over.
        AppHost.controller(reader).pause();
        final Activity index = AppHost.startActivity(request);
        final RecyclerView articles = index.findViewById(R.id.articles_recyclerview);
        assertTrue(AppHost.runUntil(() -> row(articles, "The fish market reopens") != null, 5000));
        ReaderSupport.tapChild(articles, row(articles, "The fish market reopens"));
        assertTrue(AppHost.runUntil(index::isFinishing, 5000));
        Intent result = shadowOf(index).getResultIntent();
        // The position is 0-based, so 2 is the third page; the reader shows "3" once it has
        // received the result and resumed.
        assertEquals(2, result.getIntExtra("pagePosition", -1));
        // The index's result is delivered to the reader by hand, paired with the original request,
        // just as onActivityResult would receive it.
        shadowOf(reader).receiveResult(request, shadowOf(index).getResultCode(), result);
        AppHost.controller(reader).resume();
        assertEquals("3", shown(reader));

        // Tablets: the index over the pages; a page of an article is tapped
        RuntimeEnvironment.setQualifiers("sw600dp");
        tool(reader, R.string.reader_tool_index);
        final View screen = reader.getWindow().getDecorView();
        assertEquals(1, findAll(screen, IndexView.class).size());
        // The test waits until the article's page preview has both its children bound; the second
        // child is the article's second page, which must bring the reader to page 2.
        assertTrue(AppHost.runUntil(() -> articlePages(screen, "The lighthouse returns") != null
                && articlePages(screen, "The lighthouse returns").getChildCount() == 2, 5000));
        RecyclerView pages = articlePages(screen, "The lighthouse returns");
        pages.getChildAt(1).findViewById(R.id.image_index_article_page).performClick();
        assertTrue(AppHost.runUntil(() -> "2".equals(shown(reader)), 5000));
        assertTrue("the index closes", findAll(screen, IndexView.class).isEmpty());
    }

    @Test
    public void pageLinkAndPageSetLinkMoveTheReaderAndBack() throws Exception {
        final ReaderActivity reader = ReaderFixture.openFreeIssue();
        final View screen = reader.getWindow().getDecorView();
        // The link-back tool is absent until a link has been followed, and it must disappear again
        // once it has been used.
        assertNull(toolItem(reader, R.string.reader_tool_link_back));

        // The extra buttons sit on page 1; following the page link moves to page 2, and link-back
        // returns to 1.
        ReaderSupport.tap(extraButton(screen, "pageLink"));
        assertTrue(AppHost.runUntil(() -> "2".equals(shown(reader)), 5000));
        tool(reader, R.string.reader_tool_link_back);
        assertEquals("1", shown(reader));
        assertNull(toolItem(reader, R.string.reader_tool_link_back));

        // The page set: only its pages, until back
        ReaderSupport.tap(extraButton(screen, "pageSetLink"));
        // Following the page-set link restricts the reader to issue positions 5 and 6 and opens it
        // at 5; it waits because the switch is asynchronous.
        assertTrue(AppHost.runUntil(() -> Arrays.asList(5, 6).equals(modePositions(reader)), 5000));
        assertEquals("5", shown(reader));
        // Back leaves the page-set mode instead of closing the reader: the four regular pages
        // return at page 1, and the reader must not be finishing.
        reader.onBackPressed();
        AppHost.runUntil(() -> false, 300);
        assertEquals(Arrays.asList(1, 2, 3, 4), modePositions(reader));
        assertEquals("1", shown(reader));
        assertTrue(!reader.isFinishing());
    }

    /**
     * Returns the slider tile whose right page has the given position, or null; tiles without a
     * right page are skipped, which keeps the null check ahead of getPosition.
     */
    private static SliderDoublePageView sliderItem(View screen, int rightPosition) {
        for (SliderDoublePageView item : findAll(screen, SliderDoublePageView.class)) {
            if (item.getRightPage() != null && item.getRightPage().getPosition() == rightPosition) {
                return item;
            }
        }
        return null;
    }

    /**
     * Mirrors sliderItem, but matches on the left page, since mosaic tiles are tapped on their
     * left half here.
     */
    private static MosaicDoublePageView mosaicItem(View screen, int leftPosition) {
        for (MosaicDoublePageView item : findAll(screen, MosaicDoublePageView.class)) {
            if (item.getLeftPage() != null && item.getLeftPage().getPosition() == leftPosition) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches on any descendant text, but returns the list's direct child so it can be tapped as a
     * whole item.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the page-preview list inside the first article view showing the title, or null while
     * no such article is drawn.
     */
    private static RecyclerView articlePages(View screen, String title) {
        for (IndexArticleView article : findAll(screen, IndexArticleView.class)) {
            if (findText(article, title) != null) {
                return article.findViewById(R.id.recyclerview_index_pages_preview);
            }
        }
        return null;
    }

    /**
     * Matches the page area's extra type and throws instead of returning null, because these
     * buttons are expected on page 1 as soon as the reader is open.
     */
    private static ExtraButton extraButton(View screen, String type) {
        for (ExtraButton button : findAll(screen, ExtraButton.class)) {
            if (type.equals(button.mArea.getExtraType())) {
                return button;
            }
        }
        throw new AssertionError("no " + type + " button on the page");
    }
}
