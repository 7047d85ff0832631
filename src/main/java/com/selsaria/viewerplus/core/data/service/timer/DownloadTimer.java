/*
 * Counts down a fixed time and can be extended by activity. Calling update() during a run makes
 * the next finish restart the whole countdown instead of timing out. A finish with no update since
 * the last restart sets the timed-out flag and notifies the time-out listener. Each tick only
 * forwards to the tick listener, if one is set.
 */
package com.selsaria.viewerplus.core.data.service.timer;

import android.os.CountDownTimer;

public class DownloadTimer extends CountDownTimer {

    boolean haveUpdate = false;
    boolean timedOut = false;

    OnTickListener onTickListener = null;
    OnTimeOutListener onTimeOutListener = null;

    public DownloadTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // The restart uses the full original duration, not the time left. The update flag is
        // cleared, so a later update() is needed to extend the countdown again.
        if (this.haveUpdate) {
            this.cancel();
            this.start();
            this.haveUpdate = false;
        } else {
            this.cancel();
            // Once set, this flag is never cleared by this class.
            this.timedOut = true;

            if (this.onTimeOutListener != null) {
                this.onTimeOutListener.onTimeOut();
            }
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (this.onTickListener != null) {
            this.onTickListener.onTick();
        }
    }

    /**
     * Only marks the run as active; nothing happens until onFinish checks the flag.
     */
    public void update() {
        this.haveUpdate = true;
    }

    public boolean isTimedOut() {
        return this.timedOut;
    }

    public void setOnTickListener(OnTickListener listener) {
        this.onTickListener = listener;
    }

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        this.onTimeOutListener = listener;
    }

    public interface OnTickListener {
        void onTick();
    }

    public interface OnTimeOutListener {
        void onTimeOut();
    }

}
