/*
 * Binds article rows and sticky section headers for the multi-index list. Articles come from the
 * inherited getItem, and the inherited lastArticles map, keyed by position, marks which rows close
 * a group. Rows are grouped under headers by section id. A header binds by looking up that section
 * in the application's current issue. On phones it also shows the section's first page and a
 * thumbnail loaded from that page's raster file. The phone or tablet branch in
 * onCreateHeaderViewHolder and the one in HeaderViewHolder both test VPUtilities.isTablet, so the
 * two must stay in step.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class IndexArticlesAdapterExtended extends IndexArticlesAdapter<IndexArticlesAdapterExtended.ArticleViewHolder> implements StickyRecyclerHeadersAdapter<IndexArticlesAdapterExtended.HeaderViewHolder> {

    /**
     * Used only to resolve the "page" string for phone headers.
     */
    Context context;

    public IndexArticlesAdapterExtended(Context context) {
        super();
        this.context = context;
    }

    @Override
    public IndexArticlesAdapterExtended.ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the layout's root to be a LinearLayout. Passing parent with false
        // gives the RecyclerView's layout params without attaching the view, because the
        // RecyclerView attaches rows itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_multi_index_article, parent, false);
        return new IndexArticlesAdapterExtended.ArticleViewHolder(v) {};
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder viewHolder, int position) {
        IArticle article = getItem(position);
        viewHolder.viewTitle.setText(article.getTitle());
        viewHolder.viewPageNumber.setText(Integer.toString(article.getFirstPage()));
        // Boolean.TRUE.equals treats a missing or null entry as false, so only positions marked
        // true get the bottom decoration. For example, if lastArticles holds {4: true}, position 4
        // hides its divider and position 5 shows one. Both branches set both views because holders
        // are recycled across positions.
        if (Boolean.TRUE.equals(lastArticles.get(position))) {
            viewHolder.viewDivider.setVisibility(View.GONE);
            viewHolder.articleDecorationBottom.setVisibility(View.VISIBLE);
        } else {
            viewHolder.viewDivider.setVisibility(View.VISIBLE);
            viewHolder.articleDecorationBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent articles with the same section id share one sticky header. A new header starts
        // wherever the id changes.
        return getItem(position).getSectionId();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v;
        // The tablet layout holds only a title. The phone layout reuses the section row, which has
        // a thumbnail and a page label.
        if (VPUtilities.isTablet())
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_multi_index_header, parent, false);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_multi_index_section, null);
        // The inflated view must contain the ids that HeaderViewHolder looks up for the same
        // device type, or its fields stay null.
        return new HeaderViewHolder(v) {};
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int position) {
        // Assumes an issue is loaded in the issue manager and that it has a section for this
        // article's section id.
        ISection section = VPApplication.getInstance().getIssueManager().getIssue().getSectionsForId(getItem(position).getSectionId());
        viewHolder.sectionName.setText(section.getTitle());
        // Only the phone layout has these views; on tablets sectionFirstPage and imageView are
        // null.
        if (!VPUtilities.isTablet()) {
            viewHolder.sectionFirstPage.setText(context.getResources().getString(R.string.page) + " " + section.getFirstPage());
            Long issueCatalogId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
            String path = VPApplication.getInstance().getFileManager().
                    getIssuePageRaster(issueCatalogId, "30", section.getFirstPage()).getAbsolutePath();
            // The placeholder is set before the asynchronous load so a recycled header does not
            // briefly show another section's image.
            viewHolder.imageView.setImageResource(R.drawable.issue_placeholder);
            ImageLoader.getInstance().displayImage("file://" + path, viewHolder.imageView);
        }
    }

    /**
     * Which fields get set depends on device type: on tablets only sectionName is set.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView sectionName;
        TextView sectionFirstPage;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            if (VPUtilities.isTablet()) {
                sectionName = (TextView) itemView.findViewById(R.id.index_article_header);
            } else {
                imageView = (ImageView) itemView.findViewById(R.id.index_thumbnail);
                sectionName = (TextView) itemView.findViewById(R.id.index_section_name);
                sectionFirstPage = (TextView) itemView.findViewById(R.id.index_section_page);
            }
        }
    }

    /**
     * Looks up the row's child views once per holder, so each bind only sets their values.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView viewTitle;
        TextView viewPageNumber;
        View viewDivider;
        LinearLayout articleDecorationBottom;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            viewTitle = (TextView) itemView.findViewById(R.id.article_title);
            viewPageNumber = (TextView) itemView.findViewById(R.id.article_page_number);
            viewDivider = itemView.findViewById(R.id.view_divider);
            articleDecorationBottom = (LinearLayout) itemView.findViewById(R.id.index_article_decoration_bottom);
        }
    }
}
