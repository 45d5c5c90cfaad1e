/*
 * Defines what a third-party player view inside a FrameLayout must provide: playback control,
 * position and duration queries, volume, toggling of the progress bar, and a free-form command
 * hook. The client given to setPlayerViewClient is kept in a protected field so that subclasses
 * can pass their events to it.
 */
package com.elvenor.advlib.trdparty.components;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvenor.advlib.__remote__.misc.trdparty.components.TrdPlayerViewClient;

/**
 * The view that a third-party player component extends; it tells its events to the client that
 * registers with it.
 */
public abstract class TrdPlayerView extends FrameLayout {
    /**
     * Stays null until setPlayerViewClient is called, so a subclass that reports events before
     * then has no client to reach.
     */
    protected TrdPlayerViewClient playerViewClient;

    public TrdPlayerView(Context context) {
        super(context);
    }

    public void setPlayerViewClient(TrdPlayerViewClient client) {
        playerViewClient = client;
    }

    public abstract Object evaluateCommand(String command, Object... args);

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract boolean isPlaying();

    public abstract void startPlayback();

    public abstract void stopPlayback();

    public abstract void setVideoPath(String path);

    public abstract void setVolume(int volume);

    public abstract void toggleProgressController(boolean show);
}
