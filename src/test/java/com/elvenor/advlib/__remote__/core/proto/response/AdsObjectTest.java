/*
 * Checks under Robolectric that an AdsObject sends its expose and scale-mark reports to a loopback
 * server, whose URL is set as report_url before each test. Reports are matched by substrings of
 * path and query after a wait. A further 300 ms sleep lets any duplicate arrive before the exact
 * counts are taken.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import android.app.Activity;
import android.view.View;

import com.elvenor.advlib.Reports;
import com.elvenor.advlib.stubs.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdsObjectTest {
    private LoopbackServer server;
    private AdsObject ad;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        ad = new AdsObject();
        ad.report_url = server.url("/report");
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.duration = 8;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void exposeIsReportedOnceAndOnlyWhenShown() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        // The view is not yet attached to a window, so this call is expected to send nothing.
        ad.onVideoExposeReport(view, 1);
        activity.setContentView(view);
        ad.onVideoExposeReport(view, 1);
        // Repeating the expose for the same view, even with another op1, must add no report, so
        // only the op1=1 one is counted.
        ad.onVideoExposeReport(view, 2);
        Reports.await(server, "t=expose");
        Thread.sleep(300);
        assertEquals(1, Reports.count(server, "t=expose"));
        assertEquals(1, Reports.count(server, "t=expose", "op1=1"));
    }

    @Test
    public void eachScaleMarkIsReportedOnce() throws Exception {
        // With an 8-second duration, second 2 is the 25% mark (2 of 8). Exactly three scale
        // reports are expected in all, one of them op1=100, and the repeated 2 must not report
        // again.
        for (int seconds : new int[]{0, 1, 2, 3, 2, 8, 9}) {
            ad.onScaleShowedReportURL(seconds);
        }
        Reports.await(server, "t=scale", "op1=100");
        Thread.sleep(300);
        assertEquals(3, Reports.count(server, "t=scale"));
        assertEquals(1, Reports.count(server, "t=scale", "op1=25"));
    }
}
