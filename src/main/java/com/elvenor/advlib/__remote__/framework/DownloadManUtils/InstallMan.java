/*
 * Made through build with a context, an APK file and a package name. performInstallOrLaunch tries
 * the package's launch intent first and falls back to a VIEW intent typed as a package archive for
 * the file.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Opens the system installer for a downloaded APK, or starts the app when its package is installed.
 */
public class InstallMan {
    private final Context mContext;
    private final File mApkFile;
    private final String mPackageName;

    private InstallMan(Context context, File apkFile, String packageName) {
        mContext = context;
        mApkFile = apkFile;
        mPackageName = packageName;
    }

    public static InstallMan build(Context context, File apkFile, String packageName) {
        return new InstallMan(context, apkFile, packageName);
    }

    public void performInstallOrLaunch() {
        Intent intent = null;
        // A null or empty package name skips the lookup and goes straight to the installer intent.
        if (!TextUtils.isEmpty(mPackageName)) {
            // Returns null when the package is not installed or has no launcher activity.
            intent = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
        }
        // NEW_TASK is needed because mContext may be the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
