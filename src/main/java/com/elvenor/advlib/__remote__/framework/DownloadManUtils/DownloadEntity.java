package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

/**
 * One download job as the download table keeps it.
 */
public class DownloadEntity {
    public int status;
    public String downloadUrl;
    public String storagePath;
    public String fileName;
    public String md5;
    public String packageName;
}
