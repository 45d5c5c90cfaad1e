/*
 * Sends the vprepare report through NetUtils.AsyncRcvReport, with the flag as op1 and wall-clock
 * milliseconds as op2.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.ICliUtils.MapFactory;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

public class ReportHelper {
    /**
     * Reports the time at which the ad's video was ready to play.
     */
    public static void reportVideoPrepareTime(Context context, AdsObject adsObject, boolean flag) {
        // The time is taken when this is called, before the report thread runs.
        NetUtils.AsyncRcvReport(context, adsObject, new MapFactory<String, String>().append("t", "vprepare")
                .append("op1", String.valueOf(flag)).append("op2", String.valueOf(System.currentTimeMillis())).getMap());
    }
}
