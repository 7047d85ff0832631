/*
 * Downloads issues through the newsstand against a ServerLink, then opens the archive from the
 * tray and reads its state from the views: one tab per magazine, and a grid of year headers
 * followed by issue labels. Each issue's popup menu opens with a tap on its cover. The tests pick
 * menu items by calling the popup's click listener through Robolectric's ShadowPopupMenu, then
 * check which activity starts. Deleting returns issues to FREE and changes the grid; in both tests
 * the tab bar is hidden once at most one magazine is left.
 */
package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.AppHost.awaitStarted;
import static com.selsaria.viewerplus.AppHost.find;
import static com.selsaria.viewerplus.download.DownloadSupport.WAIT_MS;
import static com.selsaria.viewerplus.download.DownloadSupport.confirm;
import static com.selsaria.viewerplus.download.DownloadSupport.issueView;
import static com.selsaria.viewerplus.download.DownloadSupport.shown;
import static com.selsaria.viewerplus.download.DownloadSupport.state;
import static com.selsaria.viewerplus.download.DownloadSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The archive lists the owned issues by magazine and year and reads, summarises and deletes them. */
public class ArchiveTest extends AppTest {

    @Test
    public void archiveListsOwnedIssuesPerMagazineByYearAndActsFromTheirMenu() throws Exception {
        // The link is closed by try-with-resources even when an assertion fails.
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            download(newsstand, "HW2401");
            download(newsstand, "TP2401");
            View archive = openArchive(newsstand);

            TabLayout tabs = archive.findViewById(R.id.tab_layout);
            // Two owned magazines give two tabs and a visible tab bar, while the grid lists only
            // the first tab's magazine: its 2024 header and one issue.
            assertEquals(Arrays.asList("Harbor Weekly", "Trails & Peaks"), tabTexts(tabs));
            assertTrue(shown(archive, R.id.container_tab_layout));
            assertEquals(Arrays.asList("2024", "Harbor Weekly 1/2024"), gridTexts(archive));

            // the menu of a downloaded issue: read, summary, delete
            Menu menu = menuOf(archive, "Harbor Weekly 1/2024");
            assertTrue(menu.findItem(R.id.read_action).isVisible());
            // The download item is hidden because the issue is already downloaded.
            assertFalse(menu.findItem(R.id.download_action).isVisible());
            assertTrue(menu.findItem(R.id.summary_action).isVisible());
            assertTrue(menu.findItem(R.id.delete_action).isVisible());
            choose(R.id.read_action);
            Intent read = awaitStarted(VPApplication.getInstance().getVPClassLoader().getReaderActivityClass(), WAIT_MS);
            // 1001 is the id of HW2401, the same id whose PDF pages the second test checks after
            // deletion.
            assertEquals(1001L, read.getLongExtra(ReaderActivity.EXTRA_ISSUE_ID, -1));
            // The menu is reopened before each choice because choose always acts on the latest
            // popup.
            menuOf(archive, "Harbor Weekly 1/2024");
            choose(R.id.summary_action);
            assertEquals(1001L, awaitStarted(SummaryActivity.class, WAIT_MS).getLongExtra(SummaryActivity.EXTRA_ISSUE_ID, -1));

            menuOf(archive, "Harbor Weekly 1/2024");
            choose(R.id.delete_action);
            // With HW2401 gone, one magazine is left, so one tab remains and the grid switches to
            // that magazine's issue.
            assertTrue(AppHost.runUntil(() -> tabs.getTabCount() == 1, WAIT_MS));
            assertEquals(IssueState.FREE, state("HW2401"));
            assertTrue(AppHost.runUntil(() -> gridTexts(archive).equals(Arrays.asList("2024", "Trails & Peaks January")), WAIT_MS));
            assertFalse(shown(archive, R.id.container_tab_layout));
        }
    }

    @Test
    public void severalIssuesSelectedTogetherAreDeletedTogether() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            download(newsstand, "HW2401");
            download(newsstand, "HW24P1");
            View archive = openArchive(newsstand);
            // Within 2024, the pocket issue is listed before the numbered one.
            assertEquals(Arrays.asList("2024", "Harbor Weekly Pocket 1", "Harbor Weekly 1/2024"), gridTexts(archive));

            // A long click starts selection; the plain click that follows adds the second cover
            // instead of opening a menu.
            assertTrue(cover(archive, "Harbor Weekly 1/2024").performLongClick());
            assertTrue(cover(archive, "Harbor Weekly Pocket 1").performClick());
            // The condition is never true, so this only runs the loop for 200 ms to let the
            // selection bar appear.
            AppHost.runUntil(() -> false, 200);
            // The delete action is searched over the whole window, since the selection bar lies
            // outside the archive view; only a shown view counts.
            View delete = find(newsstand.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.action_delete && v.isShown());
            assertNotNull("no delete in the selection bar", delete);
            delete.performClick();
            confirm();

            assertTrue(AppHost.runUntil(() -> shown(archive, R.id.container_no_content_items), WAIT_MS));
            assertEquals(IssueState.FREE, state("HW2401"));
            assertEquals(IssueState.FREE, state("HW24P1"));
            // The PDF pages of both deleted issues, ids 1001 and 1003, must be gone.
            assertEquals(0, DownloadSupport.pdfPages(1001L).size() + DownloadSupport.pdfPages(1003L).size());
            assertFalse(shown(archive, R.id.container_tab_layout));
        }
    }

    private static void download(Activity newsstand, String issueCode) throws Exception {
        // Taps the issue's download button and waits until its view reports DOWNLOADED.
        MainIssueView view = issueView(newsstand, issueCode);
        tap(view, R.id.download_button);
        assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
    }

    /** Opens the archive from the tray and returns its view once the grid is filled. */
    private static View openArchive(Activity newsstand) throws Exception {
        // The tray entry is found by its "archive" tag. The fragment is then looked up by a tag
        // taken from a string resource, and the grid must hold more than one row, such as a header
        // and at least one issue.
        View item = find(newsstand.getWindow().getDecorView(), View.class, v -> "archive".equals(v.getTag()));
        assertNotNull("no archive in the tray", item);
        item.performClick();
        String tag = newsstand.getString(R.string.fragment_archive_name);
        View[] archive = new View[1];
        assertTrue(AppHost.runUntil(() -> {
            Fragment fragment = ((FragmentActivity) newsstand).getSupportFragmentManager().findFragmentByTag(tag);
            archive[0] = fragment != null ? fragment.getView() : null;
            return archive[0] != null && gridTexts(archive[0]).size() > 1;
        }, WAIT_MS));
        return archive[0];
    }

    /** Year headers and issue labels of the grid, in order. */
    private static List<String> gridTexts(View archive) {
        // Header rows carry section_text and issue rows the issue label. Only the children
        // currently attached to the grid are read.
        RecyclerView grid = archive.findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView text = row.findViewById(R.id.section_text);
            if (text == null) {
                text = row.findViewById(R.id.view_purchased_issue_label);
            }
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static List<String> tabTexts(TabLayout tabs) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    private static View cover(View archive, String label) {
        // Returns the cover view of the first issue row whose label equals the given text, and
        // fails the test with an AssertionError if none does.
        RecyclerView grid = archive.findViewById(R.id.recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.view_purchased_issue_label);
            if (text != null && label.contentEquals(text.getText())) {
                return grid.getChildAt(i).findViewById(R.id.view_purchased_issue_cover);
            }
        }
        throw new AssertionError(label + " not in the archive");
    }

    /** Taps the cover of the issue and returns the menu it opens. */
    private static Menu menuOf(View archive, String label) {
        // performClick returns true only when a click listener handled the tap; the menu returned
        // is the most recent popup.
        assertTrue(cover(archive, label).performClick());
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static void choose(int itemId) {
        // Calls the popup's item listener directly instead of clicking a menu view; true means the
        // listener handled the item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId)));
    }
}
