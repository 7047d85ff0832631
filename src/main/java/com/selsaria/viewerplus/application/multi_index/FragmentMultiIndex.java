/*
 * Shows an issue's index as an articles list and, when the layout has one, a sections list kept in
 * step with it. Sections are fetched and sorted first, then each section's articles are appended
 * in that order, so a section's articles are contiguous and lookups can scan linearly. Tapping a
 * section scrolls the articles to its first entry; when the articles stop scrolling, the top
 * article's section is scrolled to and selected. The shared sectionClicked flag stops a
 * section-driven article scroll from pushing the sections back. Tapping a fully visible article
 * broadcasts a request to open its first page.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FragmentMultiIndex extends VPFragment {

    RecyclerView articlesRecyclerView;
    RecyclerView sectionsRecyclerView;
    List<ISection> sectionsList;
    List<IArticle> articlesList;
    IndexSectionsAdapter sectionAdapter;
    RecyclerView.OnScrollListener sectionScrollListener;
    RecyclerView.OnScrollListener articlesScrollListener;
    /**
     * Set when a section tap or the initial jump drives the article scroll; articlesScrollListener
     * consumes it at the next idle so that scroll does not move the sections list back.
     */
    Boolean sectionClicked;
    /**
     * Section to open at; -1 is treated as no initial section.
     */
    Long currentSectionID;
    RecyclerItemClickListener sectionClickListener;
    /**
     * Section index computed by articlesScrollListener and read by sectionScrollListener once the
     * sections list settles.
     */
    int sectionPosition;
    StickyRecyclerHeadersDecoration headersDecor;

    /**
     * Sets the section order, which in turn sets the article order built in loadArticles.
     */
    private SectionPageComparator mSectionPageComparator = new SectionPageComparator();

    public FragmentMultiIndex() {
        sectionClicked = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundle.getLong yields 0, not -1, when the key is absent, so a missing argument still
        // triggers a lookup for section id 0.
        currentSectionID = getArguments().getLong("CURRENT_SECTION_ID");

        View layoutView = inflater.inflate(R.layout.fragment_multi_index, container, false);

        // Must run before the adapters are built, because it fills both sectionsList and
        // articlesList.
        loadArticles();
        articlesRecyclerView = (RecyclerView) layoutView.findViewById(R.id.articles_recyclerview);
        IndexArticlesAdapterExtended articleAdapter = new IndexArticlesAdapterExtended(getActivity().getApplicationContext());
        articleAdapter.addAll(articlesList);
        articlesRecyclerView.setAdapter(articleAdapter);
        articlesRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));

        // The decoration caches header views; the observer below invalidates them on every
        // onChanged, which each adapter mutation triggers through notifyDataSetChanged.
        headersDecor = new StickyRecyclerHeadersDecoration(articleAdapter);
        articlesRecyclerView.addItemDecoration(headersDecor);
        articleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        // Can be null when the inflated layout has no sections list; then only the articles are
        // scrolled, in the else branch.
        sectionsRecyclerView = (RecyclerView) layoutView.findViewById(R.id.sections_recyclerview);

        articlesRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Example: with items 3 to 7 fully visible, a tap on a half-shown item 8
                        // does nothing; when no item is fully visible both bounds are -1 and no
                        // tap opens anything.
                        LinearLayoutManagerWithSmoothScroller layoutManager = (LinearLayoutManagerWithSmoothScroller) articlesRecyclerView.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

                        // Only open articles that are completely visible
                        if (firstVisiblePosition == position
                                || lastVisiblePosition == position
                                || (firstVisiblePosition < position && position < lastVisiblePosition)) {
                            // The position indexes articlesList directly, which matches the
                            // adapter because the adapter was filled from this same list.
                            GotoPageReceiver.sendBroadcast(getActivity().getApplicationContext(),
                                                           VPApplication.getInstance().getIssueManager().getCurrentAppId(),
                                                           articlesList.get(position).getIssueId(),
                                                           articlesList.get(position).getId(),
                                                           articlesList.get(position).getFirstPage());
                        }
                    }
                })
                                           );

        if (sectionsRecyclerView != null) {

            sectionAdapter = new IndexSectionsAdapter(getActivity().getApplicationContext(), sectionsList);
            sectionsRecyclerView.setAdapter(sectionAdapter);
            sectionsRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
            // Needs sectionAdapter and both recycler views assigned, since the listeners it builds
            // use all three.
            setListeners();

            if (currentSectionID != -1) {
                int sectionPos = getSectionPosition(currentSectionID);

                // A position of 0 or a section that is not found (-1) skips the initial jump.
                if (sectionPos > 0) {
                    // One-shot listener: it waits for the sections scroll to settle so the row at
                    // sectionPos is laid out, then clicks it, scrolls the articles and removes
                    // itself.
                    sectionsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                RecyclerView.LayoutManager layoutManager = sectionsRecyclerView.getLayoutManager();
                                View centerView = ((LinearLayoutManagerWithSmoothScroller)layoutManager).findViewByPosition(sectionPos);

                                // Set before the article scroll starts so the article idle
                                // callback resets the flag instead of re-syncing sections.
                                sectionClicked = true;

                                // getChildAt takes an index among attached children, not an
                                // adapter position, so the view is converted with indexOfChild
                                // first.
                                int position = sectionsRecyclerView.indexOfChild(centerView);
                                sectionsRecyclerView.getChildAt(position).performClick();
                                int articlePosition = getFirstArticleSectionPosition(currentSectionID);
                                articlesRecyclerView.smoothScrollToPosition(articlePosition);
                                sectionsRecyclerView.removeOnScrollListener(this);
                            }
                        }
                    });

                    sectionsRecyclerView.smoothScrollToPosition(sectionPos);
                }
            }
        } else if (currentSectionID != -1) {
            // Without a sections list, only the articles move to the section's first article.
            int firstArticleSectionPosition = getFirstArticleSectionPosition(currentSectionID);
            articlesRecyclerView.smoothScrollToPosition(firstArticleSectionPosition);
        }
        return layoutView;
    }

    /**
     * Builds the two-way sync; sectionScrollListener is not attached here but added on demand
     * after each article idle, and it removes itself after one idle.
     */
    private void setListeners() {
        sectionScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The holder is null when that row is not laid out, in which case no row is
                    // marked selected.
                    RecyclerView.ViewHolder holder = sectionsRecyclerView.findViewHolderForAdapterPosition(sectionPosition);
                    if (holder != null) {
                        sectionAdapter.onItemSelected(holder, sectionPosition);
                    }

                    sectionsRecyclerView.removeOnScrollListener(this);
                }
            }
        };

        articlesScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // True means this idle ended a section-driven scroll; the flag is cleared and
                    // the sections list is left alone.
                    if (sectionClicked == false) {
                        LinearLayoutManagerWithSmoothScroller layoutManager = (LinearLayoutManagerWithSmoothScroller) articlesRecyclerView.getLayoutManager();

                        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

                        // findFirstCompletelyVisibleItemPosition can be -1 when no item is fully
                        // visible, so the first partly visible item is used instead.
                        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        }
                        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        IArticle article = articlesList.get(firstVisiblePosition);

                        // Example: if the top article belongs to the third sorted section,
                        // sectionPosition becomes 2 and the sections list scrolls there.
                        sectionPosition = getSectionPosition(article.getSectionId());

                        // Attached before scrolling so the idle state of this scroll is caught.
                        sectionsRecyclerView.addOnScrollListener(sectionScrollListener);
                        sectionsRecyclerView.smoothScrollToPosition(sectionPosition);
                    } else {
                        sectionClicked = false;
                    }
                }
            }
        };

        articlesRecyclerView.addOnScrollListener(articlesScrollListener);

        sectionClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                sectionsRecyclerView.smoothScrollToPosition(position);

                // Example: tapping the section at index 2 whose first article is at 5 scrolls the
                // articles to 5; their idle callback then only clears this flag.
                sectionClicked = true;

                ISection section = sectionsList.get(position);
                int articlePosition = getFirstArticleSectionPosition(section.getSectionId());
                articlesRecyclerView.smoothScrollToPosition(articlePosition);
            }
        });

        sectionsRecyclerView.addOnItemTouchListener(sectionClickListener);
    }

    /**
     * Returns the index of the first article in the given section; the counter rises before the
     * test, so a match at index 0 gives 0. With no match it ends at the last index (list size -
     * 1), and an empty list gives -1.
     */
    private int getFirstArticleSectionPosition(Long id) {
        int firstArticlePosition = -1;

        for (IArticle article : articlesList) {
            firstArticlePosition++;
            if (article.getSectionId().equals(id)) {
                break;
            }
        }

        return firstArticlePosition;
    }

    /**
     * Linear search over the sorted sections; returns -1 when absent. sectionId must be non-null
     * because compareTo is called on it.
     */
    private int getSectionPosition(Long sectionId) {
        int position = 0;
        for (ISection section : sectionsList) {
            if (sectionId.compareTo(section.getSectionId()) == 0) {
                return position;
            }

            position++;
        }

        return -1;
    }

    private void loadArticles() {
        loadSections();

        // The local list shadows the field and is assigned to it only once it is fully built.
        List<IArticle> articlesList = new LinkedList<IArticle>();

        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        Long appId = issueManager.getIssue().getCatalogItem().getId();

        for (ISection section : sectionsList)
        {
            // Appending per section in sorted order keeps each section's articles together, which
            // getFirstArticleSectionPosition and the adapter's last-article marks rely on.
            articlesList.addAll(issueManager.getIssue().getArticlesForSectionId(appId, section.getSectionId()));
        }

        this.articlesList = articlesList;
    }

    private void loadSections() {
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        Long appId = issueManager.getIssue().getCatalogItem().getId();
        List<ISection> sections = issueManager.getIssue().getSections(appId);
        // Collections.sort reorders the list returned by getSections itself.
        Collections.sort(sections, mSectionPageComparator);

        this.sectionsList = sections;
    }

    @Override
    public String getName() {
        return FragmentMultiIndex.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.VIEWER_INDEX;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // notifyDataSetChanged fires the observer set in onCreateView, so sticky headers are
        // rebuilt after a rotation.
        articlesRecyclerView.getAdapter().notifyDataSetChanged();
    }
}
