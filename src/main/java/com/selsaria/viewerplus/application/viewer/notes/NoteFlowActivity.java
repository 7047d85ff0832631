/*
 * Runs a note popup over one page or article, letting the user list, read, write, edit and delete
 * notes of a single content type (text or hyperlink). onCreate binds the views and button
 * handlers, reads the issue, page, article, note id and content type from the launching intent,
 * then loads the matching notes and picks the first state: LIST when notes exist, WRITE when none,
 * or READ when a note id was passed. changeStatus is the one place that swaps the list and detail
 * dialogs (with slide animations) and sets which buttons show for each state, and the shared
 * fields status, notes, currentNote and currentNoteIndex tie the handlers together. Saving or
 * deleting goes through the current issue, broadcasts page note status and returns an ACTION
 * result to the caller before finishing.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPFragmentActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.NoteHyperlinkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteTextPageStatusReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.graphic.UnderlinedEditText;
import com.selsaria.viewerplus.graphic.UnderlinedTextView;
import com.selsaria.viewerplus.graphic.VPDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements note flow functionality for:
 * - read notes;
 * - write notes;
 * - delete notes;
 *
 */
public class NoteFlowActivity extends VPFragmentActivity {

	/**
	 * Intent extra keys read in onCreate; the caller sets issue, page or article ids, an optional
	 * note id and the NoteContentType that filters which notes are shown.
	 */
	public static final String ISSUE_ID = "issue_id";
	public static final String PAGE_ID = "page_id";
	public static final String ARTICLE_ID = "article_id";
	public static final String NOTE_CONTENT_TYPE = "note_content_type";

	/**
	 * Result extra keys: ACTION carries ACTION_NONE after a normal save, ACTION_DRAG_PUNCTUAL_NOTE
	 * with NOTE_ID after a punctual save, and ACTION_DELETE with NOTE_ID, OBJECT_ID and NOTE_TYPE
	 * after a delete.
	 */
	public static final String ACTION = "action";
	public static final String ACTION_NONE = "none";
	public static final String ACTION_DRAG_PUNCTUAL_NOTE = "drag_note";
	public static final String ACTION_DELETE = "delete_note";
	public static final String OBJECT_ID = "object_id";
	public static final String NOTE_TYPE = "note_type";
	public static final String NOTE_ID = "extraNoteId";
	public static final String NOTE_DISPLAY_MODE = "display_mode";
	/**
	 * Request code for callers that start this screen for a result.
	 */
	public static final int NOTE_FLOW_REQUEST_CODE = 100;

	// The duration of the animation for the NoteFlow
	private final static int ANIMATION_DURATION = 600;

	/**
	 * Dialog used in READ, WRITE and EDIT states; it holds the edit text, hyperlink view and
	 * action buttons.
	 */
	VPDialogView notesDetailsDialog;

	/**
	 * Dialog holding the list of notes, shown only in LIST state.
	 */
	VPDialogView notesListDialog;

	Long issueId;

	Long pageId;

	Long articleId;

	ListView notesListView;

	/**
	 * Every note of the page as returned by the issue, before filtering by content type.
	 */
	List<INote> pageNotes;

	/**
	 * Fetched in initPageNotes and only logged there.
	 */
	List<INote> punctualNotes;

	List<INote> articleNotes;

	INote currentNote;

	ImageTextButton addNoteButton;

	ImageTextButton editButton;

	ImageTextButton saveButton;

	ImageTextButton savePunctualButton;

	ImageTextButton deleteButton;

	ImageTextButton backButton;

	UnderlinedTextView hyperlinkTextView;

	UnderlinedEditText editText;

	ImageButton prevNote;

	ImageButton nextNote;

	/**
	 * The notes actually displayed: those from pageNotes or articleNotes whose content type equals
	 * contentType; index positions in this list are what currentNoteIndex and the list rows refer
	 * to.
	 */
	List<INote> notes;

	/**
	 * Collected by the save and delete handlers from the page's notes, split by content type, to
	 * decide which status broadcast to send.
	 */
	List<INote> noteText;

	List<INote> noteHyperLink;

	String contentTypeText;

	String contentTypeHyperLink;

	/* 0-based */
	int currentNoteIndex;

	TypefacedTextView noteCounterTextView;

	View noteCounter;

	View contentView;

	NoteContentType contentType;

