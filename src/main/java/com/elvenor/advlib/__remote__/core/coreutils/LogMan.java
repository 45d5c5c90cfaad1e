package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

public class LogMan {

    /**
     * Debug log; the tag comes from who: a string, a class or an object.
     */
    public static void crap(Object who, String message) {
        Log.d(tagOf(who), message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static String tagOf(Object who) {
        if (who instanceof String) {
            return (String) who;
        }
        return (who instanceof Class ? (Class<?>) who : who.getClass()).getName();
    }
}
