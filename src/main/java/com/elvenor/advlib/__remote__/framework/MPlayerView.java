/*
 * A VideoView tied to one AdsObject. start(type) begins playback, sends the start report and
 * schedules mTicker on the view's handler. The ticker reruns every second, passing the position to
 * the listener, sPlayTime and the reports, and it ends playback at the override duration.
 * stopPlayback and onPlaybackCompleted cancel the ticker and notify the splash callback and the
 * event listener. The type given to start is sent with every later video report.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.elvenor.advlib.__remote__.core.ICliUtils.MapFactory;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The built-in video player. While it plays it reports the start, then each second hands the
 * position on and sends the scale and expose reports.
 */
public class MPlayerView extends VideoView {
    // last played position of each ad, for reportPlayTime
    private static final Map<AdsObject, Integer> sPlayTime = new WeakHashMap<AdsObject, Integer>();

    /**
     * May be null; each report path checks it.
     */
    private final AdsObject mAdsObject;
    private final VideoReportHelper mVideoReporter;
    private MPlayerViewEventListener mEventListener;
    private PlayerDeck.OnVideoPlayingListener mOnVideoPlayingListener;
    private SplashImageCallback mSplashImageCallback;
    /**
     * In milliseconds; 0 or less means no cap.
     */
    private long mOverrideDuration = -1;
    /**
     * Position in milliseconds, written by the ticker and by stopPlayback.
     */
    private int mFloatChamber = 0;
    /**
     * Stays 1 until start(type) sets it.
     */
    private int mType = 1;

    /**
     * Ignores focus changes, but the same object must be passed to abandonAudioFocus for the
     * request to be released.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Ticks from start until stop or completion; before the video is prepared there is
            // nothing to report yet.
            if (isPlaying()) {
                // Milliseconds; 12500 becomes 12 s in the divisions below.
                mFloatChamber = getCurrentPosition();
                if (mOnVideoPlayingListener != null) {
                    mOnVideoPlayingListener.onPlaying(mFloatChamber);
                }
                if (mAdsObject != null) {
                    sPlayTime.put(mAdsObject, mFloatChamber);
                    mAdsObject.onScaleShowedReportURL(mFloatChamber / 1000);
                    // Called every tick because AdsObject sends the expose only once the view is
                    // shown.
                    mAdsObject.onVideoExposeReport(MPlayerView.this, mType);
                    // Sends one num report each tick, so a 30 s play gives about 30 of them.
                    mVideoReporter.reportNum(getDurationSeconds(), mType, mFloatChamber / 1000);
                }
                // With an override of 15000, the first tick at or past 15000 ms ends playback, up
                // to about one second late given the tick interval.
                if (mOverrideDuration > 0 && mFloatChamber >= mOverrideDuration) {
                    // Calling super skips this class's stopPlayback, so no pause report and no
                    // onVideoStalled are sent; completion is reported instead.
                    MPlayerView.super.stopPlayback();
                    onPlaybackCompleted();
                    // Returning without reposting ends the ticking.
                    return;
                }
            }
            // Reposts even when not playing, so ticking goes on until stop or completion removes
            // it.
            postDelayed(this, 1000);
        }
    };

    public MPlayerView(Context context, AdsObject adsObject) {
        super(context);
        mAdsObject = adsObject;
        mVideoReporter = new VideoReportHelper(adsObject);
        // Natural completion and the override cap both end in onPlaybackCompleted.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
            }
        });
    }

    /**
     * An override of 10500 ms gives 10 s; otherwise the material's duration is used, or 0 when
     * there is no ad or material.
     */
    private int getDurationSeconds() {
        if (mOverrideDuration > 0) {
            return (int) (mOverrideDuration / 1000);
        }
        if (mAdsObject == null) {
            return 0;
        }
        try {
            return mAdsObject.getNativeMaterial().duration;
        } catch (NoSuchMaterialException e) {
            return 0;
        }
    }

