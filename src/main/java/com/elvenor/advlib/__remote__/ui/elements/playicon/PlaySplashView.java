package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder play cover over the whole deck: a dark translucent sheet with the word "Play".
 */
public class PlaySplashView extends PlayIcon {
    public PlaySplashView(Context context) {
        super(context, GradientDrawable.RECTANGLE, 0x99000000);
    }
}
