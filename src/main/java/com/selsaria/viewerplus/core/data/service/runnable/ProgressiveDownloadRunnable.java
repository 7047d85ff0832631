/*
 * Downloads an issue's PDF page by page, fetching next whichever queued page sits nearest the page
 * the reader is viewing. run builds the page list, keeping only preview pages when preview is set
 * and the issue's magazine differs from the configured preview magazine. It skips pages whose
 * local file already exists and queues the rest, then loops: poll the nearest page and run its
 * downloader synchronously. A go-to-page receiver moves the queue's position during the loop, and
 * per-page callbacks requeue failed or interrupted pages, count failures, reuse a "ticket" header
 * and report estimated progress.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import android.content.Context;
import android.util.SparseArray;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class ProgressiveDownloadRunnable extends DownloadRunnable {

	/**
	 * Counts failures across all pages of the run, not per page; once ten page downloads have
	 * failed the loop stops and the run finishes FAILED.
	 */
	private static final int FAIL_COUNT_LIMIT = 10;
    private static VPTrackerInterface2 mVPTracker = VPApplication.getInstance().getVPTracker2();
	/**
	 * Holds the latest non-null "ticket" header seen when a page download starts; later page
	 * requests send it in preference to this runnable's own header params.
	 */
	String mTicket;
	/**
	 * Progress is estimated rather than measured: each page counts as fileSize / numPages bytes,
	 * whatever its real size.
	 */
	long downloadedBytes = 0;
	long fileSize = 0;
	int percentage = 0;
	int downloadedPages = 0;
	int failCount = 0;
    private Context context;
    private ICatalogItem issue;
    private OnProgressUpdateCallback callback;
    /**
     * Stays FAILED until setResult runs at the end of run, or an interrupted page sets INTERRUPTED
     * first.
     */
    private DownloadResult mResult = DownloadResult.FAILED;
    boolean preview = false;
    protected String mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
	HashMap<String, String> mQueryStringParams;
	ProgressiveDownloadQueue queue;

	/**
	 * The name built from the issue code and the URL from downloadIssuePdfsSize go to the
	 * superclass, while the other two superclass arguments are null.
	 */
	public ProgressiveDownloadRunnable(Context context, String remoteUrl, ICatalogItem issue, OnProgressUpdateCallback callback, boolean preview, HashMap<String, String> queryStringParams) {
		// the url of the whole issue pdfs is used as the remote url of this runnable
		super("PROGRESSIVE_DOWNLOAD_" + issue.getIssueCode(), VPApplication.getInstance().getWebservice().downloadIssuePdfsSize(issue, callback, queryStringParams).getUrl(), null, callback, null);

		this.context  = context;
        this.issue = issue;
        this.callback = callback;
        this.preview = preview;
		mQueryStringParams = queryStringParams;

        queue = new ProgressiveDownloadQueue();
    }

	@Override
	public void run() {
		XRLog.d("starting progressive download!");

		// Only changes the position used by later polls; the page being downloaded when the
		// broadcast arrives runs to completion.
		GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
			@Override
			public void onGotoPage(String issueId, Long start, Long end, int position, boolean reverse) {
				XRLog.d("received onGotoPage, position %d", position);
				queue.setPosition(position);
			}
		};
		mGotoPageReceiver.registerReceiver(context);

        IWebService webservice = VPApplication.getInstance().getWebservice();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        List<IPage> totalPages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issue.getId());
        if (preview && !(issue.getMagazineId().equals(mPreviewMagazineId))) {
            List<IPage> pages = new ArrayList<>();
            for (IPage page: totalPages) {
                if (page.isPreview()) pages.add(page);
            }

            totalPages = pages;
        }

        List<IPage> pages = new ArrayList<>();
		VPApplication.getInstance().getVPConfiguration().areCipheredContents();

        // A page whose file already exists is counted as downloaded at once, so a resumed run
        // starts from its earlier progress instead of zero.
        for(IPage page: totalPages) {
			File file = fileManager.getIssuePdfPage(issue.getId(), page.getPosition(), false);

			// ADD THE PAGE TO THE QUEUE IF HAS BEEN NOT DOWNLOADED
			if (!file.exists()) {
            	pages.add(page);
			}else {
            	downloadedPages++;
			}
        }

		queue.addAll(pages);

		int numPages = totalPages.size();

        // getFileSize is overridden below to store the value in fileSize, so this fetches the size
        // at most once per instance while it is zero.
        if (fileSize == 0) fileSize = getFileSize();

		if (numPages > 0) {
			// Integer division per page, e.g. fileSize 10,000,000 and 30 pages give 333,333 bytes
			// each, so 12 existing pages start at 3,999,996 bytes.
			downloadedBytes = (fileSize / numPages) * downloadedPages;
		}

		XRLog.d("Downlaoded pages: "+downloadedPages+" of "+numPages+" "+downloadedBytes+" bytes of "+fileSize);

		callback.onBeforeDownloadStart(fileSize, getResponseCode(), new HashMap<String, String>());

		// Ends when every page is fetched, the caller cancels, or the shared failure count reaches
		// the limit; requeued pages keep the queue non-empty.
		while(!queue.isEmpty() && !callback.isCancelledCallback() && failCount < FAIL_COUNT_LIMIT) {
			final IPage p = queue.poll();
			// The page downloader's callbacks run inside downloader.run() below, so requeueing and
			// counters are updated before the next poll.
			DownloadRunnable downloader = webservice.downloadIssuePagePdf(issue, p, new OnProgressUpdateCallback() {

				@Override
				public void onProgressUpdate(int percentage, long progress) { }

				@Override
				public void onDownloadFinish(DownloadResult downloadResult, boolean successResultCode, File file) {
                    VPTrackerEvent2.VPTrackerEventResult downloadTrackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;

                    switch (downloadResult) {
						case INTERRUPTED: {
							XRLog.d("download of page: " + file + " "+ DownloadResult.INTERRUPTED);
							// REQUEUE THE PAGE AND DELETE THE FILE
							queue.add(p);
                            if(file.exists()) file.delete();
                            mResult = DownloadResult.INTERRUPTED;
                            downloadTrackerResult = VPTrackerEvent2.VPTrackerEventResult.CANCEL;
                        } break;
						case FAILED: {
							XRLog.d("download of page: " + file + " " + DownloadResult.FAILED);
							failCount++;
							queue.add(p);
                            if(file.exists()) file.delete();
                            downloadTrackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;
						} break;
						case SUCCESS: {
                            XRLog.d("download of page: " + file + " " + DownloadResult.SUCCESS);
							downloadedPages++;
                            // numPages is non-zero here since a page could only be queued from
                            // totalPages; e.g. 15 of 30 pages gives 50 percent.
                            percentage = downloadedPages * 100 / numPages;
                            // Reports the byte estimate for the new page count, computed before
                            // downloadedBytes is incremented on the next line, so both agree.
                            callback.onProgressUpdate(percentage, (fileSize / numPages) * downloadedPages);
							downloadedBytes += (fileSize / numPages);
                            IssuePageDownloadedReceiver.sendPageDownloadedNotification(p, downloadedPages, numPages, percentage);
                            downloadTrackerResult = VPTrackerEvent2.VPTrackerEventResult.SUCCESS;
						} break;
					}

                    // Every page outcome ends a tracking event opened as START in
                    // onBeforeDownloadStart, with CANCEL, FAIL or SUCCESS.
                    mVPTracker.trackIssuePageDownload(issue, p, downloadTrackerResult, VPTrackerInterface2.EventState.END);
				}

				@Override
				public void onBeforeDownloadStart(long l, int i, HashMap<String, String> headers) {
					XRLog.d("download of page "+p.getPosition()+" starting...");
					String ticket = headers.get("ticket");
					if(ticket != null)
						mTicket = ticket;

                    mVPTracker.trackIssuePageDownload(issue, p, null, VPTrackerInterface2.EventState.START);
				}

				@Override
				public boolean isCancelledCallback() {
					// Delegates to the outer callback so cancelling the whole download also stops
					// the page in progress.
					return callback.isCancelledCallback();
				}
			}, mQueryStringParams, preview);

			// add the ticket header param
			String ticket = getHeaderParams().get("ticket");

			// A ticket captured from an earlier page response wins; otherwise this runnable's own
			// header params are forwarded only when they hold a ticket.
			if (mTicket != null) {
				// download with ticket
				HashMap<String, String> headerParams = new HashMap<String, String>();
				headerParams.put("ticket", mTicket);
				downloader.addHeaderParams(headerParams);
			} else if (ticket != null) {
				downloader.addHeaderParams(getHeaderParams());
			}

			downloader.run();
		}

		// Cancellation is checked before the failure limit, so a cancelled run reports INTERRUPTED
		// even if failures also reached ten.
		setTerminated(true);

		if (callback.isCancelledCallback()) {
			setResult(DownloadResult.INTERRUPTED);
			callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(), null);
		} else if (failCount >= FAIL_COUNT_LIMIT) {
			setResult(DownloadResult.FAILED);
			callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(), null);
		} else {
			setResult(DownloadResult.SUCCESS);
			callback.onDownloadFinish(DownloadResult.SUCCESS, isSuccessResultCode(), null);
		}

		// Unregistered only after the final callback, so position changes are accepted for the
		// whole loop.
		mGotoPageReceiver.unregisterReceiver(context);
    }

	@Override
	public long getFileSize() {
		// Caches the superclass size in fileSize, which printDownloadStatus and the per-page byte
		// estimate read.
		fileSize = super.getFileSize();
		return fileSize;
	}

	@Override
	protected void setResult(DownloadResult downloadResult) {
		mResult = downloadResult;
	}

	@Override
	public DownloadResult getResult() {
		return mResult;
	}

	@Override
	public void printDownloadStatus() {
		// Converts bytes to megabytes by dividing twice by 1024; percentage is the last value set
		// by a successful page.
		XRLog.d(String.format("Download status of %s\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d", getName(), downloadedBytes / 1024f / 1024f, fileSize / 1024f / 1024f, percentage));
	}

	@Override
	public void setCallback(OnProgressUpdateCallback callback) {
		this.callback = callback;
	}

	@Override
	public OnProgressUpdateCallback getCallback() {
		return callback;
	}

	/**
	 * Keys pages by position in a SparseArray, so queueing the same position twice keeps a single
	 * entry, and poll picks by distance from position instead of insertion order.
	 */
	private class ProgressiveDownloadQueue implements Queue<IPage> {

		private int position = 0;
		SparseArray<IPage> pages = new SparseArray<IPage>();

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public boolean add(IPage object) {
			pages.put(object.getPosition(), object);
			return true;
		}

		@Override
		public boolean addAll(Collection<? extends IPage> collection) {
			for(IPage page: collection) {
				pages.put(page.getPosition(), page);
			}

			return true;
		}

		@Override
		public void clear() {
			pages.clear();
		}

		@Override
		public boolean contains(Object object) {
			if(object instanceof IPage) {
				IPage page = (IPage)object;
				if(pages.get(page.getPosition()) != null)
					return true;
			}

			return false;
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			for(Object obj: collection) {
				if(obj instanceof IPage) {
					IPage page = (IPage)obj;
					if(pages.get(page.getPosition()) == null)
						return false;
				} else
					return false;
			}

			return true;
		}

		@Override
		public boolean isEmpty() {
			return pages.size() == 0;
		}

		/**
		 * Returns a snapshot in ascending position order, the order SparseArray keeps its keys in,
		 * so later changes to the queue do not affect the iterator.
		 */
		@Override
		public Iterator<IPage> iterator() {
			List<IPage> it = new ArrayList<IPage>();
			for(int i = 0; i < pages.size(); i++) {
				int key = pages.keyAt(i);
				it.add(pages.get(key));
			}

			return it.iterator();
		}

		@Override
		public boolean remove(Object object) {
			if(object instanceof IPage) {
				IPage page = (IPage)object;
				pages.remove(page.getPosition());
			}
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			for(Object obj: collection) {
				if(obj instanceof IPage) {
					IPage page = (IPage)obj;
					if(pages.get(page.getPosition()) != null)
						pages.remove(page.getPosition());
					else
						return false;
				} else
					return false;
			}

			return true;
		}

		@Override
		public boolean retainAll(Collection<?> collection) {
			return false;
		}

		@Override
		public int size() {
			return pages.size();
		}

		@Override
		public Object[] toArray() {
			return null;
		}

		@Override
		public <T> T[] toArray(T[] ts) {
			return null;
		}

		@Override
		public IPage element() {
			return null;
		}

		@Override
		public boolean offer(IPage page) {
			return false;
		}

		@Override
		public IPage peek() {
			return null;
		}

		// returns the queued page closest to the current position
		@Override
		public IPage poll() {
			// Scans all entries for the smallest distance; with position 10 and pages 7, 12 and 13
			// the distances are 3, 2 and 3, so page 12 is returned and removed.
			if(pages.size() > 0) {
				int minDiff = Integer.MAX_VALUE;
				int key = Integer.MAX_VALUE;
				for(int i = 0; i < pages.size(); i++) {
					int k = pages.keyAt(i);
					IPage page = pages.get(k);
					int diff = Math.abs(page.getPosition() - position);
					// The strict comparison keeps the first match in ascending key order on ties,
					// so with pages 8 and 12 around position 10 page 8 wins.
					if(diff < minDiff) {
						key = page.getPosition();
						minDiff = diff;
					}
				}

				IPage page = pages.get(key);
				pages.remove(key);
				return page;
			} else
				return null;
		}

		@Override
		public IPage remove() {
			return null;
		}
	}

}
