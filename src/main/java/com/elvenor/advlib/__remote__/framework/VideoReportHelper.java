/*
 * Each public method names one event and forwards to report, which sends t=video, the event as
 * op1, a value as op2 (times, 0 or a position), dur and type. The methods take their arguments in
 * a different order from report, so keep the mapping straight when editing.
 */
package com.elvenor.advlib.__remote__.framework;

import com.elvenor.advlib.__remote__.core.ICliUtils.MapFactory;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * The video events of one ad, each sent as one report; durations and positions in seconds.
 */
public class VideoReportHelper {
    private final AdsObject mAdsObject;

    public VideoReportHelper(AdsObject adsObject) {
        mAdsObject = adsObject;
    }

    public void reportStart(int duration, int times, int playerType) {
        report("start", duration, playerType, times);
    }

    public void reportPause(int duration, int playerType) {
        // Pause has no value of its own and sends 0 as op2.
        report("pause", duration, playerType, 0);
    }

    public void reportComplete(int duration, int times, int playerType) {
        report("complete", duration, playerType, times);
    }

    public void reportNum(int duration, int playerType, int position) {
        report("num", duration, playerType, position);
    }

    private void report(String event, int duration, int playerType, int value) {
        // A null ad sends nothing.
        if (mAdsObject != null) {
            NetUtils.AsyncRcvReport(null, mAdsObject, new MapFactory<String, String>()
                    .append("t", "video").append("op1", event).append("op2", String.valueOf(value))
                    .append("dur", String.valueOf(duration)).append("type", String.valueOf(playerType)).getMap());
        }
    }
}
