/*
 * Wraps one video ad in a FrameLayout that hosts either a player view supplied at runtime by the
 * Components registry or the built-in MPlayerView, and layers its play icon, end view and optional
 * preview image or progress bar over it. Every constructor runs init, which tries the runtime
 * player only when the ad's experiment list contains "324" and falls back to MPlayerView when that
 * player can't be built. Player callbacks are posted to the view's thread, where they toggle the
 * icon and end view, send reports through NetUtils and VideoReportHelper, and either replay or
 * show the end view on completion. The ifMonitorDetach flag links the lifecycle hooks: attaching
 * and the built-in player's start set it, and killPlayback, triggered by hiding, screen-off or
 * detach, stops playback only while it is set and then clears it.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils.ContainerUtils;
import com.elvenor.advlib.__remote__.core.ICliUtils.MapFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils.PixelUtils;
import com.elvenor.advlib.__remote__.core.ICliUtils.SafeRunnable;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.core.snack.BeanField;
import com.elvenor.advlib.__remote__.framework.minterface.PlayerCallBack;
import com.elvenor.advlib.__remote__.misc.trdparty.components.TrdPlayerViewClient;
import com.elvenor.advlib.__remote__.ui.banner.BannerStyle.VideoStyle;
import com.elvenor.advlib.__remote__.ui.banner.json2view.eventlistener.ScreenListener;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ReportHelper;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.IPlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlaySplashView;
import com.elvenor.advlib.trdparty.components.Components;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * After init exactly one of mPlayerView and mTrdPlayerView is non-null, because internalInit
 * always builds the built-in player whenever the runtime one was not set up. mTrdPlayerView is
 * only ever non-null when mAdsObject is non-null, since init tries the runtime player only for an
 * ad.
 */
public class PlayerDeck extends FrameLayout {
    /**
     * Values for the "op1" key of the clkmagic reports: the first is sent from onTouchEvent and
     * the second from onDetachedFromWindow. Both are assigned in the static block.
     */
    protected static final String CLICK_ON_PLAYER_DECK;
    protected static final String PLAYER_DECK_RECYCLED;
    protected static final Handler sHandler;
    /**
     * Set only through setMediaPlayer, which the prepared listener installed by setVolume calls.
     * While it is null, setVolume installs that listener instead of changing the volume directly.
     */
    private MediaPlayer mediaPlayer = null;
    protected MPlayerView mPlayerView = null;
    private TrdPlayerView mTrdPlayerView = null;
    private TrdPlayerViewClient mTrdPlayerViewClient = null;
    ScreenListener screenListener;
    protected IPlayIcon mPlayIcon = null;
    protected View mPlayIconView = null;
    /**
     * True while the deck should treat hiding, screen-off or detach as a reason to stop playback
     * and, on detach, send a recycle report. killPlayback and both completion paths clear it.
     */
    protected boolean ifMonitorDetach = false;
    /**
     * Never reset, so the BANNER_PLAYBACK_FINISH report goes out at most once per deck, even when
     * experiment 319 replays the video over and over.
     */
    protected boolean isFinishReported = false;
    /**
     * Becomes true only when playback ends without a replay. From then on, each ACTION_DOWN on the
     * deck sends a clkmagic report.
     */
    protected boolean mShouldReportClkMagic = false;
    protected VideoEndView mEndView;
    protected AdsObject mAdsObject;
    private InciteProgress mInciteProgress;
    private boolean showVideoProgress;
    OnVideoPlayingListener onVideoPlayingListener;
    /**
     * Passed to every reporter call for the runtime player. Paths started by the user (touch,
     * play-icon click) set it to 2, and auto-start and replay set it to 1.
     */
    private int mTrdPlayerType = 2;
    /**
     * Milliseconds, with -1 meaning unknown. Reports pass whole seconds, so 15000 becomes 15, and
     * an unknown -1 becomes 0 through integer division.
     */
    private long mDuration = -1;
    /**
     * Built in init around whatever mAdsObject holds at that moment, so the ad has to be assigned
     * before init runs.
     */
    private VideoReportHelper mVideoReporter;


    /**
     * The stored listener is called by callBackVideoPosition only when the runtime player exists.
     * For the built-in player, it is handed straight to MPlayerView.
     */
    public void setOnVideoPlayingListener(OnVideoPlayingListener onVideoPlayingListener) {
        this.onVideoPlayingListener = onVideoPlayingListener;
        if (mPlayerView != null) {
            mPlayerView.setOnVideoPlayingListener(onVideoPlayingListener);
        }
    }

