/*
 * Walks from launch to an article: the newsstand's cover pager is moved to the free issue and its
 * summary button is tapped. The captured SummaryActivity intent must carry issue 1001 and the app
 * id, and once started, its screen text must list sections and articles in order. Tapping one
 * article's row must then yield a rich-text intent for issue 1001 with a positive article id.
 */
package com.selsaria.viewerplus.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.hearstcommons.VPHearstRichTextActivity;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

import org.junit.Test;

/** An issue's summary lists its sections and articles and opens one. */
public class SummaryTest extends AppTest {

    @Test
    public void theSummaryButtonListsTheSectionsAndArticlesOfTheIssue() throws Exception {
        Activity newsstand = AppHost.launchApp();
        // swipe the newsstand's covers to the free issue and tap its summary button
        ViewPager covers = newsstand.findViewById(R.id.smartphone_cover_view);
        SmartphoneIssuePagerAdapter adapter = (SmartphoneIssuePagerAdapter) covers.getAdapter();
        // No break: with no matching cover the pager stays where it is, no page matches in the
        // search below, and the test fails at the visibility check.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (SavedSupport.FREE_ISSUE.equals(adapter.getCatalogItem(i).getIssueCode())) {
                covers.setCurrentItem(i, false);
            }
        }
        SavedSupport.settle();
        View summaryButton = null;
        // A ViewPager's children are only its attached pages, in no fixed order, so the free
        // issue's page is picked by its item, not by index.
        for (int i = 0; i < covers.getChildCount(); i++) {
            View page = covers.getChildAt(i);
            if (page instanceof MainIssueView && SavedSupport.FREE_ISSUE.equals(((MainIssueView) page).getItem().getIssueCode())) {
                summaryButton = page.findViewById(R.id.summary_button);
            }
        }
        assertEquals(View.VISIBLE, summaryButton.getVisibility());
        summaryButton.performClick();

        Intent intent = AppHost.awaitStarted(SummaryActivity.class, 20000);
        // The -1 default makes a missing extra fail the comparison instead of passing unnoticed.
        assertEquals(1001L, intent.getLongExtra(SummaryActivity.EXTRA_ISSUE_ID, -1));
        assertEquals(AppHost.appId(), intent.getStringExtra(SummaryActivity.EXTRA_APP_ID));
        Activity summary = AppHost.startActivity(intent);
        // This text is also the assertion message below, so a failure prints what was actually
        // shown.
        String shown = SavedSupport.screen(summary, "summary");
        // each section's title heads its first article only
        assertTrue(shown, shown.contains("[Harbor Weekly] [Harbor Weekly 1/2024] [Harbor news] [The lighthouse returns] [ - Mara Quint]"
                + " [After two winters dark, the old light turns again.] [Ferry timetable changes] [ - Tom Brill]"
                + " [Earlier crossings from March.] [Life on the quay] [The fish market reopens] [ - Lena Sorrow]"));

        // a tap on an article opens its text
        View row;
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        summary.getWindow().getDecorView().findViewsWithText(found, "The fish market reopens", View.FIND_VIEWS_WITH_TEXT);
        // Climbs to the RecyclerView's direct child, the whole list row, and clicks that instead
        // of the matched text view, since performClick runs only the clicked view's own listener.
        for (row = found.get(0); !(row.getParent() instanceof android.support.v7.widget.RecyclerView); ) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent article = AppHost.awaitStarted(VPHearstRichTextActivity.class, 20000);
        assertEquals(1001L, article.getLongExtra("RICHTEXT_ISSUE_ID", -1));
        assertTrue(article.getLongExtra("RICHTEXT_ARTICLE_ID", -1) > 0);
    }
}
