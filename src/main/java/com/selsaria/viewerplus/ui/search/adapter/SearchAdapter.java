/*
 * Lists search hits for the open issue: article hits first, grouped under section headers, then
 * page hits with thumbnails. The constructor resolves each article term to its article and section
 * through the application's issue manager. It groups the terms by section, sorts the sections,
 * flattens the groups into arts and records where each group starts. Positions below arts.size()
 * are article rows, and later positions index pages at position minus arts.size(). Every bound row
 * gets the shared click listener and a TAG_PAGE_POSITION tag holding a page number minus one.
 */
package com.selsaria.viewerplus.ui.search.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.search.holder.SearchViewArticleHolder;
import com.selsaria.viewerplus.ui.search.holder.SearchViewPageHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * getItemViewType picks one of these two types from the position.
     */
    private static final int ITEM_ARTICLE_TYPE = 1;
    private static final int ITEM_PAGE_TYPE = 2;

    private List<IPageTerm> pages;
    private LinkedList<IArticleTerm> arts;
    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * Holds the starting index of each section's block within arts. For example, sections holding
     * 2 and 3 articles give [0, 2].
     */
    private ArrayList<Integer> sectionIndex;

    public SearchAdapter(Context context, List<IArticleTerm> articles, List<IPageTerm> pages, View.OnClickListener onClickListener) {
        this.context = context;
        this.pages = pages;
        this.onClickListener = onClickListener;

        sectionIndex = new ArrayList<Integer>();
        LinkedHashMap<ISection, List<IArticleTerm>> map = new LinkedHashMap<>();
        LinkedList<ISection> sections = new LinkedList<>();

        // group the article terms by section, keeping the first-seen order of sections
        for(IArticleTerm atc : articles) {

            // The article is dereferenced right after this lookup, so each term's article id must
            // resolve in the current issue.
            IArticle a = VPApplication.getInstance().getIssueManager().getIssue().getArticleForId(VPApplication.getInstance()
                    .getIssueManager().getIssue().getCatalogItem().getId(), atc.getArticleId());

            ISection t = VPApplication.getInstance().getIssueManager().getIssue().getSectionsForId(a.getSectionId());

            // A section's first appearance creates its list and appends it to sections once, which
            // records first-seen order. A null section also works, because LinkedHashMap and
            // LinkedList accept null.
            if(map.get(t) == null) {
                List<IArticleTerm> sectionTerms = new ArrayList<>();
                map.put(t, sectionTerms);
                sections.add(t);
            }

            List<IArticleTerm> sectionTerms = map.get(t);
            sectionTerms.add(atc);
        }

        // Each group is its own list, so articles keep their input order inside a section; only
        // the sections are reordered.
        Collections.sort(sections, new SectionComparator());
        arts = new LinkedList<>();
        // Example: section S with 2 terms, then null with 1 term, gives sectionIndex [0, 2] and 3
        // entries in arts.
        for(ISection s : sections) {
            sectionIndex.add(arts.size());
            arts.addAll(map.get(s));
        }
    }

    private void printParkList(LinkedList<ISection> sections) {
        for(ISection s : sections) {
            XRLog.d("Park - section id: " + s.getSectionId() + " section title: " + s.getTitle() + " section first page: " + s.getFirstPage());
        }
    }

    private void printArticleList(List<IArticleTerm> articles, boolean before) {
        for(IArticleTerm atc : articles) {
            XRLog.d((before ? "Before - " : "After - ") + "ArticleId: " + atc.getArticleId() + " Name term: " + atc.getName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case ITEM_ARTICLE_TYPE:
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_search_result_item_article, parent, false);
                vh = new SearchViewArticleHolder(context, v1);
                break;
            case ITEM_PAGE_TYPE:
                View v2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_search_result_item_page, parent, false);
                vh = new SearchViewPageHolder(context, v2);
                break;
            // getItemViewType only yields the two types above, so positions from this adapter
            // never reach this branch.
            default:
                vh = null;
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case ITEM_ARTICLE_TYPE:
                SearchViewArticleHolder articleHolder = (SearchViewArticleHolder)holder;

                IArticle a = VPApplication.getInstance().getIssueManager().getIssue().getArticleForId(VPApplication.getInstance()
                        .getIssueManager().getIssue().getCatalogItem().getId(), arts.get(position).getArticleId());

                XRLog.d("IArticle a: " + a.toString());
                ISection t = VPApplication.getInstance().getIssueManager().getIssue().getSectionsForId(a.getSectionId());

                // The section header appears on the first row of each block. A null section is
                // labelled with the "other articles" string.
                if(sectionIndex.contains(position)) {//is the beginning of a new section (park)
                    if(t == null)//is the Other
                        articleHolder.section.setText(context.getResources().getString(R.string.search_other_articles));
                    else
                        articleHolder.section.setText(t.getTitle());
                    articleHolder.section.setVisibility(View.VISIBLE);
                }
                else {
                    articleHolder.section.setVisibility(View.GONE);
                }

                // The separator goes on the row just before another section starts. With
                // sectionIndex [0, 2], row 1 gets it.
                if(sectionIndex.contains(position+1) || position == arts.size())//is the end of a section
                    articleHolder.separator.setVisibility(View.VISIBLE);
                else
                    articleHolder.separator.setVisibility(View.GONE);

                // Author visibility is decided only inside this branch. Phones stack title and
                // author vertically; larger screens keep them on one line, with " - " prefixed to
                // the author.
                if(VPStringUtilities.checkString(a.getTitle(), 1)) {
                    articleHolder.title.setText(a.getTitle());
                    articleHolder.title.setVisibility(View.VISIBLE);

                    boolean hasAuthor = VPStringUtilities.checkString(a.getAuthor(), 1);

                    if(hasAuthor) {
                        if(VPUtilities.isSmartphone()) {
                            articleHolder.container.setOrientation(LinearLayout.VERTICAL);
                            articleHolder.author.setText(a.getAuthor());
                        }
                        else {
                            articleHolder.container.setOrientation(LinearLayout.HORIZONTAL);
                            articleHolder.author.setText(" - " + a.getAuthor());
                        }
                        articleHolder.author.setVisibility(View.VISIBLE);
                    }
                    else
                        articleHolder.author.setVisibility(View.GONE);
                }
                else
                    articleHolder.title.setVisibility(View.GONE);


                if(VPStringUtilities.checkString(a.getTeaser(), 1)) {
                    articleHolder.teaser.setText(a.getTeaser());
                    articleHolder.teaser.setVisibility(View.VISIBLE);
                }
                else
                    articleHolder.teaser.setVisibility(View.GONE);

                articleHolder.itemView.setOnClickListener(onClickListener);
                // Stores the article's first page minus one; for example, first page 5 is stored
                // as 4.
                articleHolder.itemView.setTag(R.id.TAG_PAGE_POSITION, a.getFirstPage() - 1);
                XRLog.d("a.getFirstPage(): " + (a.getFirstPage() - 1));
                break;

            case ITEM_PAGE_TYPE:
                SearchViewPageHolder pageHolder = (SearchViewPageHolder)holder;

                // Page rows are offset by the article count. With 3 articles, position 3 reads
                // pages.get(0).
                IPage p = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(VPApplication.getInstance()
                        .getIssueManager().getIssue().getCatalogItem().getId(), pages.get(position - arts.size()).getPageId());

                // Only the first page row shows the pages header. The separator above it appears
                // only when article rows come before it.
                if(position == arts.size()) {
                    pageHolder.header.setVisibility(View.VISIBLE);
                    if(arts.size() == 0)
                        pageHolder.separator.setVisibility(View.GONE);
                    else
                        pageHolder.separator.setVisibility(View.VISIBLE);
                }
                else {
                    pageHolder.header.setVisibility(View.GONE);
                    pageHolder.separator.setVisibility(View.GONE);
                }

                // When the page does not resolve, the row's container is hidden, but the header
                // and separator set above still apply.
                if (p != null) {
                    pageHolder.container.setVisibility(View.VISIBLE);

                    pageHolder.page.setText(context.getResources().getString(R.string.search_result_page, p.getPosition()));

                    // The thumbnail is decoded from its file synchronously while binding. If
                    // decoding fails, BitmapFactory returns null and the image view is cleared.
                    Bitmap bitmap = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager()
                            .getIssuePageRaster(p.getIssueId(), "30", p.getPosition()).toString());

                    pageHolder.cover.setImageBitmap(bitmap);

                    pageHolder.itemView.setOnClickListener(onClickListener);
                    pageHolder.itemView.setTag(R.id.TAG_PAGE_POSITION, p.getPosition() - 1);
                    XRLog.d("p.getPosition()" + (p.getPosition() - 1));
                }
                else {
                    XRLog.d("---> p is null");
                    pageHolder.container.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Article rows come first, then page rows. For example, 3 articles and 2 pages give 5
        // rows, with positions 3 and 4 being pages.
        return (arts != null || pages != null) ? (arts.size() + pages.size()) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position < arts.size() ? ITEM_ARTICLE_TYPE : ITEM_PAGE_TYPE;
    }

    /**
     * Orders sections with a null section last, then by ascending first page, with ties broken by
     * section id.
     */
    private class SectionComparator implements Comparator<ISection> {

        @Override
        public int compare(ISection a1, ISection a2) {

            // a null section (other articles) sorts last
            if(a1 == null)
                return 1;

            if(a2 == null)
                return -1;

            // Sections with the same id compare as equal whatever their first page.
            if (a1.getSectionId().compareTo(a2.getSectionId()) == 0)
                return 0;

            // order by first page, then by section id
            if (a1.getFirstPage() < a2.getFirstPage())
                return -1;

            if (a1.getFirstPage() > a2.getFirstPage())
                return 1;

            if (a1.getSectionId().compareTo(a2.getSectionId()) < 0)
                return -1;

            return 1;
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }
}
