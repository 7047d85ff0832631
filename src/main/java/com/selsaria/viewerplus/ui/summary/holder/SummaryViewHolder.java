/*
 * Holds the views of one summary row, found once when the row is inflated so that SummaryAdapter
 * can fill them on every bind without searching the layout again. The adapter shows or hides the
 * section container and the separator row by row.
 */
package com.selsaria.viewerplus.ui.summary.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class SummaryViewHolder extends RecyclerView.ViewHolder {

	public TypefacedTextView section, title, author, teaser;
	public LinearLayout containerSection;
	public View separator;

	public SummaryViewHolder(View itemView) {
		super(itemView);
		section = (TypefacedTextView) itemView
				.findViewById(R.id.summary_item_section);
		title = (TypefacedTextView) itemView
				.findViewById(R.id.summary_item_title);
		author = (TypefacedTextView) itemView
				.findViewById(R.id.summary_item_author);
		teaser = (TypefacedTextView) itemView
				.findViewById(R.id.summary_item_teaser);
		containerSection = (LinearLayout) itemView
				.findViewById(R.id.container_summary_item_section);
		separator = itemView.findViewById(R.id.separator);
	}
}
