/*
 * Reports caught throwables by logging them at error level, under a tag taken from the reporter,
 * each on a newly started thread.
 */
package com.elvenor.advlib.__remote__.core.bugman;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.coreutils.LogMan;

public class BugMan {

    public static void AsyncReportException(Object who, Throwable throwable) {
        // String.valueOf turns a null message into the text "null".
        AsyncReportException(who, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Logs a caught throwable under who's class name, off the caller's thread.
     */
    public static void AsyncReportException(Object who, final String message, final Throwable throwable) {
        // The tag is worked out on the caller's thread, so who must not be null.
        final String tag = LogMan.tagOf(who);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(tag, message, throwable);
            }
        }).start();
    }
}
