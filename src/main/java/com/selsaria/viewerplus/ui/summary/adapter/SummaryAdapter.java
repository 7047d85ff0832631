/*
 * Turns an issue's sections into one flat list of article rows, with a section title above the
 * first article of each section. The constructor walks the sections in order, appending each one's
 * articles to arts and recording the index where that run begins. Binding checks that index set to
 * decide whether a row shows a section header. Positions and the item count refer to articles, not
 * to the sections passed in.
 */
package com.selsaria.viewerplus.ui.summary.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.ui.summary.holder.SummaryViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import parallaxrecyclerview.ParallaxRecyclerAdapter;

public class SummaryAdapter extends ParallaxRecyclerAdapter<ISection> {

	/**
	 * Start index of each section's run in arts. Example: section A with 3 articles and B with 2
	 * give {0, 3} and 5 rows; an empty section shares its start with the next section, and the set
	 * keeps one copy.
	 */
	private HashSet<Integer> sections = new HashSet<Integer>();
	/**
	 * Looked up through the article's own section id, so a header row always shows the title of
	 * the section its article belongs to.
	 */
	private HashMap<Long, ISection> sectionsMapping = new HashMap<Long, ISection>();
	private IIssueManager issueManager;
	private List<IArticle> arts = new ArrayList<IArticle>();

	public SummaryAdapter(List<ISection> data, Long issueId) {
		super(data);
		issueManager = VPApplication.getInstance().getIssueManager();

		for (ISection f : data) {
			// Read before addAll, so it is the index this section's first article will get.
			sections.add(arts.size());
			arts.addAll(issueManager.getIssue().getArticlesForSectionId(
					issueId, f.getSectionId()));
			sectionsMapping.put(f.getSectionId(), f);

		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent,
			ParallaxRecyclerAdapter<ISection> adapter, int typeView) {
		// We don't have to use parents typeView. Since there is only one type
		// of views.
		View layout = ((LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_summary_item, parent, false);

		return new SummaryViewHolder(layout);
	}

	@Override
	public void onBindViewHolderImpl(RecyclerView.ViewHolder holder,
			ParallaxRecyclerAdapter<ISection> adapter, int position) {
		String title, author, teaser, section;
		SummaryViewHolder vh = (SummaryViewHolder) holder;

		title = arts.get(position).getTitle();
		author = arts.get(position).getAuthor();
		teaser = arts.get(position).getTeaser();
		setTextView(vh.title, title, false);
		setTextView(vh.author, author, true);
		setTextView(vh.teaser, teaser, false);

		if (sections.contains(new Integer(position))) {
			// The first row has nothing above it, so its separator is hidden.
			if (position == 0) {
				vh.separator.setVisibility(View.GONE);
			} else
				vh.separator.setVisibility(View.VISIBLE);
			section = sectionsMapping.get(arts.get(position).getSectionId())
					.getTitle();
			setTextView(vh.section, section, false);
			vh.containerSection.setVisibility(View.VISIBLE);
		} else
			vh.containerSection.setVisibility(View.GONE);

		// A tap opens the article's text.
		final IArticle article = arts.get(position);
		// Set again on every bind, so a recycled row opens the article it now shows.
		vh.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
				intent.putExtra("RICHTEXT_ISSUE_ID", article.getIssueId());
				intent.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
				v.getContext().startActivity(intent);
			}
		});
	}

	private void setTextView(TextView tv, String value, boolean addSlash) {
		// Any value that VPStringUtilities.checkString rejects with 1 as its second argument hides
		// the view instead of showing an empty one.
		if (VPStringUtilities.checkString(value, 1)) {
			if (addSlash)
				tv.setText(" - " + value);
			else
				tv.setText(value);
			tv.setVisibility(View.VISIBLE);
		} else
			tv.setVisibility(View.GONE);

	}

	@Override
	public int getItemCountImpl(ParallaxRecyclerAdapter<ISection> adapter) {
		// Counts articles, so a section without articles produces no row.
		return arts.size();
	}
}
