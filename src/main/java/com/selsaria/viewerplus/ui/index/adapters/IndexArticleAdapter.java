/*
 * Flattens a map of sections to their articles into one article list for a pinned-header list. It
 * maps between row positions and section indices so each section's title can head its first row
 * and stay pinned while scrolling. A section's index is its place in the map's iteration order. An
 * article belongs to the section whose id equals its own section id.
 */
package com.selsaria.viewerplus.ui.index.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.graphic.PinnedHeaderListView;
import com.selsaria.viewerplus.ui.index.views.IndexArticleView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IndexArticleAdapter extends ArrayAdapter<IArticle> implements
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener,
		SectionIndexer {

	private Map<ISection, List<IArticle>> mapping;

	public static List<IArticle> getArticles(
			Map<ISection, List<IArticle>> mapping) {
		// Articles are appended section by section in key order, so each section's rows are
		// contiguous, and the position lookups below rely on that.
		List<IArticle> articles = new LinkedList<>();
		for (ISection section : mapping.keySet())
			articles.addAll(mapping.get(section));
		XRLog.d("counting articles = " + articles.size());
		XRLog.d("counting sections = " + mapping.keySet().size());
		return articles;
	}

	public IndexArticleAdapter(Context context, int layout,
			Map<ISection, List<IArticle>> mapping) {
		super(context, layout, getArticles(mapping));
		this.mapping = mapping;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexArticleView view;

		if (convertView == null)
			view = new IndexArticleView(parent.getContext());
		else
			view = (IndexArticleView) convertView;

		int sectionIndex = getSectionForPosition(position);

		view.setArticle(getItem(position),
				(ISection) getSections()[sectionIndex]);

		// Only the first row of a section shows the inline header; a reused view must hide it on
		// every other row.
		if (getPositionForSection(sectionIndex) == position)
			view.showHeader();
		else
			view.hideHeader();

		return view;
	}

	// Header states: 0 = no header, 1 = header visible, 2 = header pushed up by the next section
	@Override
	public int getPinnedHeaderState(int position) {
		if (getCount() == 0) {
			return 0;
		}
		if (position < 0) {
			return 0;
		}
		// Example: section A has three articles (rows 0-2) and section B has two (rows 3-4). For
		// row 2 the next section starts at 3, so state 2 lets the header be pushed up. For row 4
		// there is no next section, index 2 yields -1, and state 1 is returned.
		int nextSectionPos = getPositionForSection(getSectionForPosition(position) + 1);
		if (nextSectionPos != -1 && position == nextSectionPos - 1) {
			return 2;
		}
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView headerView = (TextView) header
				.findViewById(R.id.index_article_header);
		int sectionIndex = getSectionForPosition(position);
		headerView.setText(((ISection) getSections()[sectionIndex]).getTitle());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Passes the first visible row to the list so it can update the pinned header's title and
		// state.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// An index past the last section is reported as -1; a section with no articles also ends
		// with -1 from the scan below.
		if (sectionIndex >= mapping.keySet().toArray().length) {
			return -1;
		}

		ISection section = (ISection) mapping.keySet().toArray()[sectionIndex];

		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getSectionId().compareTo(section.getSectionId()) == 0) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		Long sectionId = getItem(position).getSectionId();

		int counter = 0;

		// Counts keys in iteration order until the ids match, which gives the same index
		// getSections uses.
		for (ISection section : mapping.keySet()) {
			if (sectionId.compareTo(section.getSectionId()) == 0) {
				return counter;
			}
			counter++;
		}

		return -1;
	}

	@Override
	public Object[] getSections() {
		return mapping.keySet().toArray();
	}
}
