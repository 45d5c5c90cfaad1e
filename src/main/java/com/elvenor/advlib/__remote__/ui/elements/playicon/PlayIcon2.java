package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder play icon: a green square with the word "Play".
 */
public class PlayIcon2 extends PlayIcon {
    public PlayIcon2(Context context) {
        super(context, GradientDrawable.RECTANGLE, 0xFF2E7D32);
    }
}
