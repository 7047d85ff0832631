/*
 * Turns each INote into one spanned string: an optional date-time line shrunk to 80% size, then
 * the note data, which is parsed as HTML only for HYPERLINK notes. getView reuses a
 * TypefacedTextView when the list offers one. Otherwise createRow builds a new row with
 * density-scaled padding, a four-line limit and an end ellipsis.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the NoteFlowActivity list: when each note was written, then its text (hyperlink notes
 * rendered from their HTML). Rows are TypefacedTextViews made here, so the resource handed on to
 * ArrayAdapter is never inflated.
 */
public class NoteItemViewAdapter extends ArrayAdapter<INote> {

	private static final int PADDING_DP = 12;
	private static final int MAX_LINES = 4;

	/**
	 * Medium date with short time, in the default locale.
	 */
	private final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	public NoteItemViewAdapter(Context context, int resource, List<INote> notes) {
		super(context, resource, notes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convertView of any other type is not reused and a new row is made instead, because
		// only TypefacedTextView rows carry createRow's setup.
		TextView row = convertView instanceof TypefacedTextView ? (TextView) convertView : createRow();
		INote note = getItem(position);

		SpannableStringBuilder text = new SpannableStringBuilder();
		if (note.getTimestamp() != null) {
			text.append(mDateFormat.format(note.getTimestamp())).append('\n');
			// The span is set before the data is appended, so it covers only the date and its
			// newline. EXCLUSIVE_EXCLUSIVE keeps the text appended later from growing it.
			text.setSpan(new RelativeSizeSpan(0.8f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Null data becomes empty text, so a note with neither a timestamp nor data shows a blank
		// row.
		String data = note.getData() != null ? note.getData() : "";
		text.append(note.getNoteContentType() == NoteContentType.HYPERLINK ? Html.fromHtml(data) : data);
		row.setText(text);
		return row;
	}

	private TextView createRow() {
		TextView row = new TypefacedTextView(getContext());
		// Converts dp to pixels: at density 2.0, 12 dp gives 24 px; at 1.5 it gives 18 px.
		int padding = Math.round(PADDING_DP * getContext().getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setMaxLines(MAX_LINES);
		row.setEllipsize(TextUtils.TruncateAt.END);
		return row;
	}
}
