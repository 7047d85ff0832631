/*
 * Builds the table of contents for the issue the issue manager currently holds. It inflates the
 * index layout, reads the issue's sections and each section's articles, and passes that map to an
 * article adapter. The adapter both fills the pinned-header list and listens to its scrolling.
 * Both constructors inflate the layout before calling init, because init looks up the list view
 * inside the inflated layout.
 */
package com.selsaria.viewerplus.ui.index;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.graphic.PinnedHeaderListView;
import com.selsaria.viewerplus.ui.index.adapters.IndexArticleAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IndexView extends LinearLayout {

	private PinnedHeaderListView listView;

	private Context context;

	IndexArticleAdapter adapter;

	public IndexView(Context context) {
		super(context);
		this.context = context;

		inflate(context, R.layout.view_index, this);

		init();
	}

	public IndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		inflate(context, R.layout.view_index, this);

		init();
	}

	private void init() {
		listView = (PinnedHeaderListView) findViewById(R.id.index_article_list_view);
		listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(
				R.layout.view_index_article_header, listView, false));

		IIssueManager issueManager = VPApplication.getInstance()
				.getIssueManager();

		Long catalogItemId = issueManager.getIssue().getCatalogItem().getId();
		List<ISection> sections = issueManager.getIssue().getSections(
				catalogItemId);
		// Insertion order matters here: the adapter numbers sections by the map's iteration order,
		// and a LinkedHashMap keeps them in the order getSections returned them.
		Map<ISection, List<IArticle>> map = new LinkedHashMap<>();
		for (ISection section : sections) {
			map.put(section, issueManager.getIssue().getArticlesForSectionId(
					catalogItemId, section.getSectionId()));
		}

		adapter = new IndexArticleAdapter(context, new TextView(context).getId(), map);
		listView.setAdapter(adapter);
		// The adapter is also the scroll listener, so the pinned header can be set up again as
		// rows scroll past.
		listView.setOnScrollListener(adapter);
	}
}
