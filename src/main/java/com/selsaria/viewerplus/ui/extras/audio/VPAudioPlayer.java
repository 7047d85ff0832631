/*
 * Wraps a single MediaPlayer and mirrors its lifecycle in an AudioPlayerState field. Each public
 * command checks that field against an EnumSet of allowed states and, when it does not fit, logs
 * an error instead of calling the player. Every change goes through setCurrentState, which
 * notifies the one listener only when the value differs. MediaPlayer's prepared, completion and
 * error callbacks move the state to PREPARED, COMPLETED, and ERROR followed by IDLE. The expected
 * order is setDataSource, then prepareAndPlay, then play, pause, stop or seekTo, with release
 * last.
 */
package com.selsaria.viewerplus.ui.extras.audio;

import android.media.MediaPlayer;

import com.selsaria.androidlogger.XRLog;

import java.io.IOException;
import java.util.EnumSet;

public class VPAudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    public enum AudioPlayerState {
        END,
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSE,
        STOP,
        COMPLETED,
        ERROR
    }

    private MediaPlayer audioPlayer;
    private AudioPlayerState currentState;

    private OnAudioPlayerStateChangedListener listener;

    /**
     * Set just before prepareAsync and cleared by onPrepared before it calls play, so each
     * preparation started here plays exactly once.
     */
    private boolean autoPlayWhenPrepared;

    public VPAudioPlayer() {
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(this);
        audioPlayer.setOnErrorListener(this);
        audioPlayer.setOnPreparedListener(this);

        autoPlayWhenPrepared = false;
        setCurrentState(AudioPlayerState.IDLE);
        listener = null;
    }

    /**
     * From STOP or INITIALIZED it starts an asynchronous preparation, and playback then follows in
     * onPrepared; from COMPLETED or PAUSE the player is already prepared, so it plays at once. Any
     * other state, including PREPARING and PREPARED, is only logged.
     */
    public void prepareAndPlay() {
        if (EnumSet.of(AudioPlayerState.STOP, AudioPlayerState.INITIALIZED).contains(currentState)) {
            autoPlayWhenPrepared = true;
            XRLog.v("prepareAsync()");
            audioPlayer.prepareAsync();
            setCurrentState(AudioPlayerState.PREPARING);
        } else if(EnumSet.of(AudioPlayerState.COMPLETED, AudioPlayerState.PAUSE).contains(currentState)){
            play();
        } else {
            XRLog.e("prepareAndPlay() -> Illegal State! " + currentState);
        }
    }

    public void play() {
        XRLog.v("play()");
        // PLAYING is accepted, so a repeated call invokes start() again but sends no notification.
        if (EnumSet.of(AudioPlayerState.PAUSE, AudioPlayerState.PREPARED, AudioPlayerState.COMPLETED, AudioPlayerState.PLAYING).contains(currentState)) {
            audioPlayer.start();
            setCurrentState(AudioPlayerState.PLAYING);
        } else {
            XRLog.e("start() -> Illegal State! " + currentState);
        }
    }

    public void pause() {
        XRLog.v("pause()");
        if (EnumSet.of(AudioPlayerState.PLAYING, AudioPlayerState.PAUSE).contains(currentState)) {
            audioPlayer.pause();
            setCurrentState(AudioPlayerState.PAUSE);
        } else {
            XRLog.e("pause() -> Illegal State! " + currentState);
        }
    }

    public void stop() {
        XRLog.v("stop()");
        if (EnumSet.of(AudioPlayerState.PREPARED, AudioPlayerState.PLAYING, AudioPlayerState.STOP, AudioPlayerState.PAUSE, AudioPlayerState.COMPLETED).contains(currentState)) {
            // After stop the player must be prepared again, which is why prepareAndPlay treats
            // STOP like INITIALIZED.
            audioPlayer.stop();
            setCurrentState(AudioPlayerState.STOP);
        } else {
            XRLog.e("stop() -> Illegal State! " + currentState);
        }
    }

    public void reset() {
        XRLog.v("reset()");
        // A playing player is stopped first, yet the state goes straight to IDLE, so listeners
        // never see STOP here.
        if(currentState == AudioPlayerState.PLAYING){
            audioPlayer.stop();
        }
        audioPlayer.reset();
        setCurrentState(AudioPlayerState.IDLE);
    }

    public void release() {
        XRLog.v("release()");
        audioPlayer.release();
        // The listener is cleared before the END transition, so END is never reported.
        listener = null;
        setCurrentState(AudioPlayerState.END);
    }

    public void setDataSource(String audioFileName) {
        // Any non-IDLE state is reset first so the source is set on an idle player; if setting it
        // throws, the state stays IDLE.
        if (currentState != AudioPlayerState.IDLE) {
            reset();
        }
        try {
            XRLog.v("setDataSource() -> " + audioFileName);
            audioPlayer.setDataSource(audioFileName);
            setCurrentState(AudioPlayerState.INITIALIZED);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e){
            XRLog.e("setDataSource -> Illegal State!");
        }  catch (IOException e) {
            XRLog.e("setDataSource -> Exception");
            e.printStackTrace();
        }
    }

    public void seekTo(int seekPosition) {
        XRLog.v("seekTo()");
        if (EnumSet.of(AudioPlayerState.PREPARED, AudioPlayerState.PLAYING, AudioPlayerState.PAUSE, AudioPlayerState.COMPLETED).contains(currentState)) {
            // Seeking leaves the state unchanged and sends no notification.
            audioPlayer.seekTo(seekPosition);
        } else {
            XRLog.e("seekTo -> Illegal State! " + currentState);
        }
    }

    public int getCurrentPosition() {
        return audioPlayer.getCurrentPosition();
    }

    public AudioPlayerState getCurrentState() {
        return currentState;
    }

    public void setOnAudioPlayerStateChangedListener(OnAudioPlayerStateChangedListener listener) {
        this.listener = null;
        this.listener = listener;
    }

    /**
     * Example: pause() while already PAUSE calls the player again, but old and new states match,
     * so no event fires.
     */
    private synchronized void setCurrentState(AudioPlayerState newState) {
        AudioPlayerState oldState = currentState;
        currentState = newState;

        if (listener != null && currentState != oldState) {
            XRLog.v("Notify new State: " + newState);
            listener.onStateChanged(this, currentState);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        XRLog.v("play track finished");
        setCurrentState(AudioPlayerState.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        XRLog.e("AUDIO PLAYER ERROR! WHAT: " + what + " EXTRA: " + extra);
        setCurrentState(AudioPlayerState.ERROR);
        // ERROR is reported first, then reset moves to IDLE and reports that as well; returning
        // true marks the error as handled, so MediaPlayer does not invoke the completion callback.
        reset();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        XRLog.v("onPrepared");
        // The state becomes PREPARED before the auto-play check because play() accepts PREPARED
        // but not PREPARING.
        audioPlayer.seekTo(0);
        setCurrentState(AudioPlayerState.PREPARED);
        if (autoPlayWhenPrepared) {
            autoPlayWhenPrepared = false;
            play();
        }
    }

}
