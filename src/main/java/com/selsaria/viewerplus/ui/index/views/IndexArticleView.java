/*
 * Renders one entry of an issue index: the article's section header, title and teaser above a
 * horizontal strip of page previews. Either constructor inflates the layout into this view and
 * then calls init, which finds the child views, so setArticle and the header toggles are only
 * usable after construction. setArticle looks up the article's pages in the application's current
 * issue and hands them to an ImageIndexAdapter. showHeader and hideHeader let the caller decide
 * whether this entry shows the section header and its separator.
 */
package com.selsaria.viewerplus.ui.index.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.index.adapters.ImageIndexAdapter;

import java.util.ArrayList;
import java.util.List;

public class IndexArticleView extends LinearLayout {

    private TextView mArticleSection;
    private TextView mArticleTitle;
    private TextView mArticleTeaser;
    private View mArticleSeparator;
    private RecyclerView recyclerView;

    public IndexArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_index_article, this);
        init(context);
    }

    public IndexArticleView(Context context) {
        super(context);
        inflate(context, R.layout.view_index_article, this);
        init(context);
    }

    private void init(Context context) {
        mArticleSection = (TextView) this.findViewById(R.id.index_article_header);
        mArticleSeparator = this.findViewById(R.id.index_article_separator);
        mArticleTitle = (TextView) this.findViewById(R.id.index_article_title);
        mArticleTeaser = (TextView) this.findViewById(R.id.index_article_teaser);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_index_pages_preview);
        // Adapter changes do not change the strip's own size, so RecyclerView can skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Horizontal and not reversed, so previews scroll sideways in the order the page list
        // gives.
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setArticle(IArticle article, ISection section) {
        mArticleTitle.setText(article.getTitle());
        mArticleTeaser.setText(article.getTeaser());
        mArticleSection.setText(section.getTitle());
        // Pages are looked up by the article's issue id and article id in whichever issue is
        // currently loaded, and the result may be null.
        List<IPage> mPages = VPApplication.getInstance().getIssueManager().getIssue()
                .getPagesForArticleId(article.getIssueId(), article.getId());
        if (mPages != null){
            ImageIndexAdapter adapter = new ImageIndexAdapter(mPages);
            recyclerView.setAdapter(adapter);
        }
        else{
            // A null page list still gets an empty adapter, so a reused view drops the previews of
            // the article it showed before.
            recyclerView.setAdapter(new ImageIndexAdapter(new ArrayList<IPage>()));
        }
    }


    public void showHeader() {
        mArticleSection.setVisibility(VISIBLE);
        mArticleSeparator.setVisibility(VISIBLE);
    }

    public void hideHeader() {
        // GONE, unlike INVISIBLE, also frees the header's space, so the title moves up into it.
        mArticleSection.setVisibility(GONE);
        mArticleSeparator.setVisibility(GONE);
    }

}
