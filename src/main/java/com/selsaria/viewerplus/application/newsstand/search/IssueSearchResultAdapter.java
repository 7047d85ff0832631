package com.selsaria.viewerplus.application.newsstand.search;

import android.content.Context;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridExtendedAdapter;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter that shows a filtered view over a fixed list of issues; count and item lookups use
 * the filtered list only.
 */
public class IssueSearchResultAdapter extends IssueGridExtendedAdapter {

	/** The local filtered Issues */
	private List<ICatalogItem> mFilteredItems;
	/** full list of Issues */
	private List<ICatalogItem> mItems;

	public IssueSearchResultAdapter(final Context context, final int flags, List<ICatalogItem> issues) {
		super(context, flags, issues);
		// The full list is kept by reference and never modified here; only the filtered copy is
		// cleared and replaced.
		mItems = issues;
		mFilteredItems = new ArrayList<ICatalogItem>(mItems);
	}

	@Override
	public int getCount() {
		return mFilteredItems.size();
	}

	@Override
	public ICatalogItem getItem(final int position) {
		// The modulo wraps positions past the end back to the start, e.g. position 7 over 5 items
		// returns item 2. An empty filtered list throws ArithmeticException here.
		int source = position % mFilteredItems.size();
		return mFilteredItems.get(source);
	}

	/** Runs an issue filter to populate the filtered issues list
	 * 
	 * @param searchStr The value currently in the search text view
	 */
	public void performSearch(final String searchStr) {
		XRLog.v("performSearch: %s", searchStr);

		// The old list is cleared before being replaced, so any holder of the previous reference
		// sees it empty.
		mFilteredItems.clear();
		mFilteredItems = onFilterIssues(mItems, searchStr);
		notifyDataSetChanged();
	}

	/**
	 * Runs a case-insensitive filter on the Issue labels based on the search pattern
	 * 
	 * @param catalogIssues
	 *            - the issues to be filtered
	 * @param searchPattern
	 *            - the text the labels must contain
	 */
	protected List<ICatalogItem> onFilterIssues(List<ICatalogItem> catalogIssues, String searchPattern) {
		XRLog.v("onFilterIssues by: %s", searchPattern);
		List<ICatalogItem> searchResults = new ArrayList<ICatalogItem>();
		for (ICatalogItem catalogItem : catalogIssues) {
			XRLog.v("issue label: " + catalogItem.getLabel());
				// Both sides are lower-cased for a case-insensitive substring match; a null label
				// throws.
				if (catalogItem.getLabel().toLowerCase().contains(searchPattern.toLowerCase())) {
					searchResults.add(catalogItem);
				}
		}
		return searchResults;
	}
	
	/** Clears the pattern search results */
    public void clearResults(){
    	mFilteredItems.clear();
    	// Resetting copies the full list, so later clears never touch mItems.
    	mFilteredItems = new ArrayList<ICatalogItem>(mItems);
        notifyDataSetChanged();
    }
	
}
