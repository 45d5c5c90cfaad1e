package com.elvenor.advlib.__remote__.ui.elements.playicon;

public interface IPlayIcon {
    /**
     * @param seconds the video's length, shown on the icon
     */
    void setTime(int seconds);
}
