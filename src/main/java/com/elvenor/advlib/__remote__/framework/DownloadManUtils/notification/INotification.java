package com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification;

import java.io.File;

/**
 * The notification a caller hands in through DownloadMan.Builder.notification(...).
 */
public interface INotification {
    void createAndShowNotification();

    void updateProgressNotification(int progress);

    void interrupt();

    void showFinishNotification(File file);
}