    /**
     * Without an ad, init skips the runtime-player attempt, so these constructors always end up
     * with the built-in MPlayerView and no experiment applies.
     */
    public PlayerDeck(@NonNull Context context) {
        super(context);
        init(false);
    }

    public PlayerDeck(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public PlayerDeck(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(false);
    }
    public PlayerDeck(@NonNull Context context,boolean showDownload) {
        super(context);
           init(showDownload);
    }
    public PlayerDeck(@NonNull Context context,boolean showDownload,AdsObject adsObject) {
        super(context);
        // Has to come before init: init reads the ad for the duration, the experiment check, the
        // reporter and the end view.
        mAdsObject = adsObject;
        init(showDownload);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mAdsObject != null && mShouldReportClkMagic) {
                    final Map<String, String> map = new TreeMap<String, String>();
                    map.put("t", "clkmagic");
                    map.put("op1", CLICK_ON_PLAYER_DECK);
                    NetUtils.AsyncRcvReport(this.getContext(), mAdsObject, map);
                }
            }
            // 实验325：点击时如果未在播放则开始播放
            if (mAdsObject == null || mAdsObject.getExpFeature().contains("325")) {
                // This check runs for every touch action, not only ACTION_DOWN. The built-in
                // player is tried first and started with mode 2. The runtime player path records
                // type 2 and reports a start before calling playback.
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    mPlayerView.start(2);
                } else if (mTrdPlayerView != null && !mTrdPlayerView.isPlaying()) {
                    mTrdPlayerType = 2;
                    mVideoReporter.reportStart((int)(mDuration/1000),1,mTrdPlayerType);
                    trdPlayerViewStartPlayback();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            BugMan.AsyncReportException(this, t);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mTrdPlayerView != null && mTrdPlayerViewClient != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            LogMan.crap(this, "TrdPlayerView currently present, overriding click event");
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }


    static {
        CLICK_ON_PLAYER_DECK = "CLICK_ON_PLAYER_DECK";
        PLAYER_DECK_RECYCLED = "PLAYER_DECK_RECYCLED";
        // Bound to the main looper. No method of this class posts through it; they use the view's
        // own post methods.
        sHandler = new Handler(Looper.getMainLooper());
    }

    public void setIfMonitorDetach(boolean ifMonitorDetach) {
        this.ifMonitorDetach = ifMonitorDetach;
    }



    /**
     * Returns null when either argument is null. The layout is used only for its Context, and the
     * new deck is not added to it.
     */
    public static PlayerDeck generator(LinearLayout linearLayout, AdsObject ad_obj,boolean showDownload) {
        PlayerDeck ret = null;

        if (linearLayout == null || ad_obj == null) {
            return ret;
        }
        ret = new PlayerDeck(linearLayout.getContext(), showDownload, ad_obj);
        ad_obj.getInteractionType();
        return ret;
    }

