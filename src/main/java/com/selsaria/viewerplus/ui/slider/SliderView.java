/*
 * Builds the popup page slider for the open issue. It inflates a layout that holds a horizontal
 * pager and a section tab bar, turns each run of consecutive articles that share a section id into
 * one page range, and adds one tab per range. Selecting a tab scrolls the pager to that range's
 * first page. The issue is read from the application's issue manager during construction, so an
 * issue must be open before this view is created.
 */
package com.selsaria.viewerplus.ui.slider;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.SectionWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.slider.views.HorizontalSlidePage;

import java.util.ArrayList;
import java.util.List;

public class SliderView extends LinearLayout {

    private TabLayout sectionsContainer;
    private HorizontalSlidePage slidePages;
    private List<IArticle> articles;
    private List<SectionWrapper> sectionsList;
    /**
     * Holds the section found for the first sectioned article only; later sections are looked up
     * inline.
     */
    private ISection sectionForId;
    /**
     * Holds the ranges in tab order: index i is the range for tab i, which the tab listener uses
     * to pick the target page.
     */
    private List<ISection> sectionIdList;

    public SliderView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.popup_slider, this);
        slidePages = (HorizontalSlidePage) findViewById(R.id.horizontal_slide_page);
        sectionsContainer = (TabLayout) findViewById(R.id.tab_layout_category_bar);

        long catalogIsssueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        articles = VPApplication.getInstance().getIssueManager().getIssue().getArticles(catalogIsssueId);
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        List<IPage> issuePages = VPApplication.getInstance().getIssueManager().getIssue().getPages(catalogIsssueId);
        // The list is passed through getPages again with 0, and the last entry of the result gives
        // lastPage. An empty result makes get(-1) throw here.
        issuePages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issuePages, 0);
        int lastPage = issuePages.get(issuePages.size() - 1).getPosition();

        XRLog.d("articles.size(): " + articles.size());

        sectionsList = new ArrayList<>();
        sectionIdList = new ArrayList<>();
        SectionWrapper sectionWrapper = null;

        // Articles are walked in list order, and a range closes only when the section id changes.
        // Two groups with the same id, split by another section, therefore give two ranges and two
        // tabs. Articles without a section id are skipped and leave the current range open.
        for (IArticle a : articles) {
            if (a.getSectionId() == null) {
                continue;
            }
            if (sectionWrapper == null) {
                sectionForId = issue.getSectionsForId(a.getSectionId());
                sectionWrapper = new SectionWrapper();
                sectionWrapper.setSectionId(a.getSectionId());
                if (sectionForId != null) {
                    sectionWrapper.setTitle(sectionForId.getTitle());
                }
                sectionWrapper.setFirstPage(a.getFirstPage());
            } else if (sectionWrapper.getSectionId().compareTo(a.getSectionId()) != 0) {
                // Closes the range on the page before the next section starts. If that page would
                // not pass the range's first page, the range ends on the next section's first page
                // instead. Example: first page 4 and next start 10 give last page 9; next start 5
                // gives 4 <= 4, so the last page is 5.
                if (a.getFirstPage() - 1 <= sectionWrapper.getFirstPage()) {
                    sectionWrapper.setLastPage(a.getFirstPage());
                } else {
                    sectionWrapper.setLastPage(a.getFirstPage() - 1);
                }
                sectionsList.add(sectionWrapper);
                sectionWrapper = new SectionWrapper();
                sectionWrapper.setSectionId(a.getSectionId());
                if (issue.getSectionsForId(a.getSectionId()) != null) {
                    sectionWrapper.setTitle(issue.getSectionsForId(a.getSectionId()).getTitle());
                } else {
                    XRLog.d("sectionsContainer GONE a.getSectionId(): " + a.getSectionId());
                }
                sectionWrapper.setFirstPage(a.getFirstPage());
            }
        }

        // The final range runs to the issue's last page. If no article has a section id, no range
        // and no tab is created.
        if (sectionWrapper != null) {
            sectionWrapper.setLastPage(lastPage);
            sectionsList.add(sectionWrapper);
        }

        sectionsContainer.removeAllTabs();
        for (int i = 0; i < sectionsList.size(); i++) {
            sectionsContainer.addTab(sectionsContainer.newTab().setText(sectionsList.get(i).getTitle()));
            XRLog.d("sectionsList: " + sectionsList.get(i).getSectionId() + " sectionsList.get(i).getTitle(): " + sectionsList.get(i).getTitle());
            sectionIdList.add(sectionsList.get(i));
        }

        sectionsContainer.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (slidePages != null) {
                    // Halves the first page because each pager item shows two pages, so a section
                    // starting on page 7 selects item 3.
                    slidePages.setCurrentItem(sectionIdList.get(tab.getPosition()).getFirstPage() / 2, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // One section or none hides the tab bar.
        if (sectionsList.size() <= 1) {
            sectionsContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Exposes the slide pager so callers can move it or listen to page changes.
     */
    public ViewPager getViewPager() {
        return slidePages;
    }
}
