/*
 * Runs a full-text search inside the open issue and returns the chosen page to the caller as the
 * activity result. onCreate reads a term from the launch intent. If VPStringUtilities.checkString
 * accepts it, onCreate puts it in the search view and submits it at once; otherwise it shows the
 * hint. A submitted query is split on spaces, and the issue returns matching article terms and
 * page terms, which a SearchAdapter displays. Tapping a row sets the result to that row's page
 * position plus the term and finishes. Every search and every clear first sets a result with
 * position -1.
 */
package com.selsaria.viewerplus.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.search.adapter.SearchAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReaderSearchActivity extends VPBaseSearchActivity {
    /**
     * Passed to trackIssueTextSearch as its delay argument.
     */
    protected static final int SEARCH_EVENT_TRACK_DELAY = 3000;
    private RecyclerView mSearchResultRecylerView;
    private SearchAdapter mSearchAdapter;
    /**
     * The last submitted term, sent back to the caller along with the page.
     */
    private String termSearched = "";

    /**
     * Each call replaces the pending result, so the last setResult before finish is the one the
     * caller receives.
     */
    private void setSearchResult(int position, String term) {
        Intent searchResults = new Intent();
        searchResults.putExtra("pagePosition", position);
        searchResults.putExtra("", term);
        setResult(RESULT_OK, searchResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentResultView(this.getLayoutInflater().inflate(R.layout.activity_search_reader, null));
        mSearchResultRecylerView = (RecyclerView) findViewById(R.id.recycler_view_search_result);
        Intent intent = getIntent();
        termSearched = intent.getStringExtra("");
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSearchResultRecylerView.setLayoutManager(llm);
        if (VPStringUtilities.checkString(termSearched, 1)) {
            mSearchView.setQuery(termSearched, false);
            onQueryTextSubmit(termSearched);
        } else {
            mSearchView.setQueryHint(getResources().getString(R.string.search_box_hint));
        }
        setNoResultFoundMessageText(R.string.search_no_result);
    }


    private View.OnClickListener mOnSearchItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped row carries its page position as an Integer tag. That position is
            // returned with the current term, and the activity closes.
            setSearchResult((Integer) v.getTag(R.id.TAG_PAGE_POSITION), termSearched);
            ReaderSearchActivity.this.finish();
        }
    };

    @Override
    protected boolean onQueryTextSubmit(String query) {
        XRLog.d("onQueryTextSubmit: " + query);
        // Queries shorter than three characters are ignored: "ab" leaves the results unchanged,
        // while "abc" runs a search.
        if (query == null || query.length() < 3)
            return true;

        showProgress();
        termSearched = query;
        // The result is reset to position -1 before searching, so leaving without a tap reports no
        // page but keeps the term.
        setSearchResult(-1, termSearched);
        IIssue issue = VPApplication.getInstance()
                .getIssueManager()
                .getIssue();
        VPApplication
                .getInstance()
                .getVPTracker2()
                .trackIssueTextSearch(issue.getCatalogItem(), query, SEARCH_EVENT_TRACK_DELAY);
        // The query is split on single spaces, so "red  car" gives "red", "" and "car", and all
        // three are passed on as tags.
        String[] searchTags = query.split(" ");
        ArrayList<String> newTags = new ArrayList<>();
        for (int i = 0; i < searchTags.length; i++) {
            newTags.add(searchTags[i]);
        }
        // Both lookups use the catalog id of the currently open issue with the same tag list.
        List<IArticleTerm> articleTermList = issue.getArticleTerms(issue.getCatalogItem().getId(), newTags);
        List<IPageTerm> pageTermList = issue.getPageTerms(issue.getCatalogItem().getId(), newTags);
        mSearchAdapter = new SearchAdapter(this, articleTermList, pageTermList, mOnSearchItemClickListener);
        mSearchResultRecylerView.setAdapter(mSearchAdapter);
        hideProgress();
        if (mSearchAdapter.getItemCount() == 0) {
            showNoResultFoundMessage();
        }

        VPUtilities.hideSoftInput(mSearchView);

        return true;
    }

    @Override
    protected void clearResults() {
        super.clearResults();
        // Clearing reports position -1 with an empty term.
        setSearchResult(-1, "");
        mSearchAdapter = new SearchAdapter(this, new ArrayList<IArticleTerm>(), new ArrayList<IPageTerm>(), mOnSearchItemClickListener);
        mSearchResultRecylerView.setAdapter(mSearchAdapter);
    }
}
