package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * Placeholder end view, shown when the video has played: a dark sheet with the ad's title.
 */
public class VideoEndView extends TextView {

    public VideoEndView(Context context, AdsObject adsObject, String scene) {
        super(context);
        setBackgroundColor(0xE0212121);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText(adsObject != null && adsObject.native_material != null ? adsObject.native_material.title : "End");
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
