/*
 * The constructor registers this client with the given view so that its events arrive here. Only
 * onPlaybackStepping has behavior of its own: it stops at the user duration and reports a
 * completion.
 */
package com.elvenor.advlib.__remote__.misc.trdparty.components;

import android.os.Bundle;

import com.elvenor.advlib.trdparty.components.TrdPlayerView;

/**
 * Hears the events of a third-party player view; each callback does nothing unless overridden.
 */
public class TrdPlayerViewClient {
    /**
     * In milliseconds; -1 means no cap.
     */
    private long mUserDuration = -1;

    public TrdPlayerViewClient(TrdPlayerView playerView) {
        playerView.setPlayerViewClient(this);
    }

    /**
     * Playback that steps past duration milliseconds ends there, as a completion.
     */
    public void setUserDuration(int duration) {
        // 0 or less turns the cap off.
        mUserDuration = duration;
    }

    public void onStartsPlayback(TrdPlayerView playerView, Bundle eventParams) {
    }

    public void onStopPlayback(TrdPlayerView playerView, Bundle eventParams) {
    }

    public void onCompletePlayback(TrdPlayerView playerView, Bundle eventParams) {
    }

    public void onErrorPlayback(TrdPlayerView playerView, String errorMsg, Bundle eventTags) {
    }

    public void onMediaRenderingStart(TrdPlayerView playerView, Bundle eventTags) {
    }

    public void onMediaRenderingStop(TrdPlayerView playerView, Bundle eventParams) {
    }

    public void onPlaybackStepping(TrdPlayerView playerView, long steppingTime, long totalTime, Bundle eventParams) {
        // With a cap of 10000, a step at 10200 stops playback; steppingTime is compared in the
        // same unit as the cap.
        if (mUserDuration > 0 && steppingTime >= mUserDuration) {
            playerView.stopPlayback();
            // Called directly, so a subclass's override sees the cap as a normal completion.
            onCompletePlayback(playerView, eventParams);
        }
    }

    public void onPlayerVisibilitySwitching(TrdPlayerView playerView, int visibility) {
    }
}
