/*
 * Checks that each action on an issue view reaches its screen or the store with the data that
 * screen reads. One test downloads HW2401, then taps Read, Summary and a card's All issues option.
 * For each, it waits with awaitStarted for the intent the tap asked for and starts the activity
 * from it, to see the screen accept that data. The other test taps Subscribe and Purchase on the
 * paid HW2402, where the store refuses the purchase.
 */
package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.AppHost.awaitStarted;
import static com.selsaria.viewerplus.AppHost.startActivity;
import static com.selsaria.viewerplus.download.DownloadSupport.WAIT_MS;
import static com.selsaria.viewerplus.download.DownloadSupport.issueView;
import static com.selsaria.viewerplus.download.DownloadSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.KioskMonoheadActivity;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPClassLoaderInterface;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each action of an issue view starts its screen or service with what that screen reads. */
public class IssueActionsTest extends AppTest {

    @Test
    public void readSummaryAndAllIssuesOpenTheirScreensOnTheIssue() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            VPClassLoaderInterface screens = VPApplication.getInstance().getVPClassLoader();
            MainIssueView view = issueView(newsstand, "HW2401");
            // Read and Summary are offered only for a downloaded issue, so the download must
            // finish first.
            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));

            tap(view, R.id.read_button);
            Intent read = awaitStarted(screens.getReaderActivityClass(), WAIT_MS);
            // The reader gets the issue id, the app id and preview set to false.
            assertEquals(1001L, read.getLongExtra(ReaderActivity.EXTRA_ISSUE_ID, -1));
            assertEquals(AppHost.appId(), read.getStringExtra(ReaderActivity.EXTRA_APP_ID));
            assertFalse(read.getBooleanExtra(ReaderActivity.EXTRA_PREVIEW, false));
            Activity reader = startActivity(read);
            // A condition that is never true just lets the app run for 500 ms. That is long enough
            // for a reader refusing its extras to finish itself.
            AppHost.runUntil(() -> false, 500);
            assertFalse("the reader did not take the issue", reader.isFinishing());

            tap(view, R.id.summary_button);
            Activity summary = startActivity(awaitStarted(screens.getIssueSummaryActivityClass(), WAIT_MS));
            // The summary's content is waited for, because the screen may render it after
            // starting.
            assertTrue(AppHost.runUntil(() -> screen(summary).contains("[Harbor news]"), WAIT_MS));
            assertTrue(screen(summary).contains("[Harbor Weekly 1/2024]"));

            // "All issues" of a kiosk card: the newsstand of that magazine only
            IssueCardView card = new IssueCardView(newsstand);
            card.setItem(AppHost.appId(), view.getItem());
            card.findViewById(R.id.issue_options_menu).performClick();
            PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.all_issues_option));
            Activity magazine = startActivity(awaitStarted(KioskMonoheadActivity.class, WAIT_MS));
            ViewPager[] covers = new ViewPager[1];
            // The magazine screen's pager is accepted only once its adapter has issues, so the
            // loop below checks a non-empty list.
            assertTrue(AppHost.runUntil(() -> (covers[0] = AppHost.find(magazine.getWindow().getDecorView(), ViewPager.class,
                    p -> p.getAdapter() instanceof SmartphoneIssuePagerAdapter && p.getAdapter().getCount() > 0)) != null, WAIT_MS));
            SmartphoneIssuePagerAdapter issues = (SmartphoneIssuePagerAdapter) covers[0].getAdapter();
            for (int i = 0; i < issues.getCount(); i++) {
                // Every cover shown belongs to the magazine "harbor" only.
                assertEquals("harbor", issues.getCatalogItem(i).getMagazineId());
            }
        }
    }

    @Test
    public void subscribeOpensTheSubscriptionsAndBuyIsRefusedByTheStore() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            // Copy-on-write because the receiver writes to it while the wait condition reads it.
            List<String> refused = new CopyOnWriteArrayList<>();
            new SinglePurchaseFailedReceiver() {
                @Override
                public void onSinglePurchaseFailed(String sku) {
                    refused.add(sku);
                }
            }.registerReceiver(newsstand);
            MainIssueView view = issueView(newsstand, "HW2402");

            tap(view, R.id.subscribe_button);
            Activity subscriptions = startActivity(awaitStarted(
                    VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass(), WAIT_MS));
            // Runs the app 300 ms so a subscription screen that would finish itself has time to do
            // so.
            AppHost.runUntil(() -> false, 300);
            assertFalse(subscriptions.isFinishing());

            tap(view, R.id.purchase_button);
            // The store refuses the single purchase, and the refusal is broadcast with the item's
            // SKU.
            assertTrue(AppHost.runUntil(() -> refused.contains(view.getItem().getSku()), WAIT_MS));
            assertEquals(newsstand.getString(R.string.store_error), ShadowToast.getTextOfLatestToast());
            assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
            // peekNextStartedService finds nothing, so no download service was started for the
            // refused purchase.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        }
    }

    /**
     * Wraps the checked exception of showScreen so screen can be called inside runUntil lambdas.
     */
    private static String screen(Activity activity) {
        try {
            return AppHost.showScreen(activity, "download-" + activity.getClass().getSimpleName());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
