package com.elvenor.advlib.__remote__.ui.banner;

public class BannerStyle {
    /**
     * Tags what the video banners report.
     */
    public static class VideoStyle {
    }
}
