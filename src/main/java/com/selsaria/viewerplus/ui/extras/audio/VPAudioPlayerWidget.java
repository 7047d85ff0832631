/*
 * A LinearLayout that inflates play/pause, close and rewind buttons plus a loading progress bar,
 * owns one VPAudioPlayer, and turns button taps into player commands. The player reports each
 * state change back to onStateChanged, which caches it, updates the button and progress bar, and
 * forwards PLAYING, PAUSE, STOP, PREPARING and COMPLETED to an optional OnAudioStateListener. A
 * source must be set through setAudioResource before play has any effect, and both completion and
 * the close button hide the whole widget.
 */
package com.selsaria.viewerplus.ui.extras.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;

/**
 * Audio Player小插件，需要手动控制开始预读和停止资源加载，每一个实例下只能有一个真实播放的音频
 */

public class VPAudioPlayerWidget extends LinearLayout implements View.OnClickListener, OnAudioPlayerStateChangedListener {
    //播放器Audio实例
    private VPAudioPlayer audioPlayer;

    //播放状态UI的Button
    private ImageButton playPauseButton;
    //关闭播放器按钮
    private ImageButton closeButton;
    //回到开始按钮
    private ImageButton rewindButton;
    //加载进度条（UI没更多展示，只是隐藏/显示）
    private ProgressBar progressBar;

    /**
     * Last state the player delivered; it starts from the player's IDLE, which is read before the
     * listener is registered.
     */
    private VPAudioPlayer.AudioPlayerState currentState;

    private OnAudioStateListener mOnAudioStateListener;

    public VPAudioPlayerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout with this view as its root, so the buttons found below are its children;
     * the progress bar stays hidden until a PREPARING state arrives.
     */
    private void init(Context context) {
        inflate(context, R.layout.widget_audio_player, this);

        playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        closeButton = (ImageButton) findViewById(R.id.close_button);
        rewindButton = (ImageButton) findViewById(R.id.rewind_button);
        progressBar = (ProgressBar) findViewById(R.id.player_progress_bar);

        playPauseButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);

        audioPlayer = new VPAudioPlayer();
        currentState = audioPlayer.getCurrentState();
        audioPlayer.setOnAudioPlayerStateChangedListener(this);
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Decisions use the player's live state rather than the cached field.
        VPAudioPlayer.AudioPlayerState playerState = audioPlayer.getCurrentState();

        if (id == R.id.play_pause_button) {
            if (playerState == VPAudioPlayer.AudioPlayerState.PLAYING) {
                audioPlayer.pause();
            }else{
                // STOP or INITIALIZED prepare first and show the progress bar, PAUSE or COMPLETED
                // resume at once, and states such as IDLE are only logged by the player.
                audioPlayer.prepareAndPlay();
            }
        } else if (id == R.id.close_button) {
            // From PREPARED, PLAYING, PAUSE or COMPLETED this reports STOP before the widget
            // hides; in other states the player only logs, and the widget hides anyway.
            audioPlayer.stop();
            setVisibility(GONE);
        } else if (id == R.id.rewind_button) {
            // Seeking to zero does not change the state, so a paused track stays paused at its
            // start.
            if (playerState == VPAudioPlayer.AudioPlayerState.PLAYING || playerState == VPAudioPlayer.AudioPlayerState.PAUSE) {
                XRLog.d("rewind_button AudioPlayerState.PLAYING || PAUSE");
                audioPlayer.seekTo(0);
            }
        }
    }

    /**
     * 声音播放器状态切换监听
     * @param player    当前对象
     * @param newState  最新的状态
     */
    @Override
    public void onStateChanged(VPAudioPlayer player, VPAudioPlayer.AudioPlayerState newState) {
        // Example: tapping play after setAudioResource yields PREPARING, which hides the button
        // and shows the bar, then PREPARED, which changes nothing, then PLAYING, which brings the
        // button back as selected and hides the bar.
        currentState = newState;
        switch (currentState) {
            case PLAYING:
                playPauseButton.setSelected(true);
                playPauseButton.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                if(mOnAudioStateListener != null) mOnAudioStateListener.onPlay(this);
                break;
            case PAUSE:
                playPauseButton.setSelected(false);
                playPauseButton.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                if(mOnAudioStateListener != null) mOnAudioStateListener.onPause(this);
                break;
            case STOP:
                playPauseButton.setSelected(false);
                playPauseButton.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                if(mOnAudioStateListener != null) mOnAudioStateListener.onStop(this);
                break;
            case PREPARING:
                playPauseButton.setSelected(false);
                playPauseButton.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                if(mOnAudioStateListener != null) mOnAudioStateListener.onPreparing(this);
                break;
            case COMPLETED:
                //播放完毕后，隐藏播放器
                setVisibility(GONE);
                // The listener hears onCompleted only after the widget is already hidden.
                if(mOnAudioStateListener != null) mOnAudioStateListener.onCompleted(this);
                break;
            // A failed preparation shows the play button again in place of the progress bar.
            case ERROR:
                // The player's reset then sends IDLE, which reaches the no-op branch, so this
                // layout remains; errors reach no listener callback.
                playPauseButton.setSelected(false);
                playPauseButton.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
            // PREPARED, IDLE, INITIALIZED and END leave the UI unchanged and reach no callback.
            case PREPARED:
            default:
                /* no-op */
        }
    }

    public void play() {
        audioPlayer.prepareAndPlay();
    }

    public void pause() {
        audioPlayer.pause();
    }

    public void stop() {
        audioPlayer.stop();
    }

    /**
     * Returns the player to IDLE, so setAudioResource is needed again before play works.
     */
    public void reset() {
        audioPlayer.reset();
    }

    /**
     * Replaces any current source; the player resets itself first unless it is already IDLE.
     */
    public void setAudioResource(String audioResource) {
        audioPlayer.setDataSource(audioResource);
    }

    public VPAudioPlayer.AudioPlayerState getCurrentState() {
        return currentState;
    }

    public void setOnAudioStateListener(OnAudioStateListener onAudioStateListener) {
        mOnAudioStateListener = onAudioStateListener;
    }

    public OnAudioStateListener getmOnAudioStateListener() {
        return mOnAudioStateListener;
    }

    /**
     * Only five states reach this listener; ERROR, IDLE, INITIALIZED, PREPARED and END produce no
     * call.
     */
    public interface OnAudioStateListener{
        /**
         * 当准备开始播放时的状态回调
         * @param audioPlayerWidget 当前的Audio Widget
         */
        void onPreparing(VPAudioPlayerWidget audioPlayerWidget);
        /**
         * 当播放暂停操作处理完后的状态回调
         * @param audioPlayerWidget 当前的Audio Widget
         */
        void onPause(VPAudioPlayerWidget audioPlayerWidget);
        /**
         * 当停止播放操作处理完后的状态回调
         * @param audioPlayerWidget 当前的Audio Widget
         */
        void onStop(VPAudioPlayerWidget audioPlayerWidget);
        /**
         * 当播放进度完成时时的状态回调
         * @param audioPlayerWidget 当前的Audio Widget
         */
        void onCompleted(VPAudioPlayerWidget audioPlayerWidget);
        /**
         * 当真实播放某个媒体开始时的回调
         * @param audioPlayerWidget 当前的Audio Widget
         */
        void onPlay(VPAudioPlayerWidget audioPlayerWidget);
    }
}
