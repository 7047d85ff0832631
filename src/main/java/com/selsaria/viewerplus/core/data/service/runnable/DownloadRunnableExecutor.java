/*
 * Runs a batch of named DownloadRunnables on fixed thread pools and merges their progress into one
 * percentage. putDownloadRunnable wraps each runnable's callback so progress, finish and
 * required-failure handling pass through the executor before reaching the runnable's original
 * callback. The intended order is put, then head() to sum sizes with HEAD requests and flag
 * failing required downloads, then run(), which does nothing if a required one already failed.
 * head and run each shut their pool down and block until it drains, so clear() must recreate the
 * pools before another batch. Progress is in-flight bytes plus completed-file bytes over
 * totalLength.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunnableExecutor {
    /**
     * Sum of file sizes from head() or setTotalLength; it is the percentage denominator, and 0
     * disables the percentage calculation.
     */
    AtomicLong totalLength = new AtomicLong(0);
    /**
     * Bytes received by downloads still in progress; each success moves its file size from here
     * into downloadedBytes.
     */
    AtomicLong commonProgressSize = new AtomicLong(0);
    private ExecutorService mThreadPoolExecutor;
    private ExecutorService mHeadThreadPoolExecutor;
    /**
     * Insertion order fixes the order in which head and run submit tasks; reusing a name replaces
     * the earlier runnable and its required flag.
     */
    private Map<String, DownloadRunnable> mDownloadRunnables;
    private Map<String, Boolean> mRequired;
    private OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener;
    private OnTotalProgressChangedListener onProgressChanged;
    private OnDownloadFinishListener onDownloadFinishListener;
    /**
     * Total size of files that finished successfully, updated from pool threads in
     * onDownloadFinish.
     */
    long downloadedBytes = 0;
    int mThreadPoolSize = 0;
    /**
     * Set by head or by a failing required download; run returns immediately while it is true, and
     * only clear resets it.
     */
    boolean mRequiredDownloadFail;
    /**
     * Highest total percentage reported so far; the listener fires only when a new value exceeds
     * it.
     */
    int currentPercentage = 0;

    public interface OnRequiredDownloadWasFailListener {
        void onRequiredDownloadWasFail(DownloadRunnable downloadRunnable);
    }

    public interface OnTotalProgressChangedListener {
        void onProgressChanged(int currentPercentage);
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(DownloadRunnable downloadRunnable);
    }

    /**
     * One pool serves the HEAD size requests and the other the downloads, both sized to
     * threadPoolSize.
     */
    public DownloadRunnableExecutor(int threadPoolSize){
        mThreadPoolSize = threadPoolSize;
        mThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mDownloadRunnables = new LinkedHashMap<>();
        mRequired = new HashMap<>();
        mRequiredDownloadFail = false;
    }

    /**
     * shutdownNow interrupts running tasks; fresh pools are created because head and run leave
     * theirs shut down.
     */
    public void clear(){
        mThreadPoolExecutor.shutdownNow();
        mThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mHeadThreadPoolExecutor.shutdownNow();
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mDownloadRunnables.clear();
        mRequired.clear();
        downloadedBytes = 0;
        totalLength.set(0);
        commonProgressSize.set(0);
        mRequiredDownloadFail = false;
    }

    public void setOnRequiredDownloadWasFailListener(OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener) {
        this.onRequiredDownloadWasFailListener = onRequiredDownloadWasFailListener;
    }

    public OnRequiredDownloadWasFailListener getOnRequiredDownloadWasFailListener() {
        return onRequiredDownloadWasFailListener;
    }

    public void setOnProgressUpdate(OnTotalProgressChangedListener onProgressChanged) {
        this.onProgressChanged = onProgressChanged;
    }

    public OnTotalProgressChangedListener getOnProgressUpdate() {
        return onProgressChanged;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener) {
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    public OnDownloadFinishListener getOnDownloadFinishListener() {
        return onDownloadFinishListener;
    }

    /**
     * The runnable's current callback is captured before it is replaced and still receives every
     * event. A callback set on the runnable after this call would bypass the executor's
     * accounting.
     */
    public void putDownloadRunnable(final DownloadRunnable downloadRunnable, final boolean required){
        XRLog.d("putDownloadRunnable: " + downloadRunnable.getName() + " - required:" + required);
        mRequired.put(downloadRunnable.getName(), required);
        // attach listener to downloadRunnable for callbacks
        final OnProgressUpdateCallback downloadFinishedCallback = downloadRunnable.getCallback();
        downloadRunnable.setCallback(new OnProgressUpdateCallback() {
            // Last byte count reported by this runnable, so only the increase is added to the
            // shared counter.
            long prevProgressSize = 0;
            long fileSize;

            @Override
            public void onProgressUpdate(int percentage, long downloadedBytes) {
                // Example: reports of 300 then 800 add 300 and then 500; a report lower than the
                // previous one adds nothing.
                if(downloadedBytes > prevProgressSize)
                    commonProgressSize.addAndGet(downloadedBytes - prevProgressSize);
                prevProgressSize = downloadedBytes;

                // Aggiornamento della percentuale totale di progresso
                int totalPercentage = 0;
                if(totalLength.get() > 0) {
                    // Example: 500 in-flight bytes plus 1500 completed over a total of 4000 gives
                    // 2000 * 100 / 4000 = 50. Multiplying before dividing keeps integer precision.
                    totalPercentage = (int) ((commonProgressSize.get() + DownloadRunnableExecutor.this.downloadedBytes) * 100 / totalLength.get());
                    XRLog.d("XJZ: percentage = ( " + commonProgressSize.get() + " + " + DownloadRunnableExecutor.this.downloadedBytes + " ) * 100 / " + totalLength.get() + " --> " + totalPercentage);
                }

                // call onProgressUpdate callback
                if(downloadFinishedCallback != null)
                    downloadFinishedCallback.onProgressUpdate(percentage, downloadedBytes);

                if(onProgressChanged != null && totalPercentage > currentPercentage) {
                    currentPercentage = totalPercentage;
                    onProgressChanged.onProgressChanged(currentPercentage);
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean canRead, File downloadedFile) {
                // The file's full size moves from the in-flight counter to the completed total.
                // Example: with fileSize 1000, commonProgressSize drops by 1000 and
                // downloadedBytes rises by 1000, so the sum stays the same.
                if(DownloadResult.SUCCESS == result) {
                    DownloadRunnableExecutor.this.downloadedBytes += fileSize;
                    commonProgressSize.getAndAdd(-fileSize);
                }

                XRLog.d("onDownloadFinish %s - downloadedFile: %s - Result: %s", downloadRunnable.getName(), downloadedFile, result);
                // A failed download's partial file is removed, and required ones are marked failed
                // and notify the listener only when the response code was not a success.
                if(result.equals(DownloadResult.FAILED)) {
                    // controllo se la risposta ricevuta e' un successo oppure no
                    if(required && !downloadRunnable.isSuccessResultCode()) {
                        mRequiredDownloadFail = true;
                        if(onRequiredDownloadWasFailListener != null)
                            onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(downloadRunnable);
                    }

                    if(downloadedFile != null && downloadedFile.exists())
                        downloadedFile.delete();
                }

                // The original callback runs before the executor-wide listener, so its side
                // effects are visible when the listener fires.
                if(downloadFinishedCallback != null)
                    downloadFinishedCallback.onDownloadFinish(result, canRead, downloadedFile);

                if(onDownloadFinishListener != null)
                    onDownloadFinishListener.onDownloadFinish(downloadRunnable);
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> responseHeaders) {
                // Kept for the success accounting in onDownloadFinish.
                this.fileSize = fileSize;
                if(downloadFinishedCallback != null)
                    downloadFinishedCallback.onBeforeDownloadStart(fileSize, responseCode, responseHeaders);
            }

            @Override
            public boolean isCancelledCallback() {
                if(downloadFinishedCallback != null)
                    return downloadFinishedCallback.isCancelledCallback();
                else
                    return false;
            }
        });
        mDownloadRunnables.put(downloadRunnable.getName(), downloadRunnable);
    }

    /**
     * Submits one size-request task per runnable and blocks until all finish. The pool is then
     * shut down, so a second call without clear throws on execute. If the wait is interrupted, the
     * interruption is only logged, and totalLength may not yet include every size.
     */
    public void head(){
        for(final DownloadRunnable runnable : mDownloadRunnables.values()) {
            mHeadThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // sommo la dimensione del file alla dimensione totale
                    totalLength.addAndGet(runnable.getFileSize());

                    // controllo se la risposta ricevuta e' un successo oppure no
                    if(!runnable.isSuccessResultCode() && mRequired.get(runnable.getName())) {
                        mRequiredDownloadFail = true;
                        if(onRequiredDownloadWasFailListener != null)
                            onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                    }
                }
            });
        }
        mHeadThreadPoolExecutor.shutdown();
        try {
            XRLog.v("Thread pool (head) - waiting download tasks");
            mHeadThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            XRLog.v("Thread pool (head) - download of all task completed");
        } catch (InterruptedException e) {
            XRLog.w("Thread pool (head) - interrupted exception");
        }
    }

    /**
     * Blocks until every download task ends; like head, it leaves the pool shut down.
     */
    public void run(){
        if(mRequiredDownloadFail) {
            return;
        }

        for(DownloadRunnable downloadRunnable : mDownloadRunnables.values()) {
            mThreadPoolExecutor.execute(downloadRunnable);
        }
        mThreadPoolExecutor.shutdown();
        try {
            XRLog.v("Thread pool - waiting download tasks");
            mThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            XRLog.v("Thread pool - download of all task completed");
        } catch (InterruptedException e) {
            XRLog.w("Thread pool - interrupted exception");
        }
    }

    /**
     * Returns null for an unknown name.
     */
    DownloadRunnable getDownloadRunnable(String id){
        return mDownloadRunnables.get(id);
    }

    /**
     * Returns a snapshot copy, so callers iterating it are unaffected by later puts or clear.
     */
    public List<DownloadRunnable> getDownloadRunnables(){
        return new ArrayList<DownloadRunnable>(mDownloadRunnables.values());
    }

    /**
     * Names never registered count as not required.
     */
    public boolean isRequired(DownloadRunnable downloadRunnable) {
        return mRequired.get(downloadRunnable.getName()) != null ? mRequired.get(downloadRunnable.getName()) : false;
    }

    /**
     * A runnable counts as running until its run() sets terminated, including runnables not yet
     * started. A callback fired during its own download therefore counts itself, and true means it
     * is the only one left.
     */
    public boolean checkIfOnlyOneTaskIsRunning() {
        int running = 0;
        for(DownloadRunnable runnable : getDownloadRunnables()) {
            if(!runnable.isTerminated())
                running++;
        }

        if(running == 1)
            return true;
        else
            return false;
    }

    public AtomicLong getCommonProgressSize() {
        return commonProgressSize;
    }

    public AtomicLong getTotalLength() {
        return totalLength;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * These setters overwrite the counters used by the next percentage calculation.
     */
    public void setCommonProgressSize(long commonProgressSize) {
        this.commonProgressSize.set(commonProgressSize);
    }

    public void setTotalLength(long totalLength) {
        this.totalLength.set(totalLength);
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public boolean isRequiredDownloadFail() {
        return mRequiredDownloadFail;
    }

    public int getCurrentProgressPercentage() {
        return currentPercentage;
    }
}
