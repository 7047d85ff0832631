/*
 * Drives the reader's note tools from start to finish. A tool is picked, ToolsHost.open starts
 * NoteFlowActivity, the test fills its field and presses its buttons, and ToolsHost.close hands
 * the finished screen's result back to the reader, which resumes. Notes are then read back from
 * the current issue for page 1 of the free issue. The tests cover writing, editing and deleting
 * one note of each kind, placing, dragging and opening a punctual pin, and checking that the pin's
 * stored x/y are page fractions that survive a failed drag and a turn to landscape. Every helper
 * that opens the note screen also closes it, so two note screens are never open at once.
 */
package com.selsaria.viewerplus.readertools;

import static com.selsaria.viewerplus.readertools.ToolsHost.child;
import static com.selsaria.viewerplus.readertools.ToolsHost.chooseTool;
import static com.selsaria.viewerplus.readertools.ToolsHost.click;
import static com.selsaria.viewerplus.readertools.ToolsHost.close;
import static com.selsaria.viewerplus.readertools.ToolsHost.open;
import static com.selsaria.viewerplus.readertools.ToolsHost.page;
import static com.selsaria.viewerplus.readertools.ToolsHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.reader.ReaderFixture;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.PunctualNoteView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;
import java.util.List;

/** Text and hyperlink notes through NoteFlowActivity, punctual note pins; the rule of pin positions. */
public class NotesTest extends AppTest {

    /**
     * The free issue from ReaderFixture; notes are looked up under this id together with PAGE_1.
     */
    private static final long ISSUE = ReaderFixture.FREE_ISSUE_ID;
    /**
     * Id of the page whose notes onlyNote and the delete check read, and whose view is searched
     * for after the turn to landscape.
     */
    private static final long PAGE_1 = 100101L;

    @Test
    public void textAndHyperlinkNotesAreWrittenEditedAndDeleted() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        // A label followed by an address; the address part is later expected as the first URL span
        // of the text view.
        String link = "Tide tables https://www.example.org/tides";

        // The page has no notes yet, so each of these two calls meets the editor-first path of
        // write().
        write(reader, R.string.reader_tool_notes, "Check the lantern");
        write(reader, R.string.reader_tool_hyperlink, link);
        // onlyNote requires exactly one note of each type, so writing the hyperlink note neither
        // replaced nor duplicated the text note.
        assertEquals("Check the lantern", onlyNote(NoteContentType.TEXT).getData());
        assertEquals(link, onlyNote(NoteContentType.HYPERLINK).getData());

        // Each tool lists its own kind only; a hyperlink note is read with its address as a link
        Activity notes = openNote(reader, R.string.reader_tool_notes, "Check the lantern");
        // Editing replaces the text of the same note; onlyNote below still finds a single TEXT
        // note carrying the new text.
        edit(reader, notes, "Check the lantern glass");
        notes = openNote(reader, R.string.reader_tool_hyperlink, link);
        TextView read = notes.findViewById(R.id.note_flow_text_view);
        assertTrue(read.isShown());
        assertEquals(link, read.getText().toString());
        // getUrls returns the URL spans of the text, so the address inside the note has been
        // turned into a link.
        assertEquals("https://www.example.org/tides", read.getUrls()[0].getURL());
        edit(reader, notes, link + "/march");
        assertEquals("Check the lantern glass", onlyNote(NoteContentType.TEXT).getData());
        assertEquals(link + "/march", onlyNote(NoteContentType.HYPERLINK).getData());