    /**
     * The play icon is built first because both player paths call addPlayIcon, which adds
     * mPlayIconView. The material duration is given in seconds, so 30 becomes 30000 ms. A missing
     * material leaves mDuration at -1.
     */
    protected void init(boolean isShowDownLoad) {
        screenListener = new ScreenListener(getContext());
        mVideoReporter = new VideoReportHelper(mAdsObject);
        initPlayIcon();
        if (mAdsObject!=null) {
            try {
                mDuration = mAdsObject.getNativeMaterial().duration * 1000;
            } catch (NoSuchMaterialException e) {
                e.printStackTrace();
            }
        }
        // Short-circuit order matters here: thirdPartyInit runs only for an ad carrying experiment
        // "324". A false result from it, meaning no component was available, falls through to the
        // built-in player.
        if(mAdsObject == null || !mAdsObject.getExpFeature().contains("324") || !thirdPartyInit(isShowDownLoad)) {
            this.internalInit(isShowDownLoad);
        }

    }
    /**
     * Java runs field initializers before the constructor body, so the value here is already 1
     * when init calls initPlayIcon. Changing it later has no effect on the icon that is already
     * built.
     */
    @BeanField(description = "设置使用哪一个playicon，详情参见 initPlayIcon()")
    private int mPlayIconMode = 1;
    /**
     * Mode 0 builds PlayIcon, mode 2 builds a full-size PlaySplashView, and mode 1 or any other
     * value builds PlayIcon2. Every icon is centered, and all but the splash mode are 62 dp
     * square. Calling this again replaces both fields, but it neither adds the new view nor
     * removes the old one.
     */
    public void initPlayIcon() {
        int dp = PixelUtils.dp2px(getContext(),62);
        switch (mPlayIconMode) {
            case 0: {
                mPlayIcon = new PlayIcon(this.getContext());
                mPlayIconView = (View) mPlayIcon;
            }
            break;
            case 2: {
                mPlayIcon = new PlaySplashView(this.getContext());
                mPlayIconView = (View) mPlayIcon;
                dp = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            break;
            case 1:
            default: {
                mPlayIcon = new PlayIcon2(this.getContext());
                mPlayIconView = (View) mPlayIcon;
            }
            break;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp, dp);
        lp.gravity = Gravity.CENTER;
        mPlayIconView.setLayoutParams(lp);
    }

    /**
     * Returns null when the registry is absent, when the "AdVideoView" component can't be built,
     * or when anything throws (that case is reported). Null sends init to the built-in player.
     */
    private TrdPlayerView initTrdPlayerView() {
        TrdPlayerView ret = null;
        try {
            Components cmp = Components.getInstance();
            if (cmp == null) {
                return ret;
            }
            ret = (TrdPlayerView) cmp.newComponentsInstance("AdVideoView", this.getContext());
            if (ret == null) {
                LogMan.crap(PlayerDeck.class, "Got component but cannot make trdplayerview constructed!");
            }

            if (ret != null)
                ret.evaluateCommand("QkmSetVerion", 15);

        } catch (Throwable e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
            ret = null;
        }

        return ret;
    }

    private void initTrdPlayerViewClient(final TrdPlayerView trdPlayerView, boolean isShowDownload) {
        // Each callback arrives from the player, and UI changes are posted to the view's thread.
        // Splash callbacks reach the preview image through splashImageCallback, which initPreview
        // has stored.
        mTrdPlayerViewClient = new TrdPlayerViewClient(trdPlayerView) {
            @Override
            public void onStartsPlayback(TrdPlayerView playerView, Bundle eventParams) {
                Log.i("initTrdPlayerViewClient","onStartsPlayback");
                Log.i("initTrdPlayerViewClient","pos = " + playerView.getCurrentPosition() + " dur = "
                        + playerView.getDuration() + " playing = " + playerView.isPlaying());
                // Playback counts as already at its end when the position and duration are both
                // non-zero and fall in the same whole second. For example, 14800 and 14999 ms both
                // give 14, so the preview is shown again. Position 0 always counts as a fresh
                // start.
                if (playerView.getCurrentPosition() != 0
                        && playerView.getDuration() != 0
                        && playerView.getCurrentPosition()/1000 == playerView.getDuration() / 1000) {
                    splashImageCallStop();
                } else {
                    splashImageCallStart();
                }


                LogMan.crap(PlayerDeck.this, "trdPlayerView onStartsPlayback");
            }

            @Override
            public void onStopPlayback(TrdPlayerView playerView, Bundle eventParams) {
                Log.i("initTrdPlayerViewClient","onStopPlayback");
                splashImageCallStop();
                LogMan.crap(PlayerDeck.this, "trdPlayerView onStopPlayback:" + eventParams);
            }

            @Override
            public void onCompletePlayback(TrdPlayerView playerView, Bundle eventParams) {
                // The posted work either replays with type 1 (experiment 319) or shows the end
                // view and turns on clkmagic reporting. In both cases it clears ifMonitorDetach,
                // so a later hide or detach neither stops the player nor sends a recycle report,
                // and it makes the play icon visible again.
                super.onCompletePlayback(playerView, eventParams);
                Log.i("initTrdPlayerViewClient","onCompletePlayback");
                SafeRunnable Acting = new SafeRunnable() {
                    @Override
                    public void Run() {
                        if (mAdsObject != null
                                && mAdsObject.getExpFeature().contains("319")) {
                            mTrdPlayerType = 1;
                            trdPlayerViewStartPlayback();
                        } else {
                            splashImageCallStop();
                            mShouldReportClkMagic = true;
                            mEndView.show();
                        }
                        setIfMonitorDetach(false);
                        mPlayIconView.setVisibility(VISIBLE);
                    }
                };
                post(Acting);

                // The completion report to the video reporter is sent inside the same once-only
                // guard as the finish report, so replays don't repeat it.
                if (mAdsObject != null && !isFinishReported) {
                    NetUtils.AsyncRcvReport(getContext(), mAdsObject,
                            new MapFactory()
                                    .append("t", "lpload")
                                    .append("op1", "BANNER_PLAYBACK_FINISH")
                                    .getMap());
                    isFinishReported = true;
                    mVideoReporter.reportComplete((int)(mDuration/1000),1,mTrdPlayerType);
                }
            }

            @Override
            public void onErrorPlayback(TrdPlayerView playerView, String errorMsg, Bundle eventTags) {
                LogMan.crap(PlayerDeck.this, "trdPlayerView onErrorPlayback, errorMsg=" + errorMsg + "bundle=" + eventTags);
            }

            @Override
            public void onMediaRenderingStart(final TrdPlayerView playerView, Bundle eventTags) {
                Log.i("initTrdPlayerViewClient","onMediaRenderingStart");
                LogMan.crap(PlayerDeck.this, "trdPlayerView onMediaRenderingStart, bundle=" + eventTags);

                ReportHelper.reportVideoPrepareTime(getContext(), mAdsObject, false);
                callBackVideoPosition(0);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoReporter.reportStart((int)(mDuration/1000),1,mTrdPlayerType);
                        mPlayIconView.setVisibility(View.INVISIBLE);
                    }
                });
                // Re-posts itself every 1000 ms while the player reports isPlaying. Once playback
                // stops, the chain ends, and the next rendering start launches a new one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playerView == null || mAdsObject == null) { return; }
                            final int position = (int)playerView.getCurrentPosition();
                            // Position callbacks go out only near the start: position/1000 <= 5
                            // holds up to 5999 ms.
                            if (position/1000 <= 5) {
                                callBackVideoPosition(position);
                            }

                            // A replay can begin while the end view from an earlier completion is
                            // still showing, so the end view is hidden here.
                            if (mEndView.getVisibility() == View.VISIBLE) {
                                mEndView.setVisibility(View.INVISIBLE);
                            }
                            // All three reports receive the position in whole seconds, so 3400 ms
                            // becomes 3.
                            mAdsObject.onScaleShowedReportURL(position/1000);
                            mAdsObject.onVideoExposeReport(playerView,mTrdPlayerType);
                            mVideoReporter.reportNum((int)(mDuration/1000),mTrdPlayerType,position/1000);

                            if (playerView.isPlaying()) {
                                PlayerDeck.this.postDelayed(this, 1000);
                            }
                            LogMan.crap("PlayerDeck", "ticking, position="+ position/1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            BugMan.AsyncReportException(this, e);
                        }
                    }

                });

            }

            @Override
            public void onMediaRenderingStop(TrdPlayerView playerView, Bundle eventParams) {
                Log.i("initTrdPlayerViewClient","onMediaRenderingStop");
                LogMan.crap(PlayerDeck.this, "trdPlayerView onMediaRenderingStop, bundle=" + eventParams);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayIconView.setVisibility(View.VISIBLE);
                    }
                });
                mVideoReporter.reportPause((int)(mDuration/1000),mTrdPlayerType);
            }

            @Override
            public void onPlaybackStepping(TrdPlayerView playerView, long steppingTime, long totalTime, Bundle eventParams) {
                super.onPlaybackStepping(playerView, steppingTime, totalTime, eventParams);
                Log.i("initTrdPlayerViewClient","onPlaybackStepping");
                LogMan.crap(PlayerDeck.this, "trdPlayerView onPlaybackStepping, steppingTime=" + steppingTime + ", totalTime=" + totalTime + ", bundle=" + eventParams);
            }

            @Override
            public void onPlayerVisibilitySwitching(TrdPlayerView playerView, int visibility) {
                Log.i("initTrdPlayerViewClient","onPlayerVisibilitySwitching");
                LogMan.crap(PlayerDeck.this, "visibility changed to " + visibility + " (via listener)");
                // GONE is applied as INVISIBLE, so the player view keeps its place in the layout.
                // Any other value is ignored.
                switch (visibility) {
                    case View.INVISIBLE:
                    case View.GONE:
                        playerView.setVisibility(View.INVISIBLE);
                        break;
                    case View.VISIBLE:
                        playerView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
    }

    /**
     * Children are added in drawing order: the player, the preview image, the play icon, then the
     * end view on top. The built-in progress controller is switched off. When no player view can
     * be made, nothing is added and false is returned.
     */
    private boolean thirdPartyInit(boolean isShowDownload) {
        mTrdPlayerView = initTrdPlayerView();
        if (mTrdPlayerView != null) {
            addPlayerView(mTrdPlayerView);
            initPreview();
            addPlayIcon(new PlayerCallBack.CallStart() {
                @Override
                public void callStart() {
                    mTrdPlayerType = 2;
                    mVideoReporter.reportStart((int)(mDuration/1000),1,mTrdPlayerType);
                    trdPlayerViewStartPlayback();
                }
            });
            addEndView();
            mTrdPlayerView.toggleProgressController(false);
            initTrdPlayerViewClient(mTrdPlayerView, isShowDownload);
            return true;
        } else {
            return false;
        }
    }

    private void  addPlayIcon(final PlayerCallBack.CallStart callStart) {
       // Experiment 310 suppresses the play icon: it is never added, though mPlayIconView still
       // exists and the visibility calls elsewhere act on the detached view. The icon gets a click
       // handler only under experiment 323. A deck without an ad takes part in no experiment.
       final List<String> features = mAdsObject != null ? mAdsObject.getExpFeature() : Collections.<String>emptyList();
       // With no ad or no material, setTime's argument throws, and the catch leaves the icon's
       // time unset. Experiment 322 adds the icon 2000 ms later, after the end view is already in
       // place, so the icon then draws above the end view.
       if (! features.contains("310")) {
           try {
               mPlayIcon.setTime(mAdsObject.getNativeMaterial().duration);
           } catch (Exception e){
               e.printStackTrace();
           }
           final Runnable addRunnable = new Runnable() {
               @Override
               public void run() {
                   addView(mPlayIconView);
               }
           };
           if (features.contains("322")) {
               postDelayed(addRunnable,2000);
           } else {
               addRunnable.run();
           }
           if (features.contains("323")) {
               mPlayIconView.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       callStart.callStart();
                   }
               });
           }
       }
    }

    /**
     * Makes the player fill the deck. Because it is added first, every later child draws on top of
     * it.
     */
    private void addPlayerView(View view) {
        FrameLayout.LayoutParams playerViewLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerViewLp.gravity = Gravity.CENTER;
        view.setLayoutParams(playerViewLp);
        addView(view);
    }

    /**
     * Progress is added here only if showVideoProgress was already set, which can't be true during
     * construction, so in practice the bar is added later through showVideoProgress(true).
     */
    private void internalInit(boolean isShowDownload) {
        mPlayerView = new MPlayerView(getContext(), mAdsObject);
        addPlayerView(mPlayerView);
        addPlayIcon(new PlayerCallBack.CallStart() {
            @Override
            public void callStart() {
                mPlayerView.start(2);
            }
        });
        addEndView();
        if (showVideoProgress) {
            addProgressView();
        }
        setMPlayerViewEventListener(mPlayerView, isShowDownload);

        // Only the built-in path sets a deck click listener. It fires through super.onTouchEvent
        // and does nothing without an ad. A deeplink is tried first, and the H5 page opens only
        // when handleDeeplink returns false.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mAdsObject != null) {
                        mAdsObject.onClickedReport();
                        MPlayerView.reportBlankClick(getContext(), mAdsObject, "List");
                        MPlayerView.reportPlayTime(getContext(), mAdsObject);
                        if (! mAdsObject.handleDeeplink(getContext())) {
                            mAdsObject.doJumpSurfing(getContext(), null, mAdsObject.native_material.h5_url);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Adds the bar only for the built-in player, and only once. Passing false does not remove an
     * existing bar. It only stops onVideoBeginPlaying from starting new progress tickers.
     */
    public void showVideoProgress(boolean isShow) {
        showVideoProgress = isShow;
        if (isShow && mInciteProgress == null && mPlayerView != null) {
            addProgressView();
        }
    }

    /**
     * A 6 dp bar across the bottom edge, added after the end view, so it draws above it.
     */
    private void addProgressView() {
        FrameLayout.LayoutParams inciteLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PixelUtils.dp2px(this.getContext(), 6));
        inciteLp.gravity = Gravity.BOTTOM;
        mInciteProgress = new InciteProgress(this.getContext());
        mInciteProgress.setVideoProgress();
        addView(mInciteProgress, inciteLp);
    }

    /**
     * Stays invisible until a completion without a replay calls show(). Because it is full size
     * and added after the icon, it covers the icon while shown, unless experiment 322 added the
     * icon later.
     */
    private void addEndView(){
        FrameLayout.LayoutParams endViewLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mEndView = new VideoEndView(this.getContext(), mAdsObject, "List");
        mEndView.setVisibility(View.INVISIBLE);
        addView(mEndView, endViewLp);
    }

    private void setMPlayerViewEventListener(MPlayerView playerView, boolean isShowDownload) {
        playerView.setMPlayerViewEventListener(new MPlayerView.MPlayerViewEventListener() {
            @Override
            public void onDurationElapsed(final MPlayerView playerView) {
                SafeRunnable Acting = new SafeRunnable() {
                    @Override
                    public void Run() {
                        if (mAdsObject != null
                                && mAdsObject.getExpFeature().contains("319")) {
                            LogMan.i("PlayerDeck","instance " + Integer.toHexString(hashCode()) + ": replay on finish, current status="+(playerView.isPlaying()?"PLAYING":"STOPPED"));
                            playerView.reanimate(1);
                        } else {
                            mShouldReportClkMagic = true;
                            mEndView.show();
                        }
                        setIfMonitorDetach(false);
                    }
                };
                post(Acting);

                if (mAdsObject != null && !isFinishReported) {
                    NetUtils.AsyncRcvReport(getContext(), mAdsObject,
                            new MapFactory()
                                    .append("t", "lpload")
                                    .append("op1", "BANNER_PLAYBACK_FINISH")
                                    .getMap());
                    isFinishReported = true;
                }
            }

            @Override
            public void onVideoStalled(MPlayerView playerView) {
                Runnable Acting = new Runnable() {
                    @Override
                    public void run() {
                        mPlayIconView.setVisibility(VISIBLE);
                    }
                };

                post(Acting);
            }

            @Override
            public void onVideoBeginPlaying(final MPlayerView playerView) {
                Runnable Acting = new Runnable() {
                    @Override
                    public void run() {
                        mPlayIconView.setVisibility(View.INVISIBLE);
                        if (mEndView != null) {
                            mEndView.setVisibility(View.INVISIBLE);
                        }
                        setIfMonitorDetach(true);
                    }
                };

                PlayerDeck.this.postDelayed(Acting, 200);
                if (showVideoProgress) {
                    startVideoProgress(playerView);
                }
            }
        });
    }

    /**
     * Re-posts every 200 ms while the player is playing. Progress is position divided by the
     * duration in milliseconds: 7500 ms into a 15 s video gives 0.5. A missing material throws,
     * the error is reported, and the ticker ends.
     */
    private void startVideoProgress(final MPlayerView playerView) {
        PlayerDeck.this.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerView == null || mInciteProgress == null) {
                        return;
                    }
                    int duration = mAdsObject.getNativeMaterial().duration * 1000;
                    int position = playerView.getCurrentPosition();
                    mInciteProgress.setProgress(position*1.0f/duration);

                    if(playerView.isPlaying()) {
                        PlayerDeck.this.postDelayed(this, 200);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e);
                }
            }
        });
    }

    @Override
    protected void dispatchVisibilityChanged(View changedView, int visibility) {
        LogMan.crap(this, "dispatchVisibilityChanged ... changedView=" + changedView + ", visibility=" + visibility);
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        Log.i("onVisibilityChanged","view = "+ changedView.getClass().getName() +" visible = "+visibility);
        // getVisibilityName is used only to make this log line readable.
        LogMan.crap(this, "visibility=" + getVisibilityName(visibility) + ", changedView=" + changedView);
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            killPlayback();
        } else {
            if (mTrdPlayerView != null) {
                setVideoAutoStart();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setIfMonitorDetach(true);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                killPlayback();
                Log.i("screenListener","stopPlayback");
            }

            @Override
            public void onUserPresent() {

            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mAdsObject != null && ifMonitorDetach && (mPlayerView != null || mTrdPlayerView != null)) {
            Map<String,String> map = new TreeMap<String, String>();
            map.put("t", "clkmagic");
            map.put("op1", PLAYER_DECK_RECYCLED);
            map.put("op2", String.valueOf(mPlayerView != null ? mPlayerView.getFloatChamber() : mTrdPlayerView.getCurrentPosition()));
            NetUtils.AsyncRcvReport(this.getContext(), mAdsObject, map);
            killPlayback();
        }
        screenListener.unregisterListener();
    }

        /**
         * Maps the three View visibility constants to their names, with "UNKNOWN" for anything
         * else. It is used only for logging.
         */
        private String getVisibilityName(int visibility) {
        String ret = "";
        switch (visibility) {
            case View.VISIBLE: {
                ret = "VISIBLE";
            }
            break;
            case View.GONE: {
                ret = "GONE";
            }
            break;
            case View.INVISIBLE: {
                ret = "INVISIBLE";
            }
            break;
            default: {
                ret = "UNKNOWN";
            }
            break;
        }
        return ret;
    }

    /**
     * The flag is checked outside the lock and again inside it, so concurrent callers stop
     * playback at most once. Whichever player is playing is stopped, and the flag is then cleared
     * even if neither was playing, so repeat calls do nothing until the flag is set again.
     */
    private void killPlayback() {
        if (ifMonitorDetach) {
            synchronized(this) {
                if(ifMonitorDetach) {
                    try {
                        // 停止内置播放器
                        if(mPlayerView != null  && mPlayerView.isPlaying() && ifMonitorDetach) {
                            Log.i("MPlayerView","leave screen, shut down playback");
                            mPlayerView.stopPlayback();
                        }

                        // 停止第三方播放器
                        if(mTrdPlayerView != null  && mTrdPlayerView.isPlaying() && ifMonitorDetach) {
                            LogMan.crap(PlayerDeck.this, "leave screen, shut down trdplayerview");
                            mTrdPlayerView.stopPlayback();
                        }
                        setIfMonitorDetach(false);
                    } catch(Exception e) {
                        e.printStackTrace();
                        BugMan.AsyncReportException(this, e);
                    }

                }
            }
        }
    }

    /**
     * Only for the built-in player: passes the first bitmap of the material's list. An empty or
     * null list leaves the splash image unchanged, and a missing material is caught.
     */
    public void setSplashImage() {
        try {
            if(mPlayerView != null) {
               List<Bitmap> splashImageList = mAdsObject.getNativeMaterial().getBmpReference();
               if(!ContainerUtils.isEmptyCollection(splashImageList)) {
                   mPlayerView.setSplashImage(splashImageList.get(0));
               }
            }
        } catch (NoSuchMaterialException e) {
            e.printStackTrace();
        }
    }

    /**
     * The built-in player keeps the callback itself. Otherwise it is stored for the runtime
     * player's start and stop callbacks; initPreview relies on this, because it runs while
     * mPlayerView is still null.
     */
    public void setSplashImage(MPlayerView.SplashImageCallback splashImageCallback) {
        if (mPlayerView != null) {
            mPlayerView.setSplashImage(splashImageCallback);
        }else {
            this.splashImageCallback = splashImageCallback;
        }
    }

    /**
     * For the built-in player before preparation, the listener stores the MediaPlayer, so later
     * calls set the volume directly. Unless feature "316" is present, the volume is applied and
     * audio focus is released. With "316", focus is requested and the volume is left as it is.
     */
    public void setVolume(int volume) {
        if(mPlayerView != null) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setVolume(volume, volume);
                }catch (IllegalStateException illegalState){
                    illegalState.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                mPlayerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        setMediaPlayer(mp);
                        // This path checks the feature_id field, not getExpFeature().
                        if (!mAdsObject.feature_id.contains("316")){
                            mp.setVolume(volume, volume);
                            abandonAudioFocus();
                        } else {
                            requestAudioFocus();
                        }
                    }
                });
            }
        } else if (mTrdPlayerView != null) {
            if (!mAdsObject.feature_id.contains("316")){
                mTrdPlayerView.setVolume(volume);
                abandonAudioFocus();
            } else {
                requestAudioFocus();
            }
        }
    }

    /**
     * Forwards to the built-in player only. With the runtime player, the listener is not
     * registered anywhere.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        if (mPlayerView != null) {
            mPlayerView.setOnPreparedListener(preparedListener);
        } else if (mTrdPlayerView != null) {
        }
    }

    /**
     * Takes milliseconds, the same unit as mDuration, so later reports use the new value. The
     * runtime client receives it narrowed to int.
     */
    public void setOverrideDuration(long dur) {
        mDuration = dur;
        if (mPlayerView != null) {
            mPlayerView.setOverrideDuration(dur);
        } else if (mTrdPlayerView != null && mTrdPlayerViewClient != null) {
            mTrdPlayerViewClient.setUserDuration((int)dur);
        }
    }

    public void setVideoPath(String path) {
        if (mPlayerView!= null) {
            mPlayerView.setVideoPath(path);
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.setVideoPath(path);
        }
    }

    /**
     * Auto-start uses mode 1 for the built-in player and type 1 for the runtime player, which
     * separates it from user-started playback (2) in the reports.
     */
    public void setVideoAutoStart() {
        if (shouldVideoAutoStart(getContext(), mAdsObject)) {
            if(mPlayerView != null) {
                mPlayerView.start(1);
            } else if (mTrdPlayerView != null) {
                mTrdPlayerType = 1;
                mVideoReporter.reportStart((int)(mDuration/1000),1,mTrdPlayerType);
                trdPlayerViewStartPlayback();
            }
        }
    }

    /**
     * Allows auto-start on Wi-Fi, or on any network under experiment 309, and experiment 325
     * vetoes both. For example, mobile data with ["309"] returns true, and Wi-Fi with ["325"]
     * returns false. If the check throws, the error is reported and the default true is returned.
     */
    public static boolean shouldVideoAutoStart(Context context, AdsObject mAdsObject) {
        boolean shouldAutoStart = true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo cinfo = connectivityManager.getActiveNetworkInfo();
            if (!(cinfo.getType() == ConnectivityManager.TYPE_WIFI
                    || mAdsObject.getExpFeature().contains("309"))
                    || mAdsObject.getExpFeature().contains("325")) {
                return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            BugMan.AsyncReportException(VideoStyle.class, String.valueOf(t.getMessage()), t);
        }
        return shouldAutoStart;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Takes effect only if initPlayIcon is called again, because every constructor has already
     * built the icon.
     */
    public void setmPlayIconMode(int mPlayIconMode) {
        this.mPlayIconMode = mPlayIconMode;
    }

    /**
     * Forwards positions only while the runtime player exists. The built-in player receives the
     * listener directly from setOnVideoPlayingListener.
     */
    private void callBackVideoPosition(long position) {
        if (onVideoPlayingListener != null && mTrdPlayerView != null) {
            onVideoPlayingListener.onPlaying(position);
        }
    }

    /**
     * Uses the built-in player's position first. It returns -1 only when neither player exists.
     */
    public long getCurrentPosition() {
        if (mPlayerView != null) {
            return mPlayerView.getFloatChamber();
        } else if (mTrdPlayerView != null){
            return mTrdPlayerView.getCurrentPosition();
        } else {
            return -1;
        }

    }

    /**
     * A full-size image loaded from the ad's logo URL, placed between the player and the play
     * icon. It hides when the runtime player starts and reappears when playback stops or reaches
     * its end.
     */
    private void initPreview() {
        final ImageView imageView = new ImageView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(params);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        ImageLoader.get().load(mAdsObject.getLogoUrl(),imageView);
        addView(imageView);
        setSplashImage(new MPlayerView.SplashImageCallback() {
            @Override
            public void onStart() {
                imageView.setVisibility(GONE);
            }

            @Override
            public void onStop() {
                imageView.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Receives the playback position in milliseconds, sent only near the start of playback by the
     * runtime player's ticker.
     */
    public interface OnVideoPlayingListener {
        void onPlaying(long position);
    }

    /**
     * mAdsObject is non-null whenever mTrdPlayerView is set, so the feature check can't meet a
     * null ad here. Under experiment "316", audio focus is requested; otherwise it is released
     * right after starting.
     */
    public void trdPlayerViewStartPlayback() {
        if (mTrdPlayerView != null) {
            mTrdPlayerView.startPlayback();
            if (mAdsObject.getExpFeature().contains("316")) {
                requestAudioFocus();
            } else {
                abandonAudioFocus();
            }
        }
    }

    // 第三方播放器开始/停止播放时通知的回调
    MPlayerView.SplashImageCallback splashImageCallback;

    /**
     * Called from onStartsPlayback. Without a stored callback it does nothing.
     */
    private void splashImageCallStart() {
        if (splashImageCallback != null) {
            splashImageCallback.onStart();
        }
    }

    /**
     * Called when the runtime player stops, or starts again at its end. Without a stored callback
     * it does nothing.
     */
    private void splashImageCallStop() {
        if (splashImageCallback != null) {
            splashImageCallback.onStop();
        }
    }

    /**
     * The runtime player first has its automatic focus handling switched off, then focus is
     * requested through a command. The built-in player handles it through its own method.
     */
    public void requestAudioFocus() {
        if (mTrdPlayerView != null) {
            mTrdPlayerView.evaluateCommand("QKM_SET_AUTO_AUDIO_FOCUS", new Boolean(false));
            mTrdPlayerView.evaluateCommand("QKM_REQUEST_AUDIO_FOCUS");
        } else if (mPlayerView != null) {
            mPlayerView.requestAudioFocus();
        }
    }

    /**
     * Releases focus in the same order as requestAudioFocus: for the runtime player, automatic
     * handling is switched off first, then focus is released.
     */
    public void abandonAudioFocus() {
        if (mTrdPlayerView != null) {
            mTrdPlayerView.evaluateCommand("QKM_SET_AUTO_AUDIO_FOCUS", new Boolean(false));
            mTrdPlayerView.evaluateCommand("QKM_RELEASE_AUDIO_FOCUS");
        } else if (mPlayerView != null) {
            mPlayerView.abandonAudioFocus();
        }
    }

}
