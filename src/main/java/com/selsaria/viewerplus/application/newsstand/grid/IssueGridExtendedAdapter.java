/*
 * Works like IssueGridAdapter, except that each newly created card is an
 * IssueCardViewExtendedMenu. Recycled cards still go through the base getView, which casts them to
 * IssueCardView.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;

import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardViewExtendedMenu;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class IssueGridExtendedAdapter extends IssueGridAdapter {

	public IssueGridExtendedAdapter(Context context, int resource, List<ICatalogItem> objects) {
		super(context, resource, objects);
	}

	@Override
	protected IssueCardView instantiateIssueView(Context context) {
		return new IssueCardViewExtendedMenu(context);
	}
	
}
