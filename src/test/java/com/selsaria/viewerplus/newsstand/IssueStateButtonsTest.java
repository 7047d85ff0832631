package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Issue 8 rule: the selected issue's buttons follow its state (free, paid, downloading, downloaded). */
public class IssueStateButtonsTest extends AppTest {

    private static final int[] BUTTONS = {R.id.preview_button, R.id.purchase_button, R.id.subscribe_button,
            R.id.download_button, R.id.read_button, R.id.interrupt_button, R.id.delete_button, R.id.summary_button};

    private final ExecutorService mWorkers = Executors.newCachedThreadPool();
    private final List<Runnable> mHeld = new ArrayList<>();
    private boolean mHolding;

    @After
    public void stopWorkers() {
        mWorkers.shutdown();
    }

    @Test
    public void buttonsFollowTheIssueState() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        PanelNewsstandTest.choosePanel(newsstand, 1);

        MainIssueView free = Screens.cover(newsstand, "HW2401");
        assertEquals(IssueState.FREE, free.getCurrentState());
        assertEquals("download=Download summary", buttons(free));

        // The paid issue has preview pages; the billing stand-in sells nothing, so it stays for sale.
        MainIssueView paid = Screens.cover(newsstand, "HW2402");
        assertEquals(IssueState.NOT_PURCHASED, paid.getCurrentState());
        assertEquals("preview purchase=Buy subscribe=Subscribe summary", buttons(paid));

        // While the download waits for its worker the issue is downloading: reading and deleting wait, cancelling is offered.
        holdBackgroundWork();
        free.findViewById(R.id.download_button).performClick();
        assertTrue(AppHost.runUntil(() -> free.getCurrentState() == IssueState.DOWNLOADING, 5000));
        assertEquals("read=Downloading(off) interrupt=Cancel delete(off) summary", buttons(free));

        releaseBackgroundWork();
        assertTrue(AppHost.runUntil(() -> free.getCurrentState() == IssueState.DOWNLOADED, 20000));
        assertEquals("read=Read delete summary", buttons(free));
    }

    /** Background tasks wait until released, so the screen can be seen while a download is under way. */
    private void holdBackgroundWork() {
        mHolding = true;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (mHeld) {
                if (mHolding) {
                    mHeld.add(task);
                } else {
                    mWorkers.execute(task);
                }
            }
        });
    }

    private void releaseBackgroundWork() {
        synchronized (mHeld) {
            mHolding = false;
            for (Runnable task : mHeld) {
                mWorkers.execute(task);
            }
            mHeld.clear();
        }
    }

    /** The buttons shown, by name, with their text and "(off)" when they can't be tapped. */
    private static String buttons(MainIssueView view) {
        StringBuilder shown = new StringBuilder();
        for (int id : BUTTONS) {
            View button = view.findViewById(id);
            if (button.getVisibility() != View.VISIBLE) {
                continue;
            }
            String name = view.getResources().getResourceEntryName(id).replace("_button", "");
            CharSequence text = button instanceof TextView ? ((TextView) button).getText() : "";
            shown.append(shown.length() > 0 ? " " : "").append(name)
                    .append(text.length() > 0 && !(id == R.id.delete_button || id == R.id.summary_button || id == R.id.preview_button) ? "=" + text : "")
                    .append(button.isEnabled() ? "" : "(off)");
        }
        return shown.toString();
    }
}
