/*
 * Chooses which pages of an issue to download next, ranked by distance from the current page held
 * in window. init sorts every page whose file is not yet on disk into one of several min-heaps by
 * tier. getNext drains the highest non-empty tier first, and updateScheduler clears all tiers and
 * reruns init for a new window. init, getNext and updateScheduler lock mux around the queues.
 */
package com.selsaria.viewerplus.core.downloader;

import android.content.Context;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class PriorityDownloadQueue {
    private Object mux = new Object();
    Context context;
    /**
     * Records the positions handed out by getNext since the last updateScheduler.
     */
    PriorityQueue<Integer> scheduled;

    PriorityQueue<Integer> lowPrio;
    PriorityQueue<Integer> mediumPrio;
    PriorityQueue<Integer> highPrio;
    /**
     * Filled only through insertWithMaxPrio, because getNewPriority never returns VERY_HIGH_PRIO.
     */
    PriorityQueue<Integer> veryHighPrio;

    private int window;

    VPApplication app = VPApplication.getInstance();
    private List<IPage> pages;

    Map<Integer, Prio> priorityMap;

    /**
     * current sets the initial window, and the queues are filled at once, so file existence is
     * checked for every page during construction.
     */
    public PriorityDownloadQueue(Context context, List<IPage> pages, int current) {
        window = current;
        this.context = context;
        this.pages = pages;

        scheduled = new PriorityQueue<Integer>();
        lowPrio = new PriorityQueue<Integer>();
        mediumPrio = new PriorityQueue<Integer>();
        highPrio = new PriorityQueue<Integer>();
        veryHighPrio = new PriorityQueue<Integer>();

        init();
    }

    private void init() {
        synchronized (mux) {
            for (IPage page : pages) {
                int position = page.getPosition();
                Object issueId = page.getIssueId();

                // Queue every page not yet downloaded under its current priority
                if(!isDownloaded(issueId, position)) {
                    switch (getNewPriority(position)) {
                        case LOW_PRIO:
                            lowPrio.add(position);
                            break;
                        case MEDIUM_PRIO:
                            mediumPrio.add(position);
                            break;
                        case HIGH_PRIO:
                            highPrio.add(position);
                            break;
                        case VERY_HIGH_PRIO:
                            veryHighPrio.add(position);
                            break;
                        default:
                            break;
                    }
                }
            }
            printPrioQueues();
        }
    }

    enum Prio {COMPLETE, LOW_PRIO, MEDIUM_PRIO, HIGH_PRIO, VERY_HIGH_PRIO}

    /**
     * Returns only HIGH, MEDIUM or LOW. For window 4, pages 3 and 4 are HIGH and pages 1, 2, 5 and
     * 6 are MEDIUM. For window 5, pages 5 and 6 are HIGH and pages 3, 4, 7 and 8 are MEDIUM. Every
     * other page is LOW.
     */
    private Prio getNewPriority(int pageNumber) {
        synchronized (mux) {
            if (pageNumber == window) return Prio.HIGH_PRIO;

            // A negative odd window gives -1 here and falls to default, so every page except
            // window itself becomes LOW.
            switch (window % 2) {
                // EVEN page number as current page
                case 0:
                    if (pageNumber == window - 3) return Prio.MEDIUM_PRIO;
                    if (pageNumber == window - 2) return Prio.MEDIUM_PRIO;
                    if (pageNumber == window - 1) return Prio.HIGH_PRIO;
                    if (pageNumber == window + 1) return Prio.MEDIUM_PRIO;
                    if (pageNumber == window + 2) return Prio.MEDIUM_PRIO;
                    break;
                case 1:
                    if (pageNumber == window - 2) return Prio.MEDIUM_PRIO;
                    if (pageNumber == window - 1) return Prio.MEDIUM_PRIO;
                    if (pageNumber == window + 1) return Prio.HIGH_PRIO;
                    if (pageNumber == window + 2) return Prio.MEDIUM_PRIO;
                    if (pageNumber == window + 3) return Prio.MEDIUM_PRIO;
                    break;
                default:
                    break;
            }
            return Prio.LOW_PRIO;
        }
    }

    /**
     * True when the page's file, as resolved by the application's file manager, already exists on
     * disk.
     */
    private boolean isDownloaded(Object issueId, Integer pageNumber) {
        return VPApplication.getInstance()
                .getFileManager()
                .getIssuePdfPage(issueId, pageNumber, false)
                .exists();
    }

    public void updateScheduler(int window) {
        synchronized (mux) {
            // Clearing scheduled as well lets pages handed out earlier be queued again if their
            // files still do not exist.
            scheduled.clear();
            lowPrio.clear();
            mediumPrio.clear();
            highPrio.clear();
            veryHighPrio.clear();

            this.window = window;
        }
        // init takes mux again itself. Between the two locks, getNext can find every queue empty
        // and return null.
        init();
    }

    public void insertWithMaxPrio(int p) {
        // Puts p ahead of every other tier until the next updateScheduler clears it. A position
        // already queued in another tier stays there, so it can be returned twice.
        veryHighPrio.add(p);
    }


    /**
     * null means every tier is empty. Within a tier, PriorityQueue yields the smallest position
     * first.
     */
    public Integer getNext() {
        synchronized (mux) {
            printPrioQueues();
            Integer next;
            if ((next = veryHighPrio.poll()) != null) {
                scheduled.add(next);
                return next;
            }
            if ((next = highPrio.poll()) != null) {
                scheduled.add(next);
                return next;
            }
            if ((next = mediumPrio.poll()) != null) {
                scheduled.add(next);
                return next;
            }
            if ((next = lowPrio.poll()) != null) {
                scheduled.add(next);
                return next;
            }
            return null;
        }
    }

    public void printPrioQueues() {
    }
}
