package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import android.content.Context;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.ICliUtils.SafeRunnable;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

public class NetUtils {

    /**
     * @return a connection that bypasses any proxy, with headers as request properties (a null
     * value left out), or null when none can be made
     */
    public static URLConnection createStraightURLConnection(URL url, Map<String, String> headers) {
        try {
            URLConnection connection = url.openConnection(Proxy.NO_PROXY);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            return connection;
        } catch (IOException e) {
            BugMan.AsyncReportException(NetUtils.class, e);
            return null;
        }
    }

    /**
     * Sends one GET to the ad's report address, with map as query parameters, off the main thread.
     */
    public static void AsyncRcvReport(Context context, final AdsObject ad, final Map<String, String> map) {
        new Thread(new SafeRunnable() {
            @Override
            public void Run() throws Exception {
                Uri.Builder builder = Uri.parse(ad.report_url).buildUpon();
                for (Map.Entry<String, String> param : map.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
                HttpURLConnection connection = (HttpURLConnection) createStraightURLConnection(
                        new URL(builder.build().toString()), Collections.<String, String>emptyMap());
                connection.getResponseCode();
                connection.disconnect();
            }
        }).start();
    }
}
