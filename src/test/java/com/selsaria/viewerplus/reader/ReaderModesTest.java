/*
 * Checks that saved items and the preview open the reader in a mode limited to certain pages. The
 * first test makes one note, one binder entry and one marker stroke, then goes back to the
 * newsstand. For each saved-items list it opens a tile and compares the reader's page list from
 * modePositions. The second test asks for the paid issue's descriptor and waits for its file
 * before starting the preview, which must hold only pages 1 and 2. writeNote wraps the round trip
 * through the note screen and its result; openTile wraps opening a tile and returning.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.AppHost.clickText;
import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.reader.ReaderSupport.modePositions;
import static com.selsaria.viewerplus.reader.ReaderSupport.pager;
import static com.selsaria.viewerplus.reader.ReaderSupport.shown;
import static com.selsaria.viewerplus.reader.ReaderSupport.swipe;
import static com.selsaria.viewerplus.reader.ReaderSupport.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.viewer.MarkerOverlayView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The reader modes — binder, notes and highlights from the saved items, and the preview. */
public class ReaderModesTest extends AppTest {

    @Test
    public void savedBinderNotesAndHighlightsOpenTheReaderOnTheirPagesOnly() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        ICatalogItem item = ReaderFixture.downloadIssue(newsstand, ReaderFixture.FREE_ISSUE_CODE);
        ReaderActivity reader = ReaderFixture.readIssue(newsstand, item);
        // A note on page 2, pages 2 and 3 (the facing page) into the binder, a marker stroke on page 4
        swipe(pager(reader), true);
        // The note is written on page 2, where the first swipe leaves the reader.
        writeNote(reader, "Earlier crossings");
        tool(reader, R.string.reader_tool_binder);
        swipe(pager(reader), true);
        swipe(pager(reader), true);
        assertEquals("4", shown(reader));
        tool(reader, R.string.reader_tool_marker);
        // A swipe across the page's marker overlay draws one stroke on page 4; the second tap on
        // the marker tool leaves marker mode before the reader is left.
        swipe(AppHost.findAll(ReaderSupport.currentPageView(reader), MarkerOverlayView.class).get(0), true);
        tool(reader, R.string.reader_tool_marker);
        ReaderFixture.back(reader, newsstand);

        newsstand.actionBinder();
        // Pages 2 and 3 were bound together, but the tile for page 3 opens a reader holding page 3
        // alone.
        assertEquals(Collections.singletonList(3), openTile(newsstand, "Page 3"));
        newsstand.actionNotes();
        // The notes tile opens only the noted page 2, and the highlights tile below opens only
        // page 4, where the stroke was drawn.
        assertEquals(Collections.singletonList(2), openTile(newsstand, "Page 2"));
        newsstand.actionHighlights();
        assertEquals(Collections.singletonList(4), openTile(newsstand, "Page 4"));
    }

    @Test
    public void previewShowsOnlyThePreviewPages() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        // An issue view showing the paid issue asks for its descriptor (the preview's page list comes from it)
        ICatalogItem paid = AppHost.catalogItem("HW2402");
        // The descriptor is fetched as an issue view would fetch it; its file length turning
        // non-zero shows it has been written, and a further 300 ms lets pending work settle.
        VPApplication.getInstance().getCatalogManager().requestDescriptor(paid);
        final File descriptor = VPApplication.getInstance().getFileManager().getIssueDescriptorDatabase(paid.getId());
        assertTrue(AppHost.runUntil(() -> descriptor.length() > 0, 10000));
        AppHost.runUntil(() -> false, 300);
        // its preview button: the preview pages are downloaded, then the reader opens on them
        newsstand.previewIssue(null, AppHost.appId(), paid);
        final ReaderActivity reader = ReaderFixture.startReader(30000);
        assertTrue(reader.getIntent().getBooleanExtra(ReaderActivity.EXTRA_PREVIEW, false));
        assertEquals(VPAppSection.VIEWER_PREVIEW, reader.getSectionName());
        // Only the preview pages are in the reader's list, and the flag and section mark it as a
        // preview.
        assertEquals(Arrays.asList(1, 2), modePositions(reader));
        swipe(pager(reader), true);
        swipe(pager(reader), true);
        // Two forward swipes from page 1 still end on page 2, because the second swipe meets the
        // end of the preview pages.
        assertEquals("2", shown(reader));
    }

    /** Writes a text note on the page shown through the notes tool. */
    private static void writeNote(ReaderActivity reader, String text) throws Exception {
        // Whether the note screen shows its add button first or opens straight onto the edit
        // field, both cases end with the text typed and saved.
        tool(reader, R.string.reader_tool_notes);
        Intent request = AppHost.nextStarted(NoteFlowActivity.class);
        assertNotNull(request);
        Activity notes = AppHost.startActivity(request);
        View add = notes.findViewById(R.id.note_flow_add_note_button);
        if (add != null && add.isShown()) {
            add.performClick();
        }
        ((EditText) notes.findViewById(R.id.note_flow_edit_text)).setText(text);
        notes.findViewById(R.id.note_save_button).performClick();
        assertTrue(AppHost.runUntil(notes::isFinishing, 5000));
        // The note screen's result is handed to the reader by hand, with the original request,
        // once that screen is finishing.
        shadowOf(reader).receiveResult(request, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
    }

    /** Taps the saved-items tile showing label and returns the pages of the reader it opens (then closed). */
    private static List<Integer> openTile(final Activity newsstand, final String label) throws Exception {
        // The list is polled for up to five seconds; each call goes back to the newsstand
        // afterwards, so calls can be chained across lists.
        assertTrue(label + " not in the saved items",
                AppHost.runUntil(() -> findText(newsstand.getWindow().getDecorView(), label) != null, 5000));
        clickText(newsstand.getWindow().getDecorView(), label);
        ReaderActivity reader = ReaderFixture.startReader(10000);
        List<Integer> pages = modePositions(reader);
        ReaderFixture.back(reader, newsstand);
        return pages;
    }
}
