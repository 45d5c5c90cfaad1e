/*
 * A horizontal-style ProgressBar. setVideoProgress sets a range of 1000 and an orange tint, and
 * setProgress(float) scales a fraction into that range.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

/**
 * A thin bar filled by the played fraction of the video.
 */
public class InciteProgress extends ProgressBar {

    public InciteProgress(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public void setVideoProgress() {
        setMax(1000);
        setProgressTintList(ColorStateList.valueOf(0xFFFF8F00));
    }

    public void setProgress(float fraction) {
        // 0.25 with max 1000 gives 250; the cast truncates. Before setVideoProgress, the default
        // max of 100 applies.
        setProgress((int) (fraction * getMax()));
    }
}
