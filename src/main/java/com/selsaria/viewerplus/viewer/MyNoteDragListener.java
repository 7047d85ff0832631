package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

/**
 * Drop target for dragging punctual notes. It repositions the note and saves its relative
 * coordinates on the issue.
 */
public class MyNoteDragListener implements View.OnDragListener {

	protected IIssueManager issueManager;
	/**
	 * Set when the drag leaves this view and cleared when it enters again. A drop while exited is
	 * ignored, and the note is only taken out of drag state.
	 */
	protected boolean exited = false;

	public MyNoteDragListener(Context context) {
		issueManager = VPApplication.getInstance().getIssueManager();
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		final int action = event.getAction();
		switch (action) {
			case (DragEvent.ACTION_DRAG_STARTED): {
				actionNoteDragStarted(v, event);
                break;
			}
			case (DragEvent.ACTION_DRAG_ENTERED): {
				actionNoteDragEntered(v, event);
                break;
			}
			case (DragEvent.ACTION_DRAG_LOCATION):
				// Nothing to do while the note is moving
                break;
			case (DragEvent.ACTION_DRAG_EXITED): {
				actionNoteDragExited(v, event);
                break;
			}
			case (DragEvent.ACTION_DROP): {
				actionNoteDragDrop(v, event);
                break;
			}
			case (DragEvent.ACTION_DRAG_ENDED): {
				actionNoteDragEnded(v, event);
                break;
			}
			default:
				break;
		}
		// Returning true for every event, including STARTED, keeps this view receiving the rest of
		// the drag.
		return true;
	}

	protected void actionNoteDragStarted(View v, DragEvent event) {
		exited = false;
	}

	protected void actionNoteDragEntered(View v, DragEvent event) {
		XRLog.d("ACTION_DRAG_ENTERED");
		exited = false;
	}

	protected void actionNoteDragExited(View v, DragEvent event) {
		exited = true;
	}

	protected void actionNoteDragDrop(View v, DragEvent event) {
		View view = (View) event.getLocalState();
		if (view instanceof PunctualNoteView) {
			if (!exited) {
				// Dropped, reassign View to ViewGroup
				float x = event.getX() - view.getWidth() / 2;
				float y = event.getY() - view.getHeight() / 2;
				float x2 = x + view.getWidth();
				float y2 = y + view.getHeight();
				// Must compute relative position with respect to the current page size (portrait or landscape)
				float xR = x / v.getWidth();
				float yR = y / v.getHeight();
				PunctualNoteView vn = (PunctualNoteView) view;

				vn.setPositionInPage(xR, yR);
				view.layout((int) x, (int) y, (int) x2, (int) y2);

				INote note = vn.getNoteData();
				note.setXY(xR, yR);
				issueManager.getIssue().saveNote(note);
			}
			((PunctualNoteView) view).stopDrag();
		}
	}

	protected void actionNoteDragEnded(View v, DragEvent event) {
		View view = (View) event.getLocalState();
		if(view instanceof PunctualNoteView) {
			((PunctualNoteView) view).stopDrag();
		}
	}
}
