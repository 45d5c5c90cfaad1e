/*
 * Downloads a file from a URL into local storage on a thread pool, with optional resume from a
 * partial file, MD5 checking, pause and abort, and listener callbacks. Builder collects the
 * settings, and build() goes through startsJob, which keeps one WorkerDownloadMan per URL in a
 * static map until that worker's Run ends. A caller then invokes startDownload, which moves the
 * status from PENDING to QUEUE and submits the worker; Run moves it to RUNNING and reads the
 * stream on a pool thread, while a separate ticker thread delivers the finish and interrupt
 * callbacks. The reader, the ticker and caller threads share downloadManStatus and workerLock, and
 * a DownloadDao record keyed by URL mirrors each status change.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.SDKFlag;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.InstallMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.INotification;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.throwable.DownloadManException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

public abstract class DownloadMan extends ICliUtils.SafeRunnable {
    /**
     * Status codes shared by the worker and the DownloadDao records; code here only stores them
     * and compares them for equality.
     */
    public final static int  DOWNMAN_PENDING            = 0xFAAD;
    public final static int  DOWNMAN_QUEUE              = 0xFAAE;
    public final static int  DOWNMAN_RUNNING            = 0xFADE;
    public final static int  DOWNMAN_PAUSE              = 0xFACE;
    public final static int  DOWNMAN_INTERRUPT          = 0xBAAD;
    public final static int  DOWNMAN_FINISH             = 0xDAAD;
    /**
     * Report keys; of these, this file itself only places REPORT_READY_INSTALL in job_detail[3]
     * for one listener and REPORT_DOWNLOAD_DOWN_HIJACK as the last error after an MD5 mismatch.
     */
    public static final String REPORT_DOWNLOAD_PAUSE = "REPORT_DOWNLOAD_PAUSE";
    public static final String REPORT_DOWNLOAD_INSTALLED = "REPORT_DOWNLOAD_INSTALLED";
    public static final String REPORT_DOWNLOAD_ERROR = "REPORT_DOWNLOAD_ERROR";
    public static final String REPORT_DOWNLOAD_ALREADY = "REPORT_DOWNLOAD_ALREADY";
    public static final String REPORT_DOWNLOAD_RESUME = "REPORT_DOWNLOAD_RESUME";
    public static final String REPORT_DOWNLOAD_INSTABORT = "REPORT_DOWNLOAD_INSTABORT";
    public static final String REPORT_DOWNLOAD_FINISH = "REPORT_DOWNLOAD_FINISH";
    public static final String REPORT_DOWNLOAD_PKGADDED = "REPORT_DOWNLOAD_PKGADDED";
    public static final String REPORT_DOWNLOAD_LAUNCH_SYSTEM_INSTALLER = "REPORT_DOWNLOAD_LAUNCH_SYSTTEM_INSTALLER";
    public static final String REPORT_DOWNLOAD_START = "REPORT_DOWNLOAD_START";
    public static final String REPORT_INSTALLED_ALREADY = "REPORT_INSTALLED_ALREADY";
    public static final String REPORT_OPEN_APP_ONE_MIN = "REPORT_OPEN_APP_ONE_MIN";
    public static final String REPORT_OPEN_APP_FIVE_MIN = "REPORT_OPEN_APP_FIVE_MIN";
    public static final String REPORT_DOWNLOAD_SHOW_NOTIFICATION = "REPORT_DOWNLOAD_SHOW_NOTIFICATION";//下载
    public static final String REPORT_DOWNLOAD_CLICK_NOTIFICATION = "REPORT_DOWNLOAD_CLICK_NOTIFICATION";
    public static final String REPORT_DOWNLOAD_INSTALLED_NOTIFICATION = "REPORT_DOWNLOAD_INSTALLED_NOTIFICATION";
    public static final String REPORT_DOWNLOAD_SHOW_FLOAT_WINDOW = "REPORT_DOWNLOAD_SHOW_FLOAT_WINDOW";
    public static final String REPORT_DOWNLOAD_CLICK_FLOAT_WINDOW = "REPORT_DOWNLOAD_CLICK_FLOAT_WINDOW";
    public static final String REPORT_DOWNLOAD_INSTALLED_FLOAT_WINDOW = "REPORT_DOWNLOAD_INSTALLED_FLOAT_WINDOW";//安装
    public static final String REPORT_READY_INSTALL = "REPORT_READY_INSTALL";
    public static final String REPORT_DOWNLOAD_DOWN_HIJACK = "REPORT_DOWNLOAD_DOWN_HIJACK";
    public static final String REPORT_DOWNLOAD_INST_HIJACK = "REPORT_DOWNLOAD_INST_HIJACK";
    public static final String RETURN_IN_MEANTIME = "RETURN_IN_MEANTIME";
    /**
     * Format strings whose %s takes the app name.
     */
    public static final String STARTS_DOWNLOAD_USER_HINT = "开始下载 %s";
    public static final String ALREADY_INSTALLED_USER_HINT = "%s 已经安装，正在跳转到APP";

    private static final String TAG = "DownloadMan";
    private static final String LASTERROR_HASH_MISMATCH = "LASTERROR_HASH_MISMATCH";

    /**
     * Maps each download URL to its live worker, so that two builds for the same URL share one
     * download. It is a ConcurrentHashMap because startsJob runs on caller threads while
     * onWorkerDead runs on the pool thread. A ConcurrentHashMap rejects null keys, so the Builder
     * must have a download URL set.
     */
    private static Map<String, DownloadMan> jobber = new ConcurrentHashMap<String, DownloadMan>();

    /**
     * Returns the existing worker for the URL when there is one, adding only the new listener. Any
     * other settings from the second builder (file name, md5, path, executor) are ignored.
     * Otherwise it creates a worker, registers it under the URL and returns it; the result is null
     * only for a null builder.
     */
    private static DownloadMan startsJob(Builder builder) {
        DownloadMan man = null;
        if (builder == null) {
            Log.i(TAG, "Builder must not be null, please initialize this object");
        } else if ((man = jobber.get(builder.mDownloadUrl)) != null) {
            Log.i(TAG, "\"" + builder.mDownloadUrl + "\" already queued, using previous instance");
            man.setDownloadProgressListener(builder.mListener);
        } else {
            // The worker constructor runs on the calling thread and already queries DownloadDao
            // and probes or hashes files on disk.
            man = new WorkerDownloadMan(
                    builder.mContext, builder.mFileName, builder.mDownloadUrl, builder.mMd5,
                    builder.mStoragePath, builder.mIsAutoInstall,builder.mPackageName, builder.mIsSupportDownloadKeep,builder.mExecutor,builder.mNotification, new WorkerTasking() {
                        @Override
                        public void onWorkerDead(String url) {
                            // Dropping the entry once the worker's Run ends lets a later build for
                            // the same URL create a fresh worker instead of reusing a spent one.
                            jobber.remove(url);
                        }
                    });
            man.setDownloadProgressListener(builder.mListener);
            jobber.put(builder.mDownloadUrl, man);
        }
        return man;
    }

    /**
     * @hide
     */
    private static interface WorkerTasking {
        /**
         * Invoked once near the end of a worker's Run, with that worker's URL.
         */
        void onWorkerDead(String url);
    }

    /**
     * The base-class versions of these accessors throw; every instance that startsJob creates is a
     * WorkerDownloadMan, which overrides the ones it supports.
     */
    public void setBundle(Bundle data) {
        throw new RuntimeException("Instance not present!");
    }


    /**
     * The worker override does not lock the instance as this one does; it uses workerLock, the
     * lock that the reading thread waits on.
     */
    synchronized public boolean setPauseState() {
        throw new RuntimeException("Instance not present!");
    }


    public void setDownloadProgressListener(DownloadProgressListener listener) {
        throw new RuntimeException("Instance not present!");
    }

    public Set<DownloadProgressListener> getDownloadProgressListener() {
        throw new RuntimeException("Instance not present!");
    }


    public void removeListener(DownloadProgressListener listener) {
        throw new RuntimeException("Instance not present!");
    }

    public void setCustomUserAgent(String ua) {
        throw new RuntimeException("Instance not present!");
    }


    /**
     * Get current target file path
     *
     * @return the target file path
     */
    public String getCurrentDownloadPath() {
        throw new RuntimeException("Instance not present!");
    }

    public int getDownloadManStatus() {
        throw new RuntimeException("Instance not present!");
    }

    /**
     * These base versions do nothing, so on a plain subclass the calls are silently ignored.
     */
    public void enforceRemoveListener(DownloadProgressListener listener) {

    }

    public void abort(boolean mayInterruptIfRunning) {

    }

    public void startDownload() {

    }

    public void startDownload(Context context, String appName) {
    }

    public String getDownloadManURL() {
        throw new RuntimeException("Instance not present!");
    }

    /**
     * The only concrete DownloadMan. Its state is touched from three kinds of thread: callers
     * (start, pause, abort, listeners), the pool thread running Run, which reads and writes bytes,
     * and a ticker thread started per run, which delivers the finish and interrupt callbacks.
     */
    private static class WorkerDownloadMan extends DownloadMan {

        private String user_agent = null;
        private File targetFile;
        /**
         * Bytes already on disk, including any resumed prefix; the finally block in Run resets it
         * to 0 in every outcome, so toString after a run shows 0.
         */
        private long downloadedBytes = 0;
        private long totalBytes = 0;

        // Using an int to maintain current status.
        private int downloadManStatus = DOWNMAN_PENDING;

        /**
         * Executor that startDownload submits this worker to; it comes from the Builder or from
         * the shared default pool.
         */
        private ThreadPoolExecutor mThreadPoolExecutor;
        /**
         * Set by startDownload and used only by abort to cancel the submitted run.
         */
        private Future<?> mFuture;

        private Context mContext;
        private String mUrl;
        /**
         * Runnables placed here are run on the ticker thread on its next tick, before it checks
         * for finish or interrupt.
         */
        private BlockingQueue<Runnable> queue;
        /**
         * A HashSet, so each listener is held once, and callbacks follow hash order rather than
         * the order listeners were added.
         */
        private Set<DownloadProgressListener> listenerSet;
        private String mFilename;
        /**
         * Expected MD5; when empty, no hash check is made either before reuse or after download.
         */
        private String filemd5;
        private WorkerTasking task;
        /**
         * A 4096-byte read buffer, allocated at the start of each Run and cleared in its finally
         * block.
         */
        private byte[] buf;
        /**
         * Set by the reader after a hash mismatch and read by the ticker, which copies it into
         * job_detail[3] when it reports the interrupt.
         */
        private String lastError = null;
        private boolean mIsAutoInstall;
        private String mPackageName;
        /**
         * When true, an existing file for the URL is reused and resumed, and a partial file is
         * kept after an interrupt.
         */
        private boolean mIsSupportDownloadKeep;
        /**
         * Directory of targetFile; alternative file names are created in it.
         */
        private String customDownloadPath;
        private INotification mNotification;

        /**
         * Synchronized because the reader thread sets the error and the ticker thread reads it.
         */
        synchronized private String getLastError() {
            return lastError;
        }

        synchronized private void setLastError(String err) {
            lastError = err;
        }

        /**
         * Picks a target name inside customDownloadPath and returns it, or null when the original
         * name is kept. With an MD5, it tries names in turn until one is absent or matches the
         * hash: a match sets the status to FINISH and ends the loop. For example, if app.apk
         * exists and does not match, and alternative 1 is absent, targetFile becomes alternative 1
         * and that name is returned. Without an MD5, it takes the first name not yet used as a
         * file.
         */
        private String createRealTargetFileIfNeed(String filename, String targetMd5) {
            int index = 0;
            String retstr = null;
            if (!TextUtils.isEmpty(targetMd5)) {
                while (downloadManStatus != DOWNMAN_FINISH) {
                    if (targetFile.isFile()) {
                        if (verifyTargetFile(targetFile, targetMd5)) {
                            downloadManStatus = DOWNMAN_FINISH;
                            Log.i(TAG, "Local file matches target, give up download job");
                        } else {
                            Log.i(TAG, "Local file not match (probably some other existence), try another existence name");
                            retstr = ICliUtils.alternative_filename(filename, ++index);
                            targetFile = new File(customDownloadPath, retstr);
                        }
                    } else {
                        Log.i(TAG, "APK is not exists and full path is: " + targetFile.getAbsolutePath());
                        break;
                    }
                }
            } else {
                while (targetFile.isFile()) {
                    retstr = ICliUtils.alternative_filename(filename, ++index);
                    targetFile = new File(customDownloadPath, retstr);
                }
            }
            return retstr;
        }

        /**
         * Returns true only when the file's MD5 string equals the expected one exactly (case
         * matters), and false on any exception. Errors other than a missing file are also sent to
         * BugMan.
         */
        private boolean verifyTargetFile(File file, String target_md5) {
            boolean retval = false;
            try {
                String filemd5 = ICliUtils.getFileMD5(file);
                if (target_md5.equals(filemd5)) {
                    retval = true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }
            return retval;
        }

        /**
         * Toggles pause. RUNNING becomes PAUSE and returns true; PAUSE becomes RUNNING, wakes the
         * waiting reader and returns false; any other status is left as it is and returns false.
         * The reader checks the status only after each read returns, so a pause takes effect after
         * the current chunk.
         */
        public boolean setPauseState() {
            boolean retval = false;
            synchronized (workerLock) {
                if (downloadManStatus == DOWNMAN_RUNNING || downloadManStatus == DOWNMAN_PAUSE) {
                    if (downloadManStatus == DOWNMAN_RUNNING) {
                        downloadManStatus = DOWNMAN_PAUSE;
                        retval = true;
                    } else {
                        workerLock.notify();
                        downloadManStatus = DOWNMAN_RUNNING;
                    }
                }
            }
            return retval;
        }

        /**
         * Guards the pause, resume and abort handoff with the reader, which waits on this lock
         * while paused.
         */
        private final Object workerLock = new Object();

        /**
         * Read without locking from the caller, reader and ticker threads.
         */
        public int getDownloadManStatus() {
            return downloadManStatus;
        }

        /**
         * With keep enabled, looks up the stored record for this URL. Without a target MD5, a
         * finished file whose package name reads as empty or "none" is deleted, so it is not
         * reused. With an MD5 equal to the stored one, the stored file is reused, and if it is
         * finished and verifies, the job starts as FINISH. A file that exists but is unfinished is
         * also reused, so that Run resumes from its length. Otherwise a fresh name is chosen in
         * the given or default directory.
         */
        private WorkerDownloadMan(Context context, String filename, String url, String target_md5, String storagePath, boolean isAutoInstall, String targetPackageName, boolean isSupportDownloadKeep, ThreadPoolExecutor executor,INotification notification, WorkerTasking tasker) {
            mContext = context;
            mUrl = url;
            mIsAutoInstall = isAutoInstall;
            mPackageName = targetPackageName;
            mIsSupportDownloadKeep = isSupportDownloadKeep;
            mThreadPoolExecutor = executor;
            mNotification = notification;
            DownloadEntity entity = null;
            File previousFile = null;
            if (mIsSupportDownloadKeep) {//是否开启文件下载成功后可重用
                entity = DownloadDao.getInstance(context).queryByDownloadUrl(url);
                // 没有设置md5值时，已完成的文件若不是有效安装包则删除
                // 如果MD5不为空，并且相等
                if (entity != null && !TextUtils.isEmpty(entity.storagePath) && !TextUtils.isEmpty(entity.fileName)) {
                    if (TextUtils.isEmpty(target_md5)) {
                        previousFile = new File(entity.storagePath, entity.fileName);
                        if (previousFile.exists() && entity.status == DownloadMan.DOWNMAN_FINISH) {
                            String packageName = ICliUtils.APKUtils.getPackageName(mContext, previousFile.getAbsolutePath());
                            if (TextUtils.isEmpty(packageName) || "none".equals(packageName)) {
                                previousFile.delete();
                            }
                        }
                    } else if (TextUtils.equals(target_md5, entity.md5)) {
                        previousFile = new File(entity.storagePath, entity.fileName);
                        if (previousFile.exists() && entity.status == DownloadMan.DOWNMAN_FINISH && verifyTargetFile(previousFile, target_md5)) {
                            downloadManStatus = DOWNMAN_FINISH;
                        }
                    }
                }
            }
            // Reusing a record also takes its stored name and directory, overriding the builder's
            // file name and storage path.
            if (previousFile != null && previousFile.exists() && entity != null) {
                targetFile = previousFile;
                filename = entity.fileName;
                customDownloadPath = entity.storagePath;
                Log.i(TAG, "APK exists and full path is: " + previousFile.getAbsolutePath());
            } else {
                // An empty storage path falls back to the app's external files directory, or to
                // the root of external storage.
                if (TextUtils.isEmpty(storagePath)) {//用户未指定下载安装包的地址
                    File targetDir = getStoragePath(context);
                    customDownloadPath = targetDir.getAbsolutePath();
                } else {
                    customDownloadPath = storagePath;
                }
                targetFile = new File(customDownloadPath, filename);
                // May rename the target or set the status to FINISH when a file on disk already
                // has the expected hash.
                String file = createRealTargetFileIfNeed(filename, target_md5);
                if (file != null) {
                    filename = file;
                }
            }
            mFilename = filename;
            filemd5 = target_md5;
            task = tasker;
            listenerSet = new HashSet<DownloadProgressListener>();
            queue = new LinkedBlockingDeque<Runnable>();
            // Writes the record with the current status, which is PENDING unless a matching file
            // was already found, replacing any older record for the URL.
            saveDownloadEntity();
        }

        public void setCustomUserAgent(String ua) {
            user_agent = ua;
        }

        public String getCurrentDownloadPath() {
            return targetFile.getAbsolutePath();
        }

        /**
         * Null listeners are ignored; adding the same listener twice keeps one copy.
         */
        synchronized public void setDownloadProgressListener(DownloadProgressListener listener) {
            if (listener != null) {
                listenerSet.add(listener);
            }
        }

        /**
         * Returns the worker's own set, so changes by the caller affect later callbacks.
         */
        public Set<DownloadProgressListener> getDownloadProgressListener() {
            return listenerSet;
        }

        /**
         * Removes only while still PENDING or while more than one listener remains. Example: a
         * running job with one listener keeps it, so there is always someone to receive the final
         * callback.
         */
        synchronized public void removeListener(DownloadProgressListener listener) {
            if (getDownloadManStatus() == DOWNMAN_PENDING || listenerSet.size() > 1) {
                listenerSet.remove(listener);
            }
        }

        /**
         * Removes the listener whatever the status or count, and without the instance lock that
         * removeListener takes.
         */
        public void enforceRemoveListener(DownloadProgressListener listener) {
            if (listenerSet.size() > 0) {
                listenerSet.remove(listener);
            }
        }

        /**
         * Called from the reader thread for each whole-percent step.
         */
        synchronized private void reportProgressChanged(String[] job_detail,
                                                          long downloaded_bytes, long currenttotal) {
            for (DownloadProgressListener listener : listenerSet) {
                listener.onProgressChanged(job_detail, downloaded_bytes, currenttotal);
            }
        }

        /**
         * Ensures one interrupt report per run, since the catch block in Run and the ticker may
         * both report; startDownload re-arms it through resetLastStatus.
         */
        private boolean mFirstReportInterrupted = true;

        /**
         * 下载被中断的时候通知回调
         */
        synchronized private void reportDownloadInterruptted(int interrupt_reason, String[] job_detail) {
            // The first report also marks the record as interrupted and updates the notification
            // before the listeners are told.
            if (mFirstReportInterrupted) {
                DownloadDao.getInstance(mContext).updateStatus(mUrl, DownloadMan.DOWNMAN_INTERRUPT);
                if (mNotification != null) {
                    mNotification.interrupt();
                }
                for (DownloadProgressListener listener : listenerSet) {
                    listener.onDownloadInterruptted(job_detail);
                }
                mFirstReportInterrupted = false;
            }

        }

        /**
         * 暂停通知回调
         */
        synchronized private void reportDownloadPause() {
            // Called on each pass of the pause loop in Run, so every wake-up while still paused
            // reports the pause again and rewrites the record.
            DownloadDao.getInstance(mContext).updateStatus(mUrl, DownloadMan.DOWNMAN_PAUSE);
            for (DownloadProgressListener listener : listenerSet) {
                listener.onDownloadPause();
            }
        }

        synchronized private void reportDownloadQueue() {
            // Called from startDownload on the caller's thread before the job is submitted.
            DownloadDao.getInstance(mContext).updateStatus(mUrl, DownloadMan.DOWNMAN_QUEUE);
            for (DownloadProgressListener listener : listenerSet) {
                listener.onDownloadQueue();
            }
        }

        /**
         * 下载完成的时候通知回调
         */
        synchronized private void reportDownloadFinished(String[] job_detail) {
            // Needs the four-slot job_detail built in Run; slot 2 is the URL used for the record
            // update. It shows the finish notification, optionally installs or launches, records
            // FINISH, and listens for the package install when a package name is known. The first
            // listener in set order gets a copy with slot 3 set to REPORT_READY_INSTALL, and the
            // others get the original.
            if (job_detail != null && job_detail.length >= 4) {
                if (mNotification != null) {
                    mNotification.showFinishNotification(targetFile);
                }
                if (mIsAutoInstall) {
                    InstallMan.build(mContext, targetFile, mPackageName).performInstallOrLaunch();
                }
                DownloadDao.getInstance(mContext).updateStatus(job_detail[2], DownloadMan.DOWNMAN_FINISH);
                if (!TextUtils.isEmpty(mPackageName)) {
                    listenTargetApkInstalled(job_detail);
                }
                String[] specialJobDetail = Arrays.copyOf(job_detail, job_detail.length);
                specialJobDetail[3] = DownloadMan.REPORT_READY_INSTALL;
                boolean orderperform = true;
                // Listeners are collected first because removing from listenerSet while iterating
                // over it would throw ConcurrentModificationException. removeListener then keeps
                // the last one, since the status is no longer PENDING.
                List<DownloadProgressListener> list = new ArrayList<DownloadProgressListener>();
                for (DownloadProgressListener listener : listenerSet) {
                    if (orderperform) {
                        listener.onDownloadFinished(specialJobDetail);
                        orderperform = false;
                    } else {
                        listener.onDownloadFinished(job_detail);
                    }
                    list.add(listener);
                }
                for (DownloadProgressListener listener : list) {
                    removeListener(listener);
                }
            }
        }

        private void saveDownloadEntity() {
            DownloadEntity entity = generateDownloadEntity();
            DownloadDao.getInstance(mContext).insertOrReplace(entity);
        }

        /**
         * Snapshots the current status, URL, directory, file name, MD5 and package name into one
         * record.
         */
        private DownloadEntity generateDownloadEntity() {
            DownloadEntity downloadEntity = new DownloadEntity();
            downloadEntity.status = downloadManStatus;
            downloadEntity.downloadUrl = mUrl;
            downloadEntity.storagePath = customDownloadPath;
            downloadEntity.fileName = mFilename;
            downloadEntity.md5 = filemd5;
            downloadEntity.packageName = mPackageName;
            return downloadEntity;
        }

        public String getDownloadManURL() {
            return mUrl;
        }

        /**
         * Reports to the listeners, once, when mPackageName gets installed.
         */
        private void listenTargetApkInstalled(final String[] job_detail) {
            // The receiver stays registered until an added package matches mPackageName;
            // broadcasts for other packages are ignored. It calls the listeners once and then
            // unregisters itself.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getData() != null && mPackageName.equals(intent.getData().getSchemeSpecificPart())) {
                        mContext.unregisterReceiver(this);
                        ReportTargetApkInstalled(job_detail);
                    }
                }
            }, filter);
        }

        /**
         * Runs from onReceive, on the thread that delivers the broadcast, and not on the download
         * threads.
         */
        synchronized private void ReportTargetApkInstalled(String[] job_detail) {
            for (DownloadProgressListener listener : listenerSet) {
                listener.onTargetApkInstalled(job_detail);
            }
        }

        /**
         * Sets INTERRUPT under workerLock and notifies the lock, so a reader paused in wait wakes
         * up, sees the new status and stops at its next read. Called before startDownload, it
         * leaves the job at INTERRUPT, so startDownload then does nothing.
         */
        public void abort(boolean mayInterruptIfRunning) {
            synchronized (workerLock) {
                downloadManStatus = DOWNMAN_INTERRUPT;
                workerLock.notify();
            }
            Log.i(TAG, "requesting interrupt");
            if (mFuture != null)
                mFuture.cancel(mayInterruptIfRunning);
        }

        /**
         * Acts only from PENDING, so repeated calls submit once. A job that the constructor
         * already marked FINISH is never submitted, and no callbacks fire for it.
         */
        public void startDownload() {
            try {
                if (downloadManStatus == DOWNMAN_PENDING) {
                    downloadManStatus = DOWNMAN_QUEUE;
                    reportDownloadQueue();
                    // Re-arms the single interrupt report before the run begins.
                    resetLastStatus();
                    if (mNotification != null) {
                        mNotification.createAndShowNotification();
                    }
                    mFuture = mThreadPoolExecutor.submit(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e);
            }
        }

        private void resetLastStatus() {
            mFirstReportInterrupted = true;
        }


        /**
         * When the SDK flag is set and the host package equals one fixed name, it asks for
         * confirmation in a dialog first. Cancel leaves the job PENDING, so a later call can still
         * start it. In every other case it starts at once.
         */
        public void startDownload(Context context, String appName) {
            if (SDKFlag.hasFlag("HUAWEI_PRE_INSTALL") && context != null && "com.norvarel.cydarex".equals(context.getPackageName())) {
                String name = TextUtils.isEmpty(appName) ? "该应用" : appName;
                new AlertDialog.Builder(context)
                        .setTitle("应用下载提醒")
                        .setMessage("确定要下载" + name + "吗？（移动网络环境下，下载将会产生数据流量）")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startDownload();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            } else {
                startDownload();
            }
        }

        /**
         * Runs the download on the pool thread. It works only from QUEUE, so a job aborted before
         * the pool reached it logs and exits.
         */
        @Override
        public void Run() {
            if (downloadManStatus == DOWNMAN_QUEUE) {
                downloadManStatus = DOWNMAN_RUNNING;
                DownloadDao.getInstance(mContext).updateStatus(mUrl, downloadManStatus);
                // Slot 0 is the file name, slot 1 the full path, slot 2 the URL, and slot 3 holds
                // extra info, filled with an error or a report key before callbacks.
                final String detail[] = new String[]{
                        mFilename,
                        targetFile.getAbsolutePath(), mUrl, null};
                try {
                    downloadedBytes = 0;
                    URLConnection nUrlCnt = null;
                    // In keep mode the download resumes from the existing file's length. A first
                    // request reads the full content length, and if it equals the local length,
                    // the file is checked and finished without downloading. Example: 3,000,000
                    // bytes on disk and a 3,000,000 length ends here. If the hash fails, the file
                    // is deleted and the download restarts from 0.
                    if (mIsSupportDownloadKeep) {
                        if (targetFile != null && targetFile.exists()) {
                            downloadedBytes = targetFile.length();
                        }
                        nUrlCnt = NetUtils.createStraightURLConnection(new URL(mUrl), new ICliUtils.MapFactory<String, String>().append("Accept-Encoding", "none").append("User-Agent", user_agent).getMap());
                        if (nUrlCnt == null) {
                            throw new IOException("Failed to create connection!");
                        }
                        if (downloadedBytes == nUrlCnt.getContentLength()) {
                            if (TextUtils.isEmpty(filemd5) || verifyTargetFile(targetFile, filemd5)) {
                                downloadManStatus = DOWNMAN_FINISH;
                                reportDownloadFinished(detail);
                                return;
                            }
                            Log.e(TAG, "local file doesn't match the target, downloading again");
                            targetFile.delete();
                            downloadedBytes = 0;
                        }
                    }
                    // Asks for the bytes from downloadedBytes onward. Example: 1,048,576 bytes on
                    // disk sends "bytes=1048576-"; a fresh download sends "bytes=0-".
                    URLConnection urlCnt = NetUtils.createStraightURLConnection(new URL(mUrl),
                            new ICliUtils.MapFactory<String, String>().append("Accept-Encoding", "none").append("User-Agent", user_agent)
                                    .append("RANGE", "bytes=" + downloadedBytes + "-").getMap());
                    if (urlCnt == null) {
                        throw new DownloadManException("Failed to create connection!" + " original url=\"" + mUrl + "\"");
                    }
                    InputStream nistream = urlCnt.getInputStream();
                    // In keep mode the total comes from the first, unranged connection, because
                    // the ranged response reports only the remaining bytes.
                    if (nUrlCnt != null) {
                        totalBytes = nUrlCnt.getContentLength();
                    } else {
                        totalBytes = urlCnt.getContentLength();
                    }
                    buf = new byte[4096];
                    // The "rw" mode creates the file when it is missing, and the seek makes writes
                    // continue after the bytes already on disk.
                    RandomAccessFile savedFile = new RandomAccessFile(targetFile, "rw");
                    savedFile.seek(downloadedBytes);
                    // The ticker thread wakes about once per second, runs queued jobs, and is what
                    // delivers the finish or interrupt callbacks after the reader sets the status.
                    // Those callbacks therefore arrive on this thread, up to about a second later.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                long current_time = System.currentTimeMillis();

                                if (queue != null) {
                                    Runnable staticjob;
                                    while ((staticjob = queue.poll()) != null) {
                                        staticjob.run();
                                    }
                                }

                                // The time spent on jobs is taken off the one-second period.
                                // Example: jobs taking 300 ms leave a 700 ms sleep; 1200 ms gives
                                // -200, clamped to 0.
                                current_time = System.currentTimeMillis() - current_time;
                                if (downloadManStatus == DOWNMAN_FINISH) {
                                    reportDownloadFinished(detail);
                                    Log.d(TAG, "Ticker performing stop");
                                    break;
                                }
                                if (downloadManStatus == DOWNMAN_INTERRUPT) {
                                    detail[3] = getLastError();
                                    reportDownloadInterruptted(0, detail);
                                    Log.i(TAG, "Interrupt accept.");
                                    break;
                                }
                                // Tick roughly once per second
                                current_time = 1000 - current_time;
                                if (current_time <= 0) {
                                    current_time = 0;
                                }
                                try {
                                    Thread.sleep(current_time);
                                } catch (InterruptedException e) {
                                    // An interrupted ticker sets INTERRUPT, which also stops the
                                    // reader at its next read.
                                    downloadManStatus = DOWNMAN_INTERRUPT;
                                    e.printStackTrace();

                                }
                            }
                            Log.d(TAG, "Ticker exit");
                        }
                    }).start();
                    int nread;
                    // Percent is an integer from float division. Example: 1,500,000 of 3,000,000
                    // bytes gives 50.
                    int progress = (int) (downloadedBytes / (float) totalBytes * 100);
                    reading:
                    while ((nread = nistream.read(buf)) > -1) {
                        switch (downloadManStatus) {
                            case DOWNMAN_INTERRUPT: {
                                break reading;
                            }
                            case DOWNMAN_PAUSE: {
                                try {
                                    while (downloadManStatus == DOWNMAN_PAUSE) {
                                        reportDownloadPause();
                                        synchronized (workerLock) {
                                            if (downloadManStatus == DOWNMAN_PAUSE) {
                                                workerLock.wait();
                                            }
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                        savedFile.write(buf, 0, nread);
                        downloadedBytes += nread;
                        // Listeners and the notification are updated only when the whole percent
                        // rises. Example: with 3,000,000 bytes, a 4096-byte chunk is about 0.14%,
                        // so roughly every eighth chunk reports.
                        int percent = (int) (downloadedBytes / (float) totalBytes * 100);
                        if (percent > progress) {
                            progress = percent;
                            reportProgressChanged(detail, downloadedBytes,totalBytes);
                            if (mNotification != null) {
                                mNotification.updateProgressNotification(progress);
                            }
                        }
                    }
                    // After a complete read, an MD5 mismatch turns the run into an interrupt,
                    // records the hijack key as the last error and deletes the file; the ticker
                    // then passes that key in job_detail[3].
                    if (downloadManStatus != DOWNMAN_INTERRUPT && !TextUtils.isEmpty(filemd5) && !filemd5.equals(ICliUtils.getFileMD5(targetFile))) {
                        Log.e(TAG, "file doesn't match the target");
                        setLastError(REPORT_DOWNLOAD_DOWN_HIJACK);
                        downloadManStatus = DOWNMAN_INTERRUPT;
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    }
                    nistream.close();
                    savedFile.close();
                    // Only sets FINISH; the ticker sends the finish callbacks on its next tick.
                    if (downloadManStatus != DOWNMAN_INTERRUPT) {
                        downloadManStatus = DOWNMAN_FINISH;
                    }
                } catch (Exception e) {
                    // A failure reports at once, with slot 3 holding a JSON array of the message
                    // and exception class name. Example: ["Connection
                    // reset","java.net.SocketException"]. The one-report flag stops the ticker, if
                    // it started, from reporting again.
                    downloadManStatus = DOWNMAN_INTERRUPT;
                    try {
                        String errmsg = e.getMessage();
                        String errclass = e.getClass().getName();
                        String errdetail = new JSONArray().put(errmsg).put(errclass).toString();
                        detail[3] = errdetail;
                        reportDownloadInterruptted(0, detail);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    Log.e(TAG, "ERROR: Failed to download file \"" + mFilename + "\" with URL=\"" + mUrl + "\"");
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                } finally {
                    buf = null;
                    downloadedBytes = 0;
                }
                // Without keep mode, a partial file is deleted on interrupt; with keep mode it
                // stays, so the next worker for this URL resumes from its length.
                if (!mIsSupportDownloadKeep && downloadManStatus == DOWNMAN_INTERRUPT && targetFile != null && targetFile.exists()) {
                    Log.e(TAG, "Download interrupt. deleting files");
                    targetFile.delete();
                }
                // Removes this worker from the URL map when Run ends, which may happen before the
                // ticker has delivered the finish callbacks.
                if (task != null) {
                    task.onWorkerDead(mUrl);
                }
            } else {
                Log.e(TAG, "job expired, give up.");
            }
        }

        /**
         * Downloaded bytes read 0 once a run has ended, because the finally block resets them.
         */
        public String toString() {
            return "DownloadMan URL=\"" + mUrl + "\" TARGET=\"" + targetFile.getAbsolutePath()
                    + "\" DOWNLOADED=" + String.valueOf(downloadedBytes) + " bytes" + " TOTAL=" + String.valueOf(totalBytes) + " bytes";
        }

    }

    /**
     * @return Install path for Download Manager, please ensure {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} before use.
     * If the application-specific external directory is not available, this method will
     * return the root of the external storage.
     */
    public static File getStoragePath(@NonNull Context context) {
        // Uses an app-specific external subdirectory; getExternalFilesDir returns null when shared
        // storage is unavailable, and the code then falls back to the root of external storage.
        File targetDir = context.getExternalFilesDir("aiclk_down");
        if (targetDir == null) {
            targetDir = Environment.getExternalStorageDirectory();
        }
        return targetDir;
    }

    /**
     * Callbacks come from several threads: queue from the startDownload caller, progress and pause
     * from the pool thread, finish and most interrupts from the ticker thread, and the install
     * event from the broadcast receiver.
     */
    public interface DownloadProgressListener {

        /**
         * This function will be called when a new download is queued.
         */
        void onDownloadQueue();

        /**
         * This function will be called when a download is finished.
         *
         * @param job_detail an array of job details [0] filename [1] file whole path [2] URL [3] extra
         *                   job info
         */
        void onDownloadFinished(String[] job_detail);

        /**
         * Download was paused
         */
        void onDownloadPause();

        /**
         * Progress Changed.
         *
         * @param job_detail       an array of job details [0] filename [1] file whole path [2] URL [3] extra
         *                         job info
         * @param downloadedBytes  Downloaded size
         * @param totalBytes total Size for download
         */
        void onProgressChanged(String[] job_detail, long downloadedBytes, long totalBytes);

        /**
         * Target apk was installed.
         * @param job_detail an array of job details [0] filename [1] file whole path [2] URL [3] extra
         *                   job info
         */
        void onTargetApkInstalled(String[] job_detail);

        /**
         * Download was interrupted
         *
         * @param job_detail an array of job details [0] filename [1] file whole path [2] URL [3] extra
         *                   job info (usually the error message for diagnose)
         */
        void onDownloadInterruptted(String[] job_detail);

    }

    /**
     * Builder for DownloadMan, to use this builder please make sure you have
     * {@code android.permission.WRITE_EXTERNAL_STORAGE} granted
     * <pre>
     * class SomeDownloadActivity implements DownloadMan.DownloadProgressListener {
     *
     *      public SomeDownloadActivity() {
     *          // Do sth...
     *          String appName = "Some App Name"
     *          String appUrl = "http://cdn.example/app.apk";
     *              // Target md5 may not be present, just put it null then.
     *          String appMd5 = "18227800c9ee16334f8dfddc277d9492";
     *          DownloadMan man = DownloadMan.builder(getApplicationContext())
     *                  .fileName(appName)
     *                  .md5(appMd5)
     *                  .downloadUrl(appUrl)
     *                  .listener(this)
     *                  .build();
     *      }
     *
     *      public void onDownloadQueue() {}
     *
     *      public void onDownloadFinished(String[] job_detail) {}
     *
     *      public void onDownloadPause() {}
     *
     *      public void onProgressChanged(String[] job_detail,
     *                  long downloadedBytes, long totalBytes) {
     *          // Do sth to update a ProgressBar or somewhere, like updateProgressBar(int)...
     *      }
     *
     *      public void onTargetApkInstalled(String[] job_detail) {}
     *
     *      public void onDownloadInterruptted(String[] job_detail) {}
     *
     * }
     * </pre>
     */
    public static class Builder {
        private Context mContext;
        private String mFileName;
        private String mDownloadUrl;
        private String mMd5;
        private String mStoragePath;
        private boolean mIsAutoInstall;
        private DownloadProgressListener mListener;
        private String mPackageName;
        private boolean mIsSupportDownloadKeep;
        private ThreadPoolExecutor mExecutor;
        private INotification mNotification;
        /**
         * One default pool shared by all builders, created lazily with double-checked locking;
         * volatile makes the finished pool visible to other threads. A cached pool sets no limit
         * on how many downloads run at once.
         */
        private static volatile ThreadPoolExecutor sExecutor;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * 设置下载地址
         */
        public Builder downloadUrl(String downloadUrl) {
            mDownloadUrl = downloadUrl;
            return this;
        }

        /**
         * 设置文件的md5
         */
        public Builder md5(String md5) {
            // An empty or null MD5 turns off hash checks and lets an existing file with the same
            // name push the download to an alternative name.
            mMd5 = md5;
            return this;
        }

        /**
         * 自定义文件下载保存的目录
         */
        public Builder custoDownloadPath(String filePath) {
            // Directory for the file; empty falls back to getStoragePath.
            mStoragePath = filePath;
            return this;
        }

        /**
         * 设置文件下载后的文件名
         */
        public Builder fileName(String fileName) {
            // The name may be replaced by an alternative when the file exists, or by a stored name
            // when keep mode reuses a record.
            mFileName = fileName;
            return this;
        }

        /**
         * 设置文件对应的包名
         */
        public Builder packageName(String packageName) {
            // Needed for auto install and for the install callback; when empty, no install
            // receiver is registered.
            mPackageName = packageName;
            return this;
        }

        public Builder autoInstall(boolean autoInstall) {
            mIsAutoInstall = autoInstall;
            return this;
        }

        /**
         * 注册文件下载监听器,进度、失败、完成回调，在这里可以做ui的变化
         */
        public Builder listener(DownloadProgressListener listener) {
            // Holds one listener; more can be added later through setDownloadProgressListener.
            mListener = listener;
            return this;
        }

        /**
         * 是否开启文件下载成功后可重用
         */
        public Builder isSupportDownloadKeep(boolean isSupportDownloadKeep) {
            mIsSupportDownloadKeep = isSupportDownloadKeep;
            return this;
        }

        public Builder executor(ThreadPoolExecutor executor) {
            mExecutor = executor;
            return this;
        }

        public Builder notification(INotification notification) {
            mNotification = notification;
            return this;
        }

        /**
         * Only creates or reuses the worker for the URL; nothing downloads until startDownload is
         * called on the result.
         */
        public DownloadMan build() {
            if (mExecutor == null) {
                mExecutor = getDefaultThreadPool();
            }
            return startsJob(this);
        }

        /**
         * Creates the shared pool once; the lock is taken only while it is still null.
         */
        private ThreadPoolExecutor getDefaultThreadPool() {
            if (sExecutor == null) {
                synchronized (Builder.class) {
                    if (sExecutor == null) {
                        sExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
                    }
                }
            }
            return sExecutor;
        }

    }


    /**
     * Shorthand for new Builder(context).
     */
    public static Builder builder(Context context) {
        return new Builder(context);
    }
}
