/*
 * Drives PlayerDeck under Robolectric inside a LinearLayout of a real activity. Each ad carries
 * feature ids that switch behaviour and sends its reports to a loopback server. Helpers build an
 * ad with a 15-second duration and a landing page, attach a 400x300 deck with a video path, fake a
 * Wi-Fi connection, advance the main looper clock, tap, and fire the player's completion listener.
 * The tests check layout, autostart rules, taps and clicks, completion, stops caused by visibility
 * and lifecycle, volume, the splash image, the duration override, progress and playback through
 * the third-party component.
 */
package com.elvenor.advlib.__remote__.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.elvenor.advlib.Reports;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlaySplashView;
import com.elvenor.advlib.stubs.LoopbackServer;
import com.elvenor.advlib.trdparty.components.AdVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerDeckTest {
    private LoopbackServer server;
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        activity = Robolectric.setupActivity(Activity.class);
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdsObject ad(String... features) {
        AdsObject ad = new AdsObject();
        ad.feature_id.addAll(Arrays.asList(features));
        ad.report_url = server.url("/report");
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.duration = 15;
        ad.native_material.h5_url = "https://landing.example/page";
        return ad;
    }

    private PlayerDeck show(AdsObject ad) {
        PlayerDeck deck = PlayerDeck.generator(layout, ad, false);
        // The deck is added at a fixed 400x300 size, so a tap at 10,10 lands inside it.
        layout.addView(deck, new LinearLayout.LayoutParams(400, 300));
        deck.setVideoPath("/sdcard/ad.mp4");
        return deck;
    }

    private void setWifi() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as a connected Wi-Fi network, which the autostart rule depends
        // on.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task that falls due in that span,
        // including the deck's delayed and periodic work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        // Sends only ACTION_DOWN with no matching up event, and that alone is expected to start
        // playback or to report.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static void complete(VideoView player) {
        // Calls the completion listener that the deck installed on the player, as a finished video
        // would, then lets posted work run.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        idleFor(10);
    }

    @Test
    public void createsDeckWithPlayerIconAndHiddenEndView() {
        // A null parent or a null ad yields no deck.
        assertNull(PlayerDeck.generator(null, ad(), false));
        assertNull(PlayerDeck.generator(layout, null, false));
        PlayerDeck deck = show(ad());
        assertSame(deck.mPlayerView, deck.getChildAt(0));
        assertTrue(deck.getChildAt(1) instanceof PlayIcon2);
        assertTrue(deck.getChildAt(2) instanceof VideoEndView);
        assertEquals(View.INVISIBLE, deck.mEndView.getVisibility());
        // Feature 310 leaves the deck with two children instead of three.
        assertEquals(2, show(ad("310")).getChildCount());

        // Modes 0 and 2 rebuild the icon as PlayIcon and PlaySplashView; the plain ad above had
        // PlayIcon2.
        deck.setmPlayIconMode(0);
        deck.initPlayIcon();
        assertTrue(deck.mPlayIconView instanceof PlayIcon);
        deck.setmPlayIconMode(2);
        deck.initPlayIcon();
        assertTrue(deck.mPlayIconView instanceof PlaySplashView);

        for (PlayerDeck noAd : new PlayerDeck[]{new PlayerDeck(activity),
                new PlayerDeck(activity, Robolectric.buildAttributeSet().build())}) {
            // Both constructors without an ad still build three children, with an MPlayerView
            // first and the icon second.
            assertTrue(noAd.getChildAt(0) instanceof MPlayerView);
            assertSame(noAd.mPlayIconView, noAd.getChildAt(1));
            assertEquals(3, noAd.getChildCount());
        }
    }

    @Test
    public void autoStartOnWifiHidesIconAndReportsEachSecond() throws Exception {
        PlayerDeck deck = show(ad());
        final List<Long> positions = new ArrayList<Long>();
        deck.setOnVideoPlayingListener(new PlayerDeck.OnVideoPlayingListener() {
            public void onPlaying(long position) {
                positions.add(position);
            }
        });
        deck.setVideoAutoStart();
        // Without Wi-Fi and without a feature that allows it, the call does not start playback;
        // the same call after setWifi does.
        assertFalse(deck.mPlayerView.isPlaying());
        setWifi();
        deck.setVideoAutoStart();
        assertTrue(deck.mPlayerView.isPlaying());
        deck.mPlayerView.seekTo(4000);
        idleFor(1000);
        assertEquals(View.INVISIBLE, deck.mPlayIconView.getVisibility());
        // One second of looper time gives two onPlaying calls, both at the seeked 4000 ms.
        assertEquals(Arrays.asList(4000L, 4000L), positions);
        Reports.await(server, "t=video", "op1=start", "dur=15", "type=1");
        Reports.await(server, "t=expose");
        Reports.await(server, "t=scale", "op1=25");
        // op2=4 is the 4000 ms position in seconds, and 4 of 15 seconds passes the 25% scale mark
        // awaited above.
        Reports.await(server, "t=video", "op1=num", "op2=4");
    }

    @Test
    public void autoStartNeedsWifiOr309AndNever325() {
        // Without Wi-Fi only 309 allows autostart, and 325 forbids it even with 309 or on Wi-Fi.
        assertFalse(PlayerDeck.shouldVideoAutoStart(activity, ad()));
        assertTrue(PlayerDeck.shouldVideoAutoStart(activity, ad("309")));
        assertFalse(PlayerDeck.shouldVideoAutoStart(activity, ad("309", "325")));
        setWifi();
        assertTrue(PlayerDeck.shouldVideoAutoStart(activity, ad()));
        assertFalse(PlayerDeck.shouldVideoAutoStart(activity, ad("325")));
    }

    @Test
    public void tapStartsUnder325OrWithoutAdAndIconClickUnder323() {
        PlayerDeck plain = show(ad());
        tap(plain);
        // A tap does not start a plain ad, but it does start one with 325 and a deck with no ad.
        assertFalse(plain.mPlayerView.isPlaying());
        PlayerDeck tapped = show(ad("325"));
        tap(tapped);
        assertTrue(tapped.mPlayerView.isPlaying());
        PlayerDeck noAd = new PlayerDeck(activity);
        layout.addView(noAd);
        tap(noAd);
        assertTrue(noAd.mPlayerView.isPlaying());
        idleFor(200);
        // 200 ms after the tap the ad-less deck's icon is hidden.
        assertEquals(View.INVISIBLE, noAd.mPlayIconView.getVisibility());

        // performClick returns false because the plain ad's icon has no click listener; with 323 a
        // click on the icon starts playback.
        assertFalse(plain.mPlayIconView.performClick());
        PlayerDeck icon = show(ad("323"));
        icon.mPlayIconView.performClick();
        assertTrue(icon.mPlayerView.isPlaying());
    }

    @Test
    public void completionShowsEndViewReportsOnceThenTapReportsClkmagic() throws Exception {
        setWifi();
        PlayerDeck deck = show(ad());
        deck.setVideoAutoStart();
        complete(deck.mPlayerView);
        // Completion shows the end view. A second round of play and completion must not repeat the
        // playback-finish lpload report, which is counted exactly once.
        assertEquals(View.VISIBLE, deck.mEndView.getVisibility());
        deck.setVideoAutoStart();
        complete(deck.mPlayerView);
        // A tap on the finished deck sends CLICK_ON_PLAYER_DECK.
        tap(deck);
        Reports.await(server, "op1=CLICK_ON_PLAYER_DECK");
        Reports.await(server, "t=video", "op1=complete");
        assertEquals(1, Reports.count(server, "t=lpload", "op1=BANNER_PLAYBACK_FINISH"));

        PlayerDeck loop = show(ad("319"));
        loop.setVideoAutoStart();
        complete(loop.mPlayerView);
        // With 319, completion restarts playback and leaves the end view hidden.
        assertTrue(loop.mPlayerView.isPlaying());
        assertEquals(View.INVISIBLE, loop.mEndView.getVisibility());
    }

    @Test
    public void clickReportsThenOpensDeeplinkOrElseLandingPage() throws Exception {
        PlayerDeck deck = show(ad());
        deck.performClick();
        // With no deeplink, a click opens h5_url as the started activity's data and sends click,
        // blankclick with op1=List and playtime reports.
        assertEquals(Uri.parse("https://landing.example/page"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        Reports.await(server, "t=click");
        Reports.await(server, "t=blankclick", "op1=List");
        Reports.await(server, "t=playtime");

        AdsObject linked = ad();
        linked.deeplink_url = "advapp://item/7";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Item";
        // Once the deeplink intent resolves to an activity, the click opens it, and only that one
        // activity starts, not the landing page as well.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(linked.deeplink_url)), info);
        show(linked).performClick();
        assertEquals(Uri.parse("advapp://item/7"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hidingScreenOffAndDetachStopPlayback() throws Exception {
        setWifi();
        PlayerDeck deck = show(ad());
        deck.setVideoAutoStart();
        deck.setVisibility(View.INVISIBLE);
        // Making the deck invisible stops playback.
        assertFalse(deck.mPlayerView.isPlaying());

        deck.setVisibility(View.VISIBLE);
        deck.setVideoAutoStart();
        idleFor(200);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(10);
        // The screen-off broadcast stops playback and shows the icon again.
        assertFalse(deck.mPlayerView.isPlaying());
        assertEquals(View.VISIBLE, deck.mPlayIconView.getVisibility());

        deck.setVideoAutoStart();
        deck.mPlayerView.seekTo(6000);
        idleFor(1000);
        layout.removeView(deck);
        // Detaching stops playback and reports PLAYER_DECK_RECYCLED with the 6000 ms position.
        assertFalse(deck.mPlayerView.isPlaying());
        Reports.await(server, "op1=PLAYER_DECK_RECYCLED", "op2=6000");
    }

    @Test
    public void volumeWaitsForThePlayerAnd316RequestsFocusInstead() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        PlayerDeck deck = show(ad());
        deck.setVolume(1);
        MediaPlayer player = new MediaPlayer();
        shadowOf(deck.mPlayerView).getOnPreparedListener().onPrepared(player);
        assertSame(player, deck.getMediaPlayer());
        // A volume set before the player is ready is applied at onPrepared: the left volume
        // becomes 1, focus is abandoned and no focus request is made.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() != null);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        PlayerDeck focus = show(ad("316"));
        focus.setVolume(1);
        MediaPlayer other = new MediaPlayer();
        shadowOf(focus.mPlayerView).getOnPreparedListener().onPrepared(other);
        // With 316 that volume is not applied; audio focus is requested with AUDIOFOCUS_GAIN
        // instead.
        assertTrue(shadowOf(other).getLeftVolume() != 1f);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void splashImageShowsUntilPlaybackAndCallbackHearsStartAndStop() {
        AdsObject ad = ad();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ad.native_material.bmp_reference.add(bitmap);
        PlayerDeck deck = show(ad);
        deck.setSplashImage();
        // The first bitmap in bmp_reference becomes the player's background.
        assertSame(bitmap, ((BitmapDrawable) deck.mPlayerView.getBackground()).getBitmap());
        final List<String> heard = new ArrayList<String>();
        deck.setSplashImage(new MPlayerView.SplashImageCallback() {
            public void onStart() {
                heard.add("start");
            }

            public void onStop() {
                heard.add("stop");
            }
        });
        deck.mPlayerView.start(2);
        // Starting clears the background and calls onStart, and stopping calls onStop, in that
        // order.
        assertNull(deck.mPlayerView.getBackground());
        deck.mPlayerView.stopPlayback();
        assertEquals(Arrays.asList("start", "stop"), heard);
    }

    @Test
    public void overrideDurationEndsPlaybackAsCompletion() throws Exception {
        setWifi();
        PlayerDeck deck = show(ad());
        deck.setOverrideDuration(5000);
        deck.setVideoAutoStart();
        deck.mPlayerView.seekTo(4000);
        idleFor(1000);
        assertTrue(deck.mPlayerView.isPlaying());
        deck.mPlayerView.seekTo(5000);
        idleFor(1000);
        assertFalse(deck.mPlayerView.isPlaying());
        // With a 5000 ms override, playback continues at 4000 and stops at 5000, showing the end
        // view and reporting the finish as a completion would.
        assertEquals(View.VISIBLE, deck.mEndView.getVisibility());
        Reports.await(server, "op1=BANNER_PLAYBACK_FINISH");
    }

    @Test
    public void progressBarShowsThePlayedFraction() {
        setWifi();
        PlayerDeck deck = show(ad());
        deck.showVideoProgress(true);
        // showVideoProgress adds the bar as the deck's last child.
        InciteProgress bar = (InciteProgress) deck.getChildAt(deck.getChildCount() - 1);
        deck.mPlayerView.seekTo(7500);
        deck.setVideoAutoStart();
        idleFor(10);
        // 7500 ms is half of the 15-second duration, and the bar reads 500 for that half.
        assertEquals(500, bar.getProgress());
    }

    @Test
    public void positionIsThePlayedOneAndKeptAfterStop() {
        setWifi();
        PlayerDeck deck = show(ad());
        deck.setVideoAutoStart();
        deck.mPlayerView.seekTo(3000);
        idleFor(1000);
        deck.mPlayerView.stopPlayback();
        // After stop, the position is still the last played one, 3000 ms, not zero.
        assertEquals(3000, deck.getCurrentPosition());
    }

    @Test
    public void experiment324PlaysThroughTheComponent() throws Exception {
        setWifi();
        AdsObject ad = ad("324");
        ad.logo_url = server.url("/logo.png");
        PlayerDeck deck = show(ad);
        // With 324 there is no MPlayerView: child 0 is an AdVideoView wrapping a VideoView, and
        // child 1 is a preview.
        assertNull(deck.mPlayerView);
        AdVideoView component = (AdVideoView) deck.getChildAt(0);
        View preview = deck.getChildAt(1);
        VideoView player = (VideoView) component.getChildAt(0);
        deck.setOverrideDuration(2000);
        deck.setVideoAutoStart();
        idleFor(10);
        assertTrue(player.isPlaying());
        // Playing hides the preview as GONE and the icon as INVISIBLE.
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.INVISIBLE, deck.mPlayIconView.getVisibility());

        player.seekTo(2000);
        idleFor(1000);
        // Reaching the 2000 ms override stops the component's player, shows the end view and
        // brings the preview back.
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, deck.mEndView.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        Reports.await(server, "t=video", "op1=start", "type=1");
        Reports.await(server, "t=vprepare");
        Reports.await(server, "op1=BANNER_PLAYBACK_FINISH");
        Reports.await(server, "t=video", "op1=complete");
        // The logo is fetched from logo_url on the same server.
        Reports.await(server, "/logo.png");

        PlayerDeck loop = show(ad("324", "319"));
        VideoView looping = (VideoView) ((AdVideoView) loop.getChildAt(0)).getChildAt(0);
        loop.setVideoAutoStart();
        complete(looping);
        // With 324 and 319 together, completion restarts the component's player.
        assertTrue(looping.isPlaying());
    }
}
