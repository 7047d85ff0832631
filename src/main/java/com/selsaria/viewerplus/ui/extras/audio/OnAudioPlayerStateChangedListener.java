package com.selsaria.viewerplus.ui.extras.audio;

/**
 * Told by VPAudioPlayer each time its state changes.
 */
public interface OnAudioPlayerStateChangedListener {

    /**
     * The player passes itself, so one listener can serve several players.
     */
    void onStateChanged(VPAudioPlayer player, VPAudioPlayer.AudioPlayerState newState);
}