        delete(reader, openNote(reader, R.string.reader_tool_notes, "Check the lantern glass"));
        delete(reader, openNote(reader, R.string.reader_tool_hyperlink, link + "/march"));
        // Both deletions returned ACTION_DELETE to the reader, and the page is left with no notes
        // at all.
        assertTrue(issue().getNotesForPageId(ISSUE, PAGE_1).isEmpty());
    }

    @Test
    public void punctualNotePinIsPlacedDraggedAndOpened() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        // pin() returns the id carried in the editor's result, which the pin view must then carry
        // as well.
        int noteId = pin(reader, "Moorings here");
        PageView page = page(reader);
        PunctualNoteView pin = child(page, PunctualNoteView.class);
        assertNotNull("no pin on the page", pin);
        assertEquals(noteId, pin.getNoteData().getId());
        // A new pin waits in the middle of the page (its top-left corner) to be dragged
        assertEquals(Math.round(page.getWidth() * 0.5f), pin.getLeft());
        assertEquals(Math.round(page.getHeight() * 0.5f), pin.getTop());

        // The long click is what starts a drag, so the events sent by drag() below belong to this
        // pin.
        assertTrue(pin.performLongClick());
        drag(pin, 100, 60, false);
        // A drop centres the pin on the drop point, using integer halves of its size; for example,
        // a width of 40 dropped at x 100 gives a left of 100 − 20 = 80.
        assertEquals(100 - pin.getWidth() / 2, pin.getLeft());
        assertEquals(60 - pin.getHeight() / 2, pin.getTop());
        assertEquals(View.VISIBLE, pin.getVisibility());

        // A tap at the pin's centre makes the reader start the note screen, which open() then
        // brings up.
        tap(pin);
        Activity opened = open(reader);
        assertTrue(opened instanceof NoteFlowActivity);
        assertEquals(noteId, opened.getIntent().getIntExtra(NoteFlowActivity.NOTE_ID, 0));
        // The note screen opens on this note's stored text.
        assertEquals("Moorings here", ((EditText) opened.findViewById(R.id.note_flow_edit_text)).getText().toString());
        // Deleted from there, the pin leaves the page
        delete(reader, opened);
        // After the delete result reaches the reader, no pin view remains on the page.
        assertNull(child(page(reader), PunctualNoteView.class));
    }

    /** A pin is kept at the same place of the page (relative x/y): after a drop, a drag off the page, and on a page of another size. */
    @Test
    public void pinPositionIsRelativeToThePage() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        int noteId = pin(reader, "Nets drying");
        PageView page = page(reader);
        PunctualNoteView pin = child(page, PunctualNoteView.class);
        drag(pin, 80, 120, false);
        // The expected fraction is the pin's new left over the page width; for example, a pin 40
        // wide on a page 480 wide gives (80 − 20) / 480 = 0.125.
        float x = (80 - pin.getWidth() / 2) / (float) page.getWidth();
        float y = (120 - pin.getHeight() / 2) / (float) page.getHeight();
        INote stored = issue().getNoteForId(noteId);
        // The stored note holds these fractions within 1e-4, not pixel positions.
        assertEquals(x, stored.getX(), 1e-4);
        assertEquals(y, stored.getY(), 1e-4);

        // Dragged off the page: the pin stays where it was
        drag(pin, 0, 0, true);
        assertEquals(x, issue().getNoteForId(noteId).getX(), 1e-4);
        // Both the stored x and the pin's on-screen left keep the values from the earlier drop.
        assertEquals(80 - pin.getWidth() / 2, pin.getLeft());

        // Turned to landscape the page is laid out at another size; the pin keeps its place on it
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(reader.getResources().getConfiguration());
        AppHost.controller(reader).configurationChange(landscape);
        AppHost.runUntil(() -> false, 300);
        PageView turned = null;
        for (PageView view : ToolsHost.pageViews(reader)) {
            if (view.getPage().getId() == PAGE_1) {
                turned = view;
            }
        }
        assertNotNull("page 1 not shown in landscape", turned);
        // The widths must differ, otherwise the checks below could not tell relative placement
        // apart from pixel placement.
        assertFalse(turned.getWidth() == page.getWidth());
        PunctualNoteView moved = child(turned, PunctualNoteView.class);
        // The left is recomputed as round(x × new width); for example, 0.125 on a page 800 wide
        // gives 100.
        assertEquals(Math.round(x * turned.getWidth()), moved.getLeft());
        assertEquals(Math.round(y * turned.getHeight()), moved.getTop());
    }

    private static IIssue issue() {
        // The issue currently open in the issue manager; all note lookups go through it.
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    private static INote onlyNote(NoteContentType type) {
        List<INote> found = new ArrayList<>();
        for (INote note : issue().getNotesForPageId(ISSUE, PAGE_1)) {
            if (note.getNoteContentType() == type) {
                found.add(note);
            }
        }
        // On failure the message names the type and lists every note found of it.
        assertEquals(type + " notes " + found, 1, found.size());
        return found.get(0);
    }

    /** With no note of its kind on the page, the tool opens the editor straight away. */
    private static void write(ReaderActivity reader, int tool, String text) throws Exception {
        chooseTool(reader, tool);
        Activity notes = open(reader);
        ((EditText) notes.findViewById(R.id.note_flow_edit_text)).setText(text);
        click(notes.findViewById(R.id.note_save_button));
        assertTrue(notes.isFinishing());
        // A plain save returns ACTION_NONE, unlike the ACTION_DRAG_PUNCTUAL_NOTE of pin().
        assertEquals(NoteFlowActivity.ACTION_NONE, shadowOf(notes).getResultIntent().getStringExtra(NoteFlowActivity.ACTION));
        // Until close() hands the result over, the reader has not seen the save.
        close(reader, notes);
    }

    /** Punctual: "Pin to page"; the reader then shows the pin. Returns the note's id. */
    private static int pin(ReaderActivity reader, String text) throws Exception {
        chooseTool(reader, R.string.reader_tool_notes);
        Activity notes = open(reader);
        ((EditText) notes.findViewById(R.id.note_flow_edit_text)).setText(text);
        // This button saves the note as a pin; the result tells the reader to let the user drag it
        // into place.
        click(notes.findViewById(R.id.note_savepunctual_button));
        Intent result = shadowOf(notes).getResultIntent();
        assertEquals(NoteFlowActivity.ACTION_DRAG_PUNCTUAL_NOTE, result.getStringExtra(NoteFlowActivity.ACTION));
        close(reader, notes);
        // −1 is returned only if the result carries no NOTE_ID extra.
        return result.getIntExtra(NoteFlowActivity.NOTE_ID, -1);
    }

    /** The tool lists the page's one note of its kind; the row is opened. */
    private static Activity openNote(ReaderActivity reader, int tool, String shown) throws Exception {
        chooseTool(reader, tool);
        Activity notes = open(reader);
        ListView list = notes.findViewById(R.id.note_flow_list);
        // Waits up to 3000 ms for the list to show at least one row; exactly one row is expected,
        // with a text that ends with the note's text.
        assertTrue(AppHost.runUntil(() -> list.isShown() && list.getChildCount() > 0, 3000));
        assertEquals(1, list.getCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().endsWith(shown));
        // Clicking the row with its own position and id opens that note in the same screen, which
        // is returned still open.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppHost.runUntil(() -> false, 100);
        return notes;
    }

    private static void edit(ReaderActivity reader, Activity notes, String text) throws Exception {
        // The edit button must enable the text field before new text can be set.
        click(notes.findViewById(R.id.note_edit_button));
        EditText editText = notes.findViewById(R.id.note_flow_edit_text);
        assertTrue(editText.isEnabled());
        editText.setText(text);
        click(notes.findViewById(R.id.note_save_button));
        assertTrue(notes.isFinishing());
        close(reader, notes);
    }

    /** Delete asks for a second tap. */
    private static void delete(ReaderActivity reader, Activity notes) throws Exception {
        click(notes.findViewById(R.id.note_delete_button));
        // The first tap only arms the deletion; the screen stays open until the second tap.
        assertFalse(notes.isFinishing());
        click(notes.findViewById(R.id.note_delete_button));
        assertTrue(notes.isFinishing());
        assertEquals(NoteFlowActivity.ACTION_DELETE, shadowOf(notes).getResultIntent().getStringExtra(NoteFlowActivity.ACTION));
        close(reader, notes);
    }

    /**
     * The system's part of a drag the pin started: the drag goes over the page and is dropped at (x, y) of the page,
     * or leaves the page and ends elsewhere.
     */
    private static void drag(PunctualNoteView pin, float x, float y, boolean leaving) throws Exception {
        View page = (View) pin.getParent();
        // Events go to the page, the pin's parent, and not to the pin; each one carries the pin as
        // local state. They are sent in the order STARTED, ENTERED, then DROP or EXITED, then
        // ENDED.
        page.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 0, 0, pin));
        page.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED, 0, 0, pin));
        if (leaving) {
            page.dispatchDragEvent(event(DragEvent.ACTION_DRAG_EXITED, 0, 0, pin));
        } else {
            page.dispatchDragEvent(event(DragEvent.ACTION_DROP, x, y, pin));
        }
        page.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, 0, 0, pin));
        // Lets work posted by the drop handling run before the caller checks the layout.
        AppHost.runUntil(() -> false, 100);
    }

    private static DragEvent event(int action, float x, float y, View pin) {
        // Robolectric's DragEventBuilder sets the action, the position and the pin as local state.
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(pin).build();
    }
}
