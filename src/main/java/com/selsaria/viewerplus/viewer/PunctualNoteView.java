package com.selsaria.viewerplus.viewer;

import android.content.ClipData;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

/**
 * Pin of a punctual note, laid out by the page at the note's relative x/y (its top-left corner).
 * A tap asks the reader to open the note; a long press drags the pin, with this view as the
 * drag's local state, for MyNoteDragListener on the page to drop it.
 */
public class PunctualNoteView extends ImageView {

	private static final int SIZE_DP = 32;

	private final INote mNote;

	public PunctualNoteView(Context context, INote note) {
		super(context);
		mNote = note;
		setImageResource(R.drawable.icon_archive_notes);
		setScaleType(ScaleType.FIT_CENTER);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PunctualNoteEditRequestReceiver.sendBroadcast(getContext(), mNote.getIssueId(),
						mNote.getObjectId(), mNote.getId(), mNote.getNoteContentType());
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipData data = ClipData.newPlainText("note", String.valueOf(mNote.getId()));
				// While dragging only the shadow is seen; stopDrag shows the pin again
				if (startDrag(data, new DragShadowBuilder(PunctualNoteView.this), PunctualNoteView.this, 0)) {
					setVisibility(INVISIBLE);
				}
				// This returns true even when the drag could not start, so the long press never
				// also counts as a click.
				return true;
			}
		});
	}

	public INote getNoteData() {
		return mNote;
	}

	/**
	 * Moves the pin (and its note) to a position relative to the page size.
	 */
	public void setPositionInPage(float xRel, float yRel) {
		mNote.setXY(xRel, yRel);
		// The page places pins from the note's relative x/y, so only a new layout moves the pin.
		requestLayout();
	}

	public void stopDrag() {
		setVisibility(VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the pin is always a square of 32dp. For example, at
		// density 2 that is 64 px after rounding.
		int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(size, size);
	}
}