    /**
     * @param type 1 for auto-start and replay, 2 for a user's tap
     */
    public void start(int type) {
        mType = type;
        start();
        // Clears the splash bitmap that setSplashImage(Bitmap) set as the background.
        setBackground(null);
        if (mSplashImageCallback != null) {
            mSplashImageCallback.onStart();
        }
        // times is always 1, so each start, replays included, sends the same count.
        mVideoReporter.reportStart(getDurationSeconds(), 1, mType);
        if (mEventListener != null) {
            mEventListener.onVideoBeginPlaying(this);
        }
        // Removing first keeps a repeated start from running two tickers.
        removeCallbacks(mTicker);
        post(mTicker);
    }

    /**
     * Plays again from the start.
     */
    public void reanimate(int type) {
        // The following start sends another start report.
        seekTo(0);
        start(type);
    }

    @Override
    public void stopPlayback() {
        // A pause is reported only when playback was actually running.
        if (isPlaying()) {
            mFloatChamber = getCurrentPosition();
            mVideoReporter.reportPause(getDurationSeconds(), mType);
        }
        super.stopPlayback();
        // After this no further num, scale or expose reports are sent.
        removeCallbacks(mTicker);
        if (mSplashImageCallback != null) {
            mSplashImageCallback.onStop();
        }
        if (mEventListener != null) {
            mEventListener.onVideoStalled(this);
        }
    }

    /**
     * Shared by natural completion and the override cap, so each ends with one complete report.
     */
    private void onPlaybackCompleted() {
        removeCallbacks(mTicker);
        if (mSplashImageCallback != null) {
            mSplashImageCallback.onStop();
        }
        mVideoReporter.reportComplete(getDurationSeconds(), 1, mType);
        if (mEventListener != null) {
            mEventListener.onDurationElapsed(this);
        }
    }

    /**
     * @return the last played position in milliseconds, kept after playback stops
     */
    public int getFloatChamber() {
        return mFloatChamber;
    }

    /**
     * Playback ends at dur milliseconds, as a completion.
     */
    public void setOverrideDuration(long dur) {
        // A value of 0 or less turns the cap off, since both users test for > 0.
        mOverrideDuration = dur;
    }

    /**
     * Shows bitmap until playback starts.
     */
    public void setSplashImage(Bitmap bitmap) {
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    public void setSplashImage(SplashImageCallback splashImageCallback) {
        mSplashImageCallback = splashImageCallback;
    }

    public void requestAudioFocus() {
        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Pass the same listener used in requestAudioFocus.
     */
    public void abandonAudioFocus() {
        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusListener);
    }

    public void setOnVideoPlayingListener(PlayerDeck.OnVideoPlayingListener onVideoPlayingListener) {
        mOnVideoPlayingListener = onVideoPlayingListener;
    }

    public void setMPlayerViewEventListener(MPlayerViewEventListener eventListener) {
        mEventListener = eventListener;
    }

    public static void reportBlankClick(Context context, AdsObject ad, String scene) {
        NetUtils.AsyncRcvReport(context, ad, new MapFactory<String, String>()
                .append("t", "blankclick").append("op1", scene).getMap());
    }

    public static void reportPlayTime(Context context, AdsObject ad) {
        // Null when the ad never ticked or its weak entry was cleared, which reports 0; otherwise
        // the value is milliseconds.
        Integer position = sPlayTime.get(ad);
        NetUtils.AsyncRcvReport(context, ad, new MapFactory<String, String>()
                .append("t", "playtime").append("op1", String.valueOf(position == null ? 0 : position)).getMap());
    }

    public interface SplashImageCallback {
        /**
         * Called from start(type).
         */
        void onStart();

        /**
         * Called from stopPlayback and from completion.
         */
        void onStop();
    }

    public interface MPlayerViewEventListener {
        /**
         * Called on natural completion and at the override cap.
         */
        void onDurationElapsed(MPlayerView playerView);

        /**
         * Called from stopPlayback, not at the override cap.
         */
        void onVideoStalled(MPlayerView playerView);

        void onVideoBeginPlaying(MPlayerView playerView);
    }
}