	/**
	 * Current screen state; NONE until the first changeStatus call, which is why LIST only hides
	 * the detail dialog when coming from another state.
	 */
	Status status = Status.NONE;

	/**
	 * Note to open directly in READ state; 0 (the default when the extra is absent) means open the
	 * list or write view instead.
	 */
	private int noteId;

	/**
	 * Contains the available states for the note flow activity.
	 *
	 */
	private static enum Status {
		LIST, READ, WRITE, EDIT, NONE
	}

	/**
	 * Built once in onCreate so the delete handler can show it on the first tap and cancel it on
	 * the confirming tap.
	 */
	private Toast removeToast;

	/**
	 * Switches the UI to newStatus based on the old status, then stores the new one; callers must
	 * set currentNote before READ or EDIT, and contentType must be non-null since every non-LIST
	 * branch compares it.
	 */
	private void changeStatus(Status newStatus) {
		switch (newStatus) {
		case LIST:
			XRLog.d("LIST");

			// A new adapter is built from the current notes list each time LIST is entered, so
			// edits made elsewhere in this list appear in the rows.
			NoteItemViewAdapter adapter = new NoteItemViewAdapter(
					NoteFlowActivity.this, new TypefacedTextView(this).getId(),
					this.notes);

			notesListView.setAdapter(adapter);

			// hide read/edit/write dialog if it's title is visible (from read)
			if (!status.equals(Status.NONE)) {
				hideViewToTop(notesDetailsDialog);
			}
			showViewFromBottom(notesListDialog);
			break;
		case READ:
			XRLog.d("READ");

			// The adapter is dropped whenever the list is hidden; LIST rebuilds it.
			notesListView.setAdapter(null);

			// hide list view
			hideViewToTop(notesListDialog);

			// show read/edit/write dialog
			showViewFromBottom(notesDetailsDialog);

			// show hyperlink or textview?
			if (contentType.equals(NoteContentType.HYPERLINK)) {
				// For hyperlinks the read view shows the HTML-rendered text instead of the raw
				// edit text; for TEXT notes the disabled edit text itself is the read view.
				editText.setVisibility(View.GONE);
				hyperlinkTextView.setVisibility(View.VISIBLE);
			}

			// configure the GUI buttons visibility and identity
			editText.setEnabled(false);
			saveButton.setVisibility(View.GONE);
			savePunctualButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			noteCounter.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			break;
		case WRITE:
			XRLog.d("WRITE");

			// When coming from READ the detail dialog is already visible, so only the content and
			// buttons change below; from LIST or NONE the dialogs slide.
			notesListView.setAdapter(null);

			// hide list view
			if (!status.equals(Status.READ)) {
				hideViewToTop(notesListDialog);

				// show read/edit/write dialog
				showViewFromBottom(notesDetailsDialog);
			}

			if (contentType.equals(NoteContentType.HYPERLINK)) {
				editText.setVisibility(View.VISIBLE);
				hyperlinkTextView.setVisibility(View.GONE);
			}

			// Focus, enable and move the cursor to the end so typing continues after any existing
			// text, then raise the keyboard.
			editText.requestFocus();
			editText.setEnabled(true);
			editText.setSelection(editText.getText().length());

			VPUtilities.showSoftInput(editText);

			// configure the GUI buttons visibility and identity
			if (pageId != 0) {
				if (VPApplication.getInstance().getVPConfiguration()
						.getBooleanForKey("notes.enableNotPunctualNotes", false)) {
					saveButton.setVisibility(View.VISIBLE);
					// this is not authomatically applied to savePunctualButton
					savePunctualButton.setText(R.string.save_punctual_button);
				} else {
					saveButton.setVisibility(View.GONE);
				}

				savePunctualButton.setVisibility(View.VISIBLE);
			} else {
				saveButton.setVisibility(View.VISIBLE);
				savePunctualButton.setVisibility(View.GONE);
			}
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			noteCounter.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			break;
		case EDIT:
			XRLog.d("EDIT");
			notesListView.setAdapter(null);

			// hide list view
			if (!status.equals(Status.READ)) {
				hideViewToTop(notesListDialog);
				// show dialogue
				showViewFromBottom(notesDetailsDialog);
			}

			// show hyperlink or textview?
			if (contentType.equals(NoteContentType.HYPERLINK)) {
				editText.setVisibility(View.VISIBLE);
				hyperlinkTextView.setVisibility(View.GONE);
			}

			editText.requestFocus();
			editText.setEnabled(true);
			// Move edit cursor to end of note-edit-text
			editText.setSelection(editText.getText().length());

			VPUtilities.showSoftInput(editText);

			// configure the GUI buttons visibility and identity
			if (VPApplication.getInstance().getVPConfiguration()
					.getBooleanForKey("notes.enableNotPunctualNotes", false)) {
				// The punctual save is offered only for a floating note on a page when the
				// configuration flag is on; if the flag is on but the note is already punctual or
				// belongs to an article, the button keeps whatever visibility it had before.
				if (pageId != 0 && (currentNote.getDisplayMode() == NoteDisplayMode.FLOAT)) {
					savePunctualButton.setVisibility(View.VISIBLE);
					// this is not authomatically applied to savePunctualButton
					savePunctualButton.setText(R.string.save_punctual_button);
				}
			} else {
				savePunctualButton.setVisibility(View.GONE);
			}

			saveButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			noteCounter.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// Stored last so the branches above can still read the previous state.
		this.status = newStatus;
	}

	@Override
	public void onBackPressed() {
		// The activity is only closed when hideSoftInput returns false, so a back press that hides
		// the keyboard keeps the popup open.
		if (!VPUtilities.hideSoftInput(this.contentView)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes_flow);

		// The two content-type strings and the two per-type lists are prepared before any handler
		// can use them.
		this.contentTypeText = NoteContentType.TEXT.toString();
		this.contentTypeHyperLink = NoteContentType.HYPERLINK.toString();
		this.noteText = new ArrayList<INote>();
		this.noteHyperLink = new ArrayList<INote>();

		// for note removal msg
		this.removeToast = VPToastUtils.getToastWithDuration(this
				.getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);

		// notes counter (x / y)
		this.noteCounter = findViewById(R.id.note_flow_counter);
		this.noteCounter.setVisibility(View.GONE);

		// back button (configured on read/write state mostly)
		this.backButton = (ImageTextButton) findViewById(R.id.back_container);
		// Back behaviour depends on the state: READ returns to the list and clears the text, EDIT
		// restores the note's saved text and returns to READ, WRITE returns to the list or closes
		// when there is nothing to list.
		this.backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				XRLog.d("Status: " + NoteFlowActivity.this.status);
				VPUtilities.hideSoftInput(v);

				switch (NoteFlowActivity.this.status) {
				case LIST:
					// in list state the back button is not visible
					break;
				case READ:
					NoteFlowActivity.this.editText.setText("");
					NoteFlowActivity.this.changeStatus(Status.LIST);
					break;
				case WRITE:
					// With an empty notes list the screen closes; changeStatus(LIST) still runs
					// after finish is requested.
					if (NoteFlowActivity.this.notes.size() == 0) {
						// when no notes this activity must be close by back
						finish(true);
					}
					NoteFlowActivity.this.changeStatus(Status.LIST);
					break;
				case EDIT:
					NoteFlowActivity.this.editText
							.setText(NoteFlowActivity.this.currentNote.getData());
					NoteFlowActivity.this.changeStatus(Status.READ);
					break;
				case NONE:
					break;
				default:
					break;
				}
			}
		});

		// Previous note change to it
		this.prevNote = (ImageButton) findViewById(R.id.note_flow_prev_note_button);
		// Steps back through notes and refreshes the text and counter; at index 0 the tap does
		// nothing.
		this.prevNote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NoteFlowActivity.this.currentNoteIndex == 0) {
					return;
				}
				NoteFlowActivity.this.currentNoteIndex--;
				NoteFlowActivity.this.currentNote = NoteFlowActivity.this.notes
						.get(NoteFlowActivity.this.currentNoteIndex);

				setCurrentNoteText(NoteFlowActivity.this.currentNote
						.getData());

				// The counter is 1-based: with currentNoteIndex 2 of 5 notes the resource is
				// formatted with 3 and 5.
				NoteFlowActivity.this.noteCounterTextView.setText(NoteFlowActivity.this.getResources().getString(R.string.note_counter, NoteFlowActivity.this.currentNoteIndex + 1,
                        NoteFlowActivity.this.notes.size()));
			}
		});

        // Next note change to it
        this.nextNote = (ImageButton) findViewById(R.id.note_flow_next_note_button);
        this.nextNote.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // At the last index (size - 1) the tap does nothing; for 5 notes that is index 4.
                if (NoteFlowActivity.this.currentNoteIndex == NoteFlowActivity.this.notes
                        .size() - 1) {
                    return;
                }
                NoteFlowActivity.this.currentNoteIndex++;
                NoteFlowActivity.this.currentNote = NoteFlowActivity.this.notes
                        .get(NoteFlowActivity.this.currentNoteIndex);

                setCurrentNoteText(NoteFlowActivity.this.currentNote
                        .getData());

                NoteFlowActivity.this.noteCounterTextView.setText(NoteFlowActivity.this.getResources().getString(R.string.note_counter, NoteFlowActivity.this.currentNoteIndex + 1,
                        NoteFlowActivity.this.notes.size()));

            }
        });
        //# x / y description in note flow
        this.noteCounterTextView = (TypefacedTextView) findViewById(R.id.note_flow_notecount_textview);

        //The main view activity
        this.contentView = findViewById(R.id.activity_notes_flow_main_view);
        // A tap on the background outside the dialogs asks to close without forcing, so an open
        // keyboard is hidden first instead.
        this.contentView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(false);
            }
        });
        
        //The list of notes view
        this.notesListDialog = (VPDialogView) findViewById(R.id.note_view_list);
        // An empty listener makes the dialog consume its own taps so they do not reach contentView
        // and close the activity.
        this.notesListDialog.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        //LIST OF NOTES
        this.notesListView = (ListView) findViewById(R.id.note_flow_list);
        
        //VIEW WHEN CREATE->WRITE SOME NOTE
        this.notesDetailsDialog = (VPDialogView) findViewById(R.id.note_view_edit_write);
        this.notesDetailsDialog.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        //EDITTEXT
        this.editText = (UnderlinedEditText) findViewById(R.id.note_flow_edit_text);
        this.hyperlinkTextView = (UnderlinedTextView) findViewById(R.id.note_flow_text_view);
        
        this.addNoteButton = (ImageTextButton) findViewById(R.id.note_flow_add_note_button);
        // Clearing currentNote makes the save handlers create a new NoteWrapper instead of
        // updating an existing note.
        this.addNoteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                NoteFlowActivity.this.currentNote = null;
                NoteFlowActivity.this.changeStatus(Status.WRITE);
            }
        });
        //EDIT BUTTON
        this.editButton = (ImageTextButton) findViewById(R.id.note_edit_button);
        this.editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                NoteFlowActivity.this.changeStatus(Status.EDIT);
            }
        });
        
        //DELETE BUTTON
        this.deleteButton = (ImageTextButton) findViewById(R.id.note_delete_button);
        // Two-tap delete: the first tap stores a 3-second CountDownTimer in the button tag and
        // shows the remove toast; a second tap while the tag still holds that timer performs the
        // delete.
        this.deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                CountDownTimer timerTag = null;
                Object tag = NoteFlowActivity.this.deleteButton.getTag();
                if (tag != null && (tag instanceof CountDownTimer)) {
                    timerTag = (CountDownTimer) tag;
                }

                if (timerTag != null) {
                    // tag present && timer still running, proceed
                    timerTag.cancel();
                    NoteFlowActivity.this.deleteButton.setTag(null);
                    NoteFlowActivity.this.removeToast.cancel();

                    // The page's notes are split by content type so the code can tell whether the
                    // note being removed is the only one of its kind.
                    final List<INote> notesForPageId = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(
                            NoteFlowActivity.this.issueId,
                            NoteFlowActivity.this.pageId
                    );

                    for (int i = 0; i < notesForPageId.size(); i++) {
                        if (notesForPageId.get(i).getNoteContentType() == NoteContentType.TEXT)
                            NoteFlowActivity.this.noteText.add(notesForPageId.get(i));

                        if (notesForPageId.get(i).getNoteContentType() == NoteContentType.HYPERLINK)
                            NoteFlowActivity.this.noteHyperLink.add(
                                    notesForPageId.get(i));
                    }

                    // When the TEXT list holds exactly one note, false is broadcast for the page's
                    // text status; the same check is done for hyperlinks below. These checks run
                    // before deleteNote, so the counts still include the note being removed.
                    if (NoteFlowActivity.this.currentNote.getNoteContentType() == NoteContentType.TEXT
                            && NoteFlowActivity.this.noteText.size() == 1) {
                        XRLog.d("NOTE TEXT DELETED");
                        NoteTextPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, false, NoteFlowActivity.this.pageId);
                    }
                    if (NoteFlowActivity.this.currentNote.getNoteContentType() == NoteContentType.HYPERLINK
                            && NoteFlowActivity.this.noteHyperLink.size() == 1) {
                        XRLog.d("NOTE HYPERLINK DELETED");
                        NoteHyperlinkPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, false, NoteFlowActivity.this.pageId);
                    }

                    VPApplication.getInstance().getIssueManager().getIssue().deleteNote(NoteFlowActivity.this.currentNote);

                    // The result tells the caller which note was deleted so it can remove the
                    // note's marker or object; the ids are read from currentNote after deleteNote.
                    Intent intent = new Intent();
                    intent.putExtra(NoteFlowActivity.ACTION, NoteFlowActivity.ACTION_DELETE);
                    intent.putExtra(NoteFlowActivity.NOTE_ID, NoteFlowActivity.this.currentNote.getId());
                    intent.putExtra(NoteFlowActivity.OBJECT_ID, NoteFlowActivity.this.currentNote.getObjectId());
                    intent.putExtra(NoteFlowActivity.NOTE_TYPE, NoteFlowActivity.this.currentNote.getNoteType());
                    setResult(Activity.RESULT_OK, intent);

                    // Forced finish skips the keyboard check so the screen closes even with the
                    // keyboard up.
                    finish(true);

                    VPToastUtils.showToast(NoteFlowActivity.this.getString(R.string.note_flow_note_removed));

                } else {
                    // first tap: arm the delete confirmation for a few seconds
                    CountDownTimer timer = new CountDownTimer(3000, 3000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            NoteFlowActivity.this.deleteButton.setTag(null);
                        }
                    };
                    v.setTag(timer);
                    timer.start();

                    NoteFlowActivity.this.removeToast.show();
                }
            }
        });
        
        // SAVE NOTES BUTTON
        this.saveButton = (ImageTextButton) findViewById(R.id.note_save_button);
        // Saves as a floating note: creates one when currentNote is null, otherwise updates the
        // note being edited.
        this.saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // create note
                if (NoteFlowActivity.this.currentNote == null) {
                    // pageId 0 means an article note, so the article id and NoteType.ARTICLE are
                    // used; any other pageId makes a PAGE note keyed by the page id.
                    NoteFlowActivity.this.currentNote = new NoteWrapper(
                            NoteFlowActivity.this.issueId,
                            NoteFlowActivity.this.pageId == 0l ? NoteFlowActivity.this.articleId
                                    : NoteFlowActivity.this.pageId,
                            VPApplication.getInstance()
                                    .getVPConfiguration().getAppId(),
                            NoteFlowActivity.this.pageId == 0l ? NoteType.ARTICLE
                                    : NoteType.PAGE,
                                    NoteFlowActivity.this.contentType, NoteDisplayMode.FLOAT,
                                    "");
                }

                // save note data
                if (NoteFlowActivity.this.editText.getText().toString().trim().length() > 0) {
                    NoteFlowActivity.this.currentNote
                            .setData(NoteFlowActivity.this.editText.getText()
                                    .toString());
                    VPApplication.getInstance().getIssueManager().getIssue().saveNote(NoteFlowActivity.this.currentNote);
                    
                    Intent intent = new Intent();
                    intent.putExtra(ACTION, ACTION_NONE);
                    setResult(RESULT_OK, intent);

                    // Status broadcasts are sent for non-punctual notes only; an edited note that
                    // is already PUNCTUAL skips them.
                    if (NoteFlowActivity.this.currentNote.getDisplayMode() != NoteDisplayMode.PUNCTUAL) {

                        final List<INote> notesForPageId = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(NoteFlowActivity.this.issueId,
                                        NoteFlowActivity.this.pageId);

                        for (int index = 0; index < notesForPageId.size(); index++) {
                            if (notesForPageId.get(index).getNoteContentType() == NoteContentType.TEXT)
                                NoteFlowActivity.this.noteText.add(notesForPageId.get(index));

                            if (notesForPageId.get(index).getNoteContentType() == NoteContentType.HYPERLINK)
                                NoteFlowActivity.this.noteHyperLink.add(notesForPageId.get(index));
                        }

                        // After a save the page is reported as having notes of this content type
                        // (true), even if others already existed.
                        if (NoteFlowActivity.this.currentNote.getNoteContentType() == NoteContentType.TEXT) {
                            XRLog.d("NOTE TEXT ADDED");

                            NoteTextPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, true, NoteFlowActivity.this.pageId);
                        }

                        if (NoteFlowActivity.this.currentNote.getNoteContentType() == NoteContentType.HYPERLINK) {
                            XRLog.d("NOTE HYPERLINK ADDED");

                            NoteHyperlinkPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, true, NoteFlowActivity.this.pageId);
                        }
                    }


                    // finish leaves status unchanged, so showNoteSavedToast can still tell WRITE
                    // from EDIT.
                    finish(true);
                    showNoteSavedToast();
                } else {
                    VPToastUtils.showToast(
                            NoteFlowActivity.this.getString(R.string.note_flow_empty)
                    );
                }

                // Hide the keyboard from texInput
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden on both paths, including the empty-text path where the
                // screen stays open.
                imm.hideSoftInputFromWindow(NoteFlowActivity.this.editText.getWindowToken(), 0);
            }
        });
        
        //SAVE PUNCTUALNOT
        this.savePunctualButton = (ImageTextButton) findViewById(R.id.note_savepunctual_button);
        // Saves as a punctual note: a new note starts PUNCTUAL, and an existing FLOAT note is
        // switched to PUNCTUAL before saving.
        this.savePunctualButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // create note
                if (NoteFlowActivity.this.currentNote == null) {
                    NoteFlowActivity.this.currentNote = new NoteWrapper(
                            NoteFlowActivity.this.issueId,
                            NoteFlowActivity.this.pageId == 0l ? NoteFlowActivity.this.articleId
                                    : NoteFlowActivity.this.pageId,
                            VPApplication.getInstance()
                                    .getVPConfiguration().getAppId(),
                            NoteFlowActivity.this.pageId == 0l ? NoteType.ARTICLE
                                    : NoteType.PAGE,
                                    NoteFlowActivity.this.contentType, NoteDisplayMode.PUNCTUAL,
                                    "");
                }

                //Changes note mode to Punctual (case where it's float)
                if (NoteFlowActivity.this.currentNote.getDisplayMode() == NoteDisplayMode.FLOAT) {
                    // This switch runs even when the text turns out empty below, so currentNote
                    // may already be PUNCTUAL while the screen stays open.
                    NoteFlowActivity.this.currentNote.setDisplayMode(NoteDisplayMode.PUNCTUAL);
                }

                // save note data
                if (NoteFlowActivity.this.editText.getText().toString().trim().length() > 0) {
                    NoteFlowActivity.this.currentNote
                            .setData(NoteFlowActivity.this.editText.getText()
                                    .toString());
                    // set position (all relative)
                    NoteFlowActivity.this.currentNote.setXY(0.5f, 0.5f);

                    // The id returned by saveNote is passed back with ACTION_DRAG_PUNCTUAL_NOTE so
                    // the caller can find the note to place.
                    int id = VPApplication.getInstance().getIssueManager().getIssue().saveNote(
                            NoteFlowActivity.this.currentNote
                    );

                    Intent intent = new Intent();
                    intent.putExtra(ACTION, ACTION_DRAG_PUNCTUAL_NOTE);
                    intent.putExtra(NOTE_ID, id);
                    setResult(RESULT_OK, intent);


                    // Sends false ("no notes") for TEXT only when no floating text notes remain on
                    // the page, matching the floating-notes indicator; punctual notes are shown as
                    // markers instead.
                    if (NoteFlowActivity.this.currentNote.getNoteContentType() == NoteContentType.TEXT) {
                        // Notes whose id equals the saved note's id are skipped; any other
                        // floating text note on the page keeps the text indicator on, so no
                        // broadcast is sent in that case.
                        boolean hasFloatingText = false;
                        for (INote note : VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(
                                NoteFlowActivity.this.issueId, NoteFlowActivity.this.pageId)) {
                            if (note.getId() != id && note.getNoteContentType() == NoteContentType.TEXT
                                    && note.getDisplayMode() == NoteDisplayMode.FLOAT) {
                                hasFloatingText = true;
                            }
                        }
                        if (!hasFloatingText) {
                            NoteTextPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, false,
                                    NoteFlowActivity.this.pageId);
                        }
                    }

                    NoteFlowActivity.this.finish(true);
                    NoteFlowActivity.this.showNoteSavedToast();
                } else {
                    VPToastUtils.showToast(NoteFlowActivity.this.getString(R.string.note_flow_empty));
                }

                // Hide the keyboard from texInput
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(NoteFlowActivity.this.editText.getWindowToken(), 0);
            }
        });
        
        // Missing id extras default to 0; the content type stays null when its extra is absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.issueId = bundle.getLong(ISSUE_ID, 0);
            this.pageId = bundle.getLong(PAGE_ID, 0);
            this.articleId = bundle.getLong(ARTICLE_ID, 0);
            this.noteId = bundle.getInt(NOTE_ID, 0);
            this.contentType = (NoteContentType) bundle
                    .getSerializable(NOTE_CONTENT_TYPE);
        }

        // A page id takes priority over an article id; with an issue but neither id, the screen
        // closes at once.
        if (this.issueId != 0) {
            if (this.pageId != 0) {
                this.initPageNotes();
            } else if (this.articleId != 0) {
                this.initArticleNotes();
            } else {
                this.finish(true);
            }
        }

        this.notesListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // A row tap selects the note at that position in notes and opens it in READ state.
                changeCurrentNote(position);
                changeStatus(Status.READ);
            }
        });
	}

	// open keyboard (just for write and edit)
	@Override
	protected void onResume() {
		super.onResume();

		// Both WRITE and EDIT reopen the keyboard; the 800 ms delay lets the window regain focus
		// first, as showing it immediately on resume may not take effect.
		if (this.status != null && this.editText != null) {
			switch (this.status) {
			case WRITE:
			case EDIT:
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						VPUtilities.showSoftInput(NoteFlowActivity.this.editText);
					}
				}, 800);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Makes the note at index current, fills the text views and updates the counter; index must be
	 * within notes.
	 */
	void changeCurrentNote(int index) { 
        this.currentNote = this.notes.get(index); 
        this.currentNoteIndex = index; 
        setCurrentNoteText(this.currentNote.getData());
        this.noteCounterTextView.setText(this.getResources().getString(R.string.note_counter, this.currentNoteIndex + 1, this.notes.size()));
    }

	/**
	 * The edit text always gets the raw data; for hyperlink notes the read view also gets it
	 * rendered as HTML.
	 */
	private void setCurrentNoteText(String data) {
		this.editText.setText(data);
		if (this.contentType.equals(NoteContentType.HYPERLINK)) {
			this.hyperlinkTextView.setText(Html.fromHtml(data));
		}
	}
	
	private void initPageNotes() {
		// Fresh list each load; it holds only notes of the requested content type.
		this.notes = new ArrayList<INote>();

		this.pageNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(this.issueId, this.pageId);
		XRLog.d("Notes: " + this.pageNotes.size());

		this.punctualNotes = VPApplication.getInstance().getIssueManager().getIssue().getPunctualNotes(this.issueId, this.pageId);
		XRLog.d("PunctualNotes: " + this.punctualNotes.size());

		switch (this.contentType) {
		case TEXT:
			for (INote note : this.pageNotes) {
				if (note.getNoteContentType().equals(NoteContentType.TEXT)) {
					this.notes.add(note);
				}
			}
			break;
		case HYPERLINK:
			for (INote note : this.pageNotes) {
				if (note.getNoteContentType().equals(NoteContentType.HYPERLINK)) {
					this.notes.add(note);
				}
			}
			break;
		default:
			break;
		}

		// Sorting uses the notes' natural ordering, then reversing puts it in descending order.
		Collections.sort(this.notes);
		Collections.reverse(this.notes);

		XRLog.d("All notes: " + this.notes.size());
		// When a note id was given, that note opens straight in READ with the prev, next and
		// counter controls hidden; if no note matches, no state is set and status stays NONE.
		if (this.noteId > 0) {
			for (INote note : this.notes) {
				if (note.getId() == this.noteId) {
					changeCurrentNote(this.notes.indexOf(note));
					changeStatus(Status.READ);
					hideNavigationNoteBar();
					break;
				}
			}
		} else {
			// With at least one matching note the list opens; with none the user goes straight to
			// writing.
			if (this.notes != null && this.notes.size() > 0) {
				changeStatus(Status.LIST);
			} else {
				changeStatus(Status.WRITE);
			}
		}
	}

	/**
	 * Hides the note navigation used when a single note was opened directly.
	 */
	private void hideNavigationNoteBar() {
		this.nextNote.setVisibility(View.GONE);
		this.prevNote.setVisibility(View.GONE);
		this.noteCounterTextView.setVisibility(View.GONE);
	}

	/**
	 * Same loading as initPageNotes but for an article, with no sorting and no direct-open by note
	 * id.
	 */
	private void initArticleNotes() {
		this.notes = new ArrayList<INote>();

		this.articleNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForArticleId(this.issueId, this.articleId);

		switch (this.contentType) {
		case TEXT:
			for (INote note : this.articleNotes) {
				if (note.getNoteContentType().equals(NoteContentType.TEXT)) {
					this.notes.add(note);
				}
			}
			break;
		case HYPERLINK:
			for (INote note : this.articleNotes) {
				if (note.getNoteContentType().equals(NoteContentType.HYPERLINK)) {
					this.notes.add(note);
				}
			}
			break;
		default:
			break;
		}
		if (this.notes != null && this.notes.size() > 0) {
			changeStatus(Status.LIST);
		} else {
			changeStatus(Status.WRITE);
		}
	}

	private void hideViewToTop(final View v) {
		hideViewToTop(v, null);
	}

	/**
	 * Creates an animation and hides the view with it.
	 *
	 * @param v View to be hided.
	 * @param l If none specified, one will be created and setted on animation.
	 */
	private void hideViewToTop(final View v, Animation.AnimationListener l) {

		// Moves the view up by the full height of contentView over 600 ms; since fill-after is
		// false the view snaps back at the end, which is why the default listener hides it.
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -this.contentView.getHeight());
		anim.setDuration(NoteFlowActivity.ANIMATION_DURATION);
		anim.setFillAfter(false);

		if (l == null) {
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Posted so the visibility change runs after the animation callback returns.
					v.post(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.GONE);
						}
					});
				}
			});
		} else {
			anim.setAnimationListener(l);
		}

		v.startAnimation(anim);
	}

	private void showViewFromBottom(final View v) {
		showViewFromBottom(v, null);
	}

	/**
	 * Creates an animation and makes it visible.
	 *
	 * @param v View to be shown.
	 * @param l If none specified, one will be created and setted on animation.
	 */
	private void showViewFromBottom(final View v, AnimationListener l) {
		// Starts one contentView height below and slides up to its place; the default listener
		// makes the view visible as the animation starts so it is seen while sliding in.
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, this.contentView.getHeight(), 0.0f);
		anim.setDuration(NoteFlowActivity.ANIMATION_DURATION);
		anim.setFillAfter(false);

		if (l == null) {
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					v.post(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.VISIBLE);
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		} else {
			anim.setAnimationListener(l);
		}

		v.startAnimation(anim);
	}

	/**
	 * Set by finish(boolean); once true it stays true for later finish calls.
	 */
	private boolean mForced = false;

	// When forced, finishing skips the hide-keyboard check
	private void finish(boolean forced) {
		// forced true closes regardless of the keyboard; false behaves like a tap-out close.
		this.mForced = forced;
		finish();
	}

	// hide keyboard if opened (when click outer of popup dialog)
	@Override
	public void finish() {

		// Without force, finishing only proceeds when hideSoftInput returns false, so the first
		// close request with the keyboard showing just hides it.
		if (this.mForced || !VPUtilities.hideSoftInput(this.contentView)) {
			super.finish();
		}
	}

	// show the toast matching how the note was saved
	private void showNoteSavedToast() {

		// Chooses the message from the state the save happened in: WRITE picks added or
		// added-punctual from the note's display mode, EDIT always shows edited, and other states
		// show nothing.
		switch (this.status) {
		case WRITE:
			if (this.currentNote.getDisplayMode() == NoteDisplayMode.FLOAT) {
				VPToastUtils.showToast(this.getString(R.string.note_flow_note_added));
			}

			if (this.currentNote.getDisplayMode() == NoteDisplayMode.PUNCTUAL) {
				VPToastUtils.showToast(this
						.getString(R.string.note_flow_note_added_punctual));
			}

			break;
		case EDIT:
			VPToastUtils.showToast(this.getString(R.string.note_flow_note_edited));
			break;
		default:
			break;
		}

	}

}
