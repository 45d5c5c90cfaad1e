/*
 * Draws a placeholder play control as a white, centred label on a filled GradientDrawable. The
 * public constructor fixes an oval and one colour, and subclasses pass their own shape and colour
 * through the protected constructor.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Placeholder play icon: a blue disc with the word "Play".
 */
public class PlayIcon extends TextView implements IPlayIcon {

    public PlayIcon(Context context) {
        this(context, GradientDrawable.OVAL, 0xFF1565C0);
    }

    protected PlayIcon(Context context, int shape, int color) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(shape);
        background.setColor(color);
        setBackground(background);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setText("Play");
    }

    @Override
    public void setTime(int seconds) {
        // Replaces the whole label, so a later call overwrites the earlier time; for example, 15
        // gives "Play 15s".
        setText("Play " + seconds + "s");
    }
}
