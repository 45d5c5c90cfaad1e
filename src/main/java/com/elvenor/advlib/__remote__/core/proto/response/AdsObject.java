/*
 * Holds one ad's fields and turns events into GET reports to report_url through
 * NetUtils.AsyncRcvReport, with "t" naming the event. The expose and scale methods are
 * synchronized and keep per-object state, so expose is sent once and each scale value once.
 * MPlayerView calls both every second while playing. handleDeeplink and doJumpSurfing open the
 * ad's targets with ACTION_VIEW intents.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elvenor.advlib.__remote__.core.ICliUtils.MapFactory;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One ad as the caller hands it in; its reports go to report_url.
 */
public class AdsObject {
    /**
     * Public and assignable to null, hence the guard in getExpFeature.
     */
    public List<String> feature_id = new ArrayList<String>();
    public NativeMaterial native_material;
    public int interaction_type;
    public String logo_url;
    public String deeplink_url;
    public String report_url;

    /**
     * Never reset, so a replay of the same ad sends no second expose.
     */
    private boolean isExposeReported = false;
    /**
     * Scale values already sent; add returning false marks a repeat.
     */
    private final Set<Integer> reportedScales = new HashSet<Integer>();

    public static class NativeMaterial {
        public String title;
        // in whole seconds
        public int duration;
        public String h5_url;
        public List<Bitmap> bmp_reference = new ArrayList<Bitmap>();

        public List<Bitmap> getBmpReference() {
            return bmp_reference;
        }
    }

    /**
     * @return the ids of the experiments this ad takes part in, never null
     */
    public List<String> getExpFeature() {
        return feature_id != null ? feature_id : Collections.<String>emptyList();
    }

    /**
     * Throws a checked exception instead of returning null; MPlayerView catches it and uses 0 as
     * the duration.
     */
    public NativeMaterial getNativeMaterial() throws NoSuchMaterialException {
        if (native_material == null) {
            throw new NoSuchMaterialException("ad has no native material");
        }
        return native_material;
    }

    public int getInteractionType() {
        return interaction_type;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public void onClickedReport() {
        // The shown AsyncRcvReport never reads its context, so null is accepted.
        NetUtils.AsyncRcvReport(null, this, new MapFactory<String, String>().append("t", "click").getMap());
    }

    /**
     * Reports the exposure once, the first time the view is shown.
     */
    synchronized public void onVideoExposeReport(View view, int type) {
        // While the view is not shown, nothing is sent and the flag stays false, so a later call
        // (the player ticks each second) tries again.
        if (!isExposeReported && view.isShown()) {
            isExposeReported = true;
            NetUtils.AsyncRcvReport(view.getContext(), this,
                    new MapFactory<String, String>().append("t", "expose").append("op1", String.valueOf(type)).getMap());
        }
    }

    /**
     * Reports each quarter of the material's duration (0, 25, 50, 75, 100) once, when the played
     * seconds reach it.
     */
    synchronized public void onScaleShowedReportURL(int seconds) {
        int duration = native_material != null ? native_material.duration : 0;
        // For duration 30: 8 s gives 32/30 = 1, so 25; 22 s gives 88/30 = 2, so 50; 40 s gives 5,
        // capped to 4, so 100. A duration of 0 or less always gives 0.
        int scale = duration > 0 ? Math.min(seconds * 4 / duration, 4) * 25 : 0;
        // Skipped quarters are not filled in: a jump from 0 s straight to the half sends 50 but
        // never 25.
        if (reportedScales.add(scale)) {
            NetUtils.AsyncRcvReport(null, this,
                    new MapFactory<String, String>().append("t", "scale").append("op1", String.valueOf(scale)).getMap());
        }
    }

    /**
     * @return true when an activity takes the ad's deeplink and was started
     */
    public boolean handleDeeplink(Context context) {
        if (TextUtils.isEmpty(deeplink_url)) {
            return false;
        }
        // NEW_TASK lets the context be a non-activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink_url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a handler first avoids ActivityNotFoundException and returns false instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens the landing page url.
     */
    public void doJumpSurfing(Context context, Bundle extras, String url) {
        // There is no resolve check here, so startActivity throws ActivityNotFoundException when
        // nothing handles url.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
