// Stand-in for the third-party "AdVideoView" player component, which is outside code: a plain
// player that hands playback on to android.widget.VideoView and tells its client the events.
package com.elvenor.advlib.trdparty.components;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class AdVideoView extends TrdPlayerView {
    private final VideoView mVideoView;
    private MediaPlayer mMediaPlayer;
    private int mVolume = -1;

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private final Runnable mStepping = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                playerViewClient.onPlaybackStepping(AdVideoView.this, getCurrentPosition(), getDuration(), new Bundle());
                postDelayed(this, 1000);
            }
        }
    };

    public AdVideoView(Context context) {
        super(context);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                if (mVolume >= 0) {
                    mp.setVolume(mVolume, mVolume);
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeCallbacks(mStepping);
                playerViewClient.onCompletePlayback(AdVideoView.this, new Bundle());
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playerViewClient.onErrorPlayback(AdVideoView.this, "what=" + what + " extra=" + extra, new Bundle());
                return true;
            }
        });
    }

    @Override
    public Object evaluateCommand(String command, Object... args) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if ("QKM_SET_AUTO_AUDIO_FOCUS".equals(command)) {
            mVideoView.setAudioFocusRequest((Boolean) args[0] ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_NONE);
        } else if ("QKM_REQUEST_AUDIO_FOCUS".equals(command)) {
            audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else if ("QKM_RELEASE_AUDIO_FOCUS".equals(command)) {
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }
        return null;
    }

    @Override
    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void startPlayback() {
        mVideoView.start();
        playerViewClient.onStartsPlayback(this, new Bundle());
        playerViewClient.onMediaRenderingStart(this, new Bundle());
        removeCallbacks(mStepping);
        postDelayed(mStepping, 1000);
    }

    @Override
    public void stopPlayback() {
        removeCallbacks(mStepping);
        mVideoView.stopPlayback();
        playerViewClient.onMediaRenderingStop(this, new Bundle());
        playerViewClient.onStopPlayback(this, new Bundle());
    }

    @Override
    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    @Override
    public void setVolume(int volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void toggleProgressController(boolean show) {
        mVideoView.setMediaController(show ? new MediaController(getContext()) : null);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (playerViewClient != null) {
            playerViewClient.onPlayerVisibilitySwitching(this, visibility);
        }
    }
}
