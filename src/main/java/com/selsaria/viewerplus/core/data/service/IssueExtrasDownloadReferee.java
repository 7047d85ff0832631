/*
 * Runs one extras-download runnable at a time on a background AsyncTask and lets a later caller
 * abort it. getInstance builds the single instance on first use with the application's static
 * context. execute starts a task only while running is false. The task's constructor sets running
 * to true and onPostExecute clears it, so a second execute before the first finishes returns
 * false. abort forwards to the runnable of the most recent task.
 */
package com.selsaria.viewerplus.core.data.service;

import android.content.Context;
import android.os.AsyncTask;

import com.selsaria.viewerplus.core.VPApplication;

public class IssueExtrasDownloadReferee {

    Context mContext;
    private static IssueExtrasDownloadReferee mInstance;
    private IssueExtrasDownloadAsyncTask mTask;
    /**
     * Set true when a task is built and cleared in onPostExecute on the main thread; execute reads
     * it to refuse overlapping runs.
     */
    boolean running = false;

    private IssueExtrasDownloadReferee(Context context) {
        mContext = context;
    }

    public static IssueExtrasDownloadReferee getInstance() {
        if (mInstance == null) {
            mInstance = new IssueExtrasDownloadReferee(VPApplication.staticContext);
        }
        return mInstance;
    }

    public void getCurrentTaskStatus() {

    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns true when a new task was started and false while one is still marked running; a
     * refused runnable is dropped, not queued.
     */
    public boolean execute(IssueExtrasDownloadService.IssueDownloadExtraRunnable runnable) {

        if (running == false) {
            // There is no execution in background
            mTask = new IssueExtrasDownloadAsyncTask(runnable);
            // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of waiting
            // behind them on the default serial executor.
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }

    }

    private class IssueExtrasDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
        IssueExtrasDownloadService.IssueDownloadExtraRunnable mRunnable;

        public IssueExtrasDownloadAsyncTask(IssueExtrasDownloadService.IssueDownloadExtraRunnable runnable) {

            mRunnable = runnable;
            running = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            mRunnable.run();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            running = false;
        }
    }


    /**
     * Only sets the abort flag on the last task's runnable; before any execute this does nothing.
     */
    public void abort() {
        if (mTask != null) {
            mTask.mRunnable.abort();
        }
    }


}
