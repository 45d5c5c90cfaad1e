/*
 * begin stores the listener and registers a receiver for screen-on, screen-off and user-present
 * broadcasts on mContext, and unregisterListener removes that receiver. The listener is set before
 * registration, so it is in place when broadcasts arrive. Pair each begin with one
 * unregisterListener.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen goes on or off and when the user unlocks it.
 */
public class ScreenListener {
    private final Context mContext;
    private ScreenStateListener mScreenStateListener;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mScreenStateListener.onUserPresent();
            }
        }
    };

    public ScreenListener(Context context) {
        mContext = context;
    }

    public void begin(ScreenStateListener listener) {
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts reach only receivers registered in code, not those declared
        // in the manifest.
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    public void unregisterListener() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so call this only after begin.
        mContext.unregisterReceiver(mScreenReceiver);
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
