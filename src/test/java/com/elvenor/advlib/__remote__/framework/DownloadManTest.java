/*
 * Runs DownloadMan end to end under Robolectric against a loopback HTTP server that serves 200000
 * seeded random bytes. Recorder stands in for both the progress listener and the notification: it
 * counts calls and releases latches, so a test can wait for finish, interrupt or pause from the
 * download thread. setUp clears DownloadDao's cached instance by reflection. serve gives each job
 * its own path, because building with a URL that a live job holds returns that same job.
 */
package com.elvenor.advlib.__remote__.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.elvenor.advlib.__remote__.core.SDKFlag;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.INotification;
import com.elvenor.advlib.stubs.LoopbackServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManTest {
    /**
     * Static, so paths stay distinct across tests in the same JVM. It is incremented before use,
     * so the first path is /job1.apk.
     */
    private static int sJob = 0;
    /**
     * Filled from a Random seeded with 7 in setUp, so every run serves identical bytes and their
     * md5 is repeatable.
     */
    private final byte[] data = new byte[200000];
    private LoopbackServer server;
    private Context context;
    private String url;

    /** Listener and notification that remember what they were told. */
    private static class Recorder implements DownloadMan.DownloadProgressListener, INotification {
        /**
         * Each latch counts down from 1, so only the first finish, interrupt or pause releases a
         * waiting test, and a latch still at 1 proves its callback never came.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        /**
         * Volatile because callbacks arrive on the download thread while the test thread reads the
         * fields after a latch opens.
         */
        volatile String[] detail;
        volatile boolean queued;
        /**
         * createAndShowNotification, updateProgressNotification and interrupt each add one to
         * notified; showFinishNotification only stores its file.
         */
        volatile int progress, installed, notified;
        volatile File finishNotification;
        /**
         * Hooks that run inside the download thread at the first progress call or at a pause, so a
         * pause, resume or abort happens in the middle of a transfer.
         */
        volatile Runnable onFirstProgress, onPause;

        public void onDownloadQueue() { queued = true; }
        public void onDownloadFinished(String[] job_detail) { detail = job_detail; finished.countDown(); }
        public void onDownloadPause() {
            paused.countDown();
            if (onPause != null) {
                onPause.run();
            }
        }
        public void onProgressChanged(String[] job_detail, long downloaded, long total) {
            // The post-increment reads 0 only on the first call, so the hook runs once however
            // many progress calls follow.
            if (progress++ == 0 && onFirstProgress != null) {
                onFirstProgress.run();
            }
        }
        public void onTargetApkInstalled(String[] job_detail) { installed++; }
        public void onDownloadInterruptted(String[] job_detail) { detail = job_detail; interrupted.countDown(); }
        public void createAndShowNotification() { notified++; }
        public void updateProgressNotification(int progress) { notified++; }
        public void interrupt() { notified++; }
        public void showFinishNotification(File file) { finishNotification = file; }
    }

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        context = RuntimeEnvironment.getApplication();
        // each test runs in a new application: the download table is opened anew
        Field dao = DownloadDao.class.getDeclaredField("sInstance");
        dao.setAccessible(true);
        // Passing null as the target object sets the static field, so the next
        // DownloadDao.getInstance builds a new instance.
        dao.set(null, null);
        new Random(7).nextBytes(data);
        url = serve();
    }

    /** A new URL that serves data. */
    private String serve() {
        // The pre-increment yields a new path on each call, so a job is never merged with an
        // earlier job built for the same URL.
        String path = "/job" + (++sJob) + ".apk";
        server.put(path, data);
        return server.url(path);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the url field at call time, so a test that reassigns url before calling job aims the
     * builder at the new target.
     */
    private DownloadMan.Builder job(String fileName, Recorder recorder) {
        return DownloadMan.builder(context).downloadUrl(url).fileName(fileName).listener(recorder);
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x left-pads with zeros, so the 16-byte MD5
        // always becomes 32 hex characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Fails after ten seconds instead of hanging when the callback never comes.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Builds the old job's URL again until the old job has left the one-job-per-URL registry. */
    private DownloadMan rebuild(DownloadMan old, Recorder recorder) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds in all; for as long as the
        // builder returns the old instance, that job still holds the URL.
        for (int i = 0; i < 100; i++) {
            DownloadMan man = DownloadMan.builder(context).downloadUrl(old.getDownloadManURL()).fileName("again.apk").listener(recorder).build();
            // Compares identity: a different object shows that the builder no longer hands back
            // the old job for this URL.
            if (man != old) {
                return man;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the old job never left");
    }

    @Test
    public void downloadWritesFileReportsAndRecordsTheJob() throws Exception {
        Recorder recorder = new Recorder();
        // The recorder is also passed as the notification, so both listener calls and notification
        // calls are seen.
        job("d1.apk", recorder).notification(recorder).build().startDownload();
        await(recorder.finished);
        File file = new File(DownloadMan.getStoragePath(context), "d1.apk");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(recorder.queued);
        // More than one progress call is required for 200000 bytes, so progress must be reported
        // during the transfer and not only at its end.
        assertTrue(recorder.progress > 1);
        // In the finished job_detail, index 1 holds the saved file's absolute path and index 3 the
        // report code.
        assertEquals(file.getAbsolutePath(), recorder.detail[1]);
        assertEquals(DownloadMan.REPORT_READY_INSTALL, recorder.detail[3]);
        assertTrue(recorder.notified > 2);
        assertEquals(file, recorder.finishNotification);
        DownloadEntity row = DownloadDao.getInstance(context).queryByDownloadUrl(url);
        // The download table holds a row keyed by the URL, with finished status and the file name
        // given to the builder.
        assertEquals(DownloadMan.DOWNMAN_FINISH, row.status);
        assertEquals("d1.apk", row.fileName);
    }

    @Test
    public void otherFileUnderTheNameGetsAnIndexAndAMatchingOneFinishesWithoutDownload() throws Exception {
        File dir = new File(context.getCacheDir(), "d2");
        dir.mkdirs();
        byte[] local = "another file".getBytes();
        Files.write(new File(dir, "app.apk").toPath(), local);
        // A different file already holds app.apk and no md5 is given, so the job takes app(1).apk
        // instead of overwriting it.
        DownloadMan clash = job("app.apk", new Recorder()).custoDownloadPath(dir.getPath()).build();
        assertEquals(new File(dir, "app(1).apk").getAbsolutePath(), clash.getCurrentDownloadPath());

        // Nothing is put at this path. The local bytes match the md5, so the job must finish
        // without making any request.
        url = server.url("/same.apk");
        DownloadMan same = job("app.apk", new Recorder()).custoDownloadPath(dir.getPath()).md5(md5(local)).build();
        same.startDownload();
        // The status is already FINISH when startDownload returns, so the match is settled on the
        // calling thread.
        assertEquals(DownloadMan.DOWNMAN_FINISH, same.getDownloadManStatus());
        assertEquals(new File(dir, "app.apk").getAbsolutePath(), same.getCurrentDownloadPath());
        // The sleep gives any stray request time to reach the server before the check that none
        // did.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void bytesThatDontMatchTheMd5AreDeleted() throws Exception {
        Recorder recorder = new Recorder();
        // The md5 is taken of other bytes, so the downloaded data cannot match it.
        DownloadMan man = job("d3.apk", recorder).md5(md5("other bytes".getBytes())).build();
        man.startDownload();
        await(recorder.interrupted);
        // A mismatch interrupts with the hijack code, deletes the file and never signals finish,
        // which leaves that latch at 1.
        assertEquals(DownloadMan.REPORT_DOWNLOAD_DOWN_HIJACK, recorder.detail[3]);
        assertFalse(new File(man.getCurrentDownloadPath()).exists());
        assertEquals(1, recorder.finished.getCount());
    }

    @Test
    public void keptJobResumesWithRangeAndIsReusedOnceFinished() throws Exception {
        File dir = new File(context.getCacheDir(), "d4");
        dir.mkdirs();
        File file = new File(dir, "d4.apk");
        // Only the first 50000 of the 200000 bytes are on disk, as if an earlier job had stopped
        // there.
        Files.write(file.toPath(), Arrays.copyOf(data, 50000));
        DownloadEntity previous = new DownloadEntity();
        previous.downloadUrl = url;
        previous.status = DownloadMan.DOWNMAN_INTERRUPT;
        previous.storagePath = dir.getPath();
        previous.fileName = "d4.apk";
        previous.md5 = md5(data);
        // The stored row marks this URL as interrupted with this folder and file name. The new
        // builder asks for new.apk, yet the stored d4.apk is expected to be the file that gets
        // completed.
        DownloadDao.getInstance(context).insertOrReplace(previous);

        Recorder recorder = new Recorder();
        // isSupportDownloadKeep(true) makes the job take up the stored row instead of starting
        // over.
        DownloadMan man = job("new.apk", recorder).md5(md5(data)).isSupportDownloadKeep(true).build();
        man.startDownload();
        await(recorder.finished);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The last request asks for the range from byte 50000, the length already on disk, to the
        // end.
        assertEquals("bytes=50000-", server.requests.get(server.requests.size() - 1).headers.getFirst("Range"));

        Thread.sleep(300);
        int requests = server.requests.size();
        // This is built after the first job ended, so it is a new instance. It still finishes at
        // once from the stored row and file, with no further request.
        DownloadMan again = job("new.apk", new Recorder()).md5(md5(data)).isSupportDownloadKeep(true).build();
        assertNotSame(man, again);
        assertEquals(DownloadMan.DOWNMAN_FINISH, again.getDownloadManStatus());
        assertEquals(file.getAbsolutePath(), again.getCurrentDownloadPath());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void pauseResumesAndAbortInterrupts() throws Exception {
        final Recorder recorder = new Recorder();
        final DownloadMan man = job("d5.apk", recorder).build();
        recorder.onFirstProgress = new Runnable() {
            public void run() {
                // setPauseState returns true here because it pauses a running job.
                assertTrue(man.setPauseState());
            }
        };
        man.startDownload();
        await(recorder.paused);
        Thread.sleep(300);
        assertEquals(DownloadMan.DOWNMAN_PAUSE, man.getDownloadManStatus());
        // Called on a paused job it returns false and resumes, and the job must then finish with
        // the full bytes.
        assertFalse(man.setPauseState());
        await(recorder.finished);
        assertArrayEquals(data, Files.readAllBytes(new File(man.getCurrentDownloadPath()).toPath()));

        // a resume while the pause is being reported isn't lost
        url = serve();
        final Recorder quick = new Recorder();
        final DownloadMan resumed = DownloadMan.builder(context).downloadUrl(url).fileName("d5c.apk").listener(quick).build();
        // One runnable serves both hooks: it toggles to pause at the first progress call and
        // toggles back from inside onPause.
        quick.onFirstProgress = quick.onPause = new Runnable() {
            public void run() {
                resumed.setPauseState();
            }
        };
        resumed.startDownload();
        await(quick.finished);

        url = serve();
        final Recorder aborted = new Recorder();
        final DownloadMan other = DownloadMan.builder(context).downloadUrl(url).fileName("d5b.apk").listener(aborted).build();
        aborted.onFirstProgress = new Runnable() {
            public void run() {
                // abort(true) ends the job as interrupted: the interrupt callback fires, the
                // status becomes INTERRUPT and finish never counts down.
                other.abort(true);
            }
        };
        other.startDownload();
        await(aborted.interrupted);
        assertEquals(DownloadMan.DOWNMAN_INTERRUPT, other.getDownloadManStatus());
        assertEquals(1, aborted.finished.getCount());
        Recorder again = new Recorder();
        // Once the aborted job is gone, the same URL must build a new job that downloads
        // completely.
        rebuild(other, again).startDownload();
        await(again.finished);

        // abort without interrupt ends a paused job too
        url = serve();
        final Recorder paused = new Recorder();
        final DownloadMan last = DownloadMan.builder(context).downloadUrl(url).fileName("d5d.apk").listener(paused).build();
        paused.onFirstProgress = new Runnable() {
            public void run() {
                last.setPauseState();
            }
        };
        last.startDownload();
        await(paused.paused);
        // Called from the test thread after the pause was reported; rebuild then proves that the
        // aborted job gave up its URL.
        last.abort(false);
        rebuild(last, new Recorder());
    }

    @Test
    public void oneJobPerUrl() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        DownloadMan man = job("d6.apk", first).build();
        // The same URL returns the same instance, and the second listener is added to it instead
        // of a new job being started.
        assertSame(man, job("d6.apk", second).build());
        assertEquals(url, man.getDownloadManURL());
        assertEquals(DownloadMan.DOWNMAN_PENDING, man.getDownloadManStatus());
        Set<DownloadMan.DownloadProgressListener> listeners = man.getDownloadProgressListener();
        assertTrue(listeners.contains(first) && listeners.contains(second));
        // The set returned earlier is the job's live set, so the removal shows in it without
        // fetching it again.
        man.removeListener(first);
        assertFalse(listeners.contains(first));

        // once finished, removeListener keeps the last listener; enforceRemoveListener doesn't
        url = server.url("/done.apk");
        File file = new File(DownloadMan.getStoragePath(context), "d6b.apk");
        Files.write(file.toPath(), data);
        // The file already in storage matches the md5, which gives a finished job without any
        // download.
        DownloadMan done = job("d6b.apk", first).md5(md5(data)).build();
        done.removeListener(first);
        assertTrue(done.getDownloadProgressListener().contains(first));
        done.enforceRemoveListener(first);
        assertTrue(done.getDownloadProgressListener().isEmpty());
    }

    @Test
    public void unreachableUrlInterruptsWithTheError() throws Exception {
        // Stopping the server first makes the connection fail.
        server.stop();
        Recorder recorder = new Recorder();
        job("d7.apk", recorder).build().startDownload();
        await(recorder.interrupted);
        // On this failure detail[3] is a JSON array whose index 1 names the exception class.
        JSONArray error = new JSONArray(recorder.detail[3]);
        assertEquals("java.net.ConnectException", error.getString(1));
    }

    @Test
    public void autoInstallOpensTheInstallerOrStartsTheInstalledApp() throws Exception {
        Recorder recorder = new Recorder();
        DownloadMan man = job("d8.apk", recorder).autoInstall(true).build();
        man.startDownload();
        await(recorder.finished);
        // With autoInstall, the finished download starts a VIEW intent for the file's URI with the
        // package-archive MIME type.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(new File(man.getCurrentDownloadPath())), installer.getData());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.target");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.target";
        info.activityInfo.name = "com.example.target.Main";
        // Registers a launcher activity for the target package, so its launch intent resolves;
        // this time that app is expected to start instead of the installer.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
        url = serve();
        Recorder second = new Recorder();
        DownloadMan.builder(context).downloadUrl(url).fileName("d8b.apk").listener(second)
                .autoInstall(true).packageName("com.example.target").build().startDownload();
        await(second.finished);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.target", started.getComponent().getPackageName());
    }

    @Test
    public void installingTheTargetPackageIsReportedOnce() throws Exception {
        Recorder recorder = new Recorder();
        job("d9.apk", recorder).packageName("com.example.target").build().startDownload();
        await(recorder.finished);
        // Receivers run on the main looper, so pending tasks are drained before the broadcasts and
        // after each one.
        shadowOf(Looper.getMainLooper()).idle();
        // An added package that is not the target must not be reported.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recorder.installed);
        // The target is added twice but must be reported only once.
        for (int i = 0; i < 2; i++) {
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.target")));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, recorder.installed);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void preInstallBuildAsksFirstInsideThatAppAndStartsAtOnceElsewhere() throws Exception {
        // Wraps the application context only to change the package name that
        // startDownload(context, name) sees.
        Context app = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.norvarel.cydarex";
            }
        };
        DownloadMan direct = job("d10.apk", new Recorder()).build();
        direct.startDownload(app, "Game");
        // Without the flag the job starts at once, so its status has left PENDING.
        assertTrue(direct.getDownloadManStatus() != DownloadMan.DOWNMAN_PENDING);

        Field field = SDKFlag.class.getDeclaredField("sFlags");
        field.setAccessible(true);
        Set<String> flags = (Set<String>) field.get(null);
        // The flag goes straight into SDKFlag's static set, and the finally block takes it out
        // again so later tests don't see it.
        flags.add("HUAWEI_PRE_INSTALL");
        try {
            url = serve();
            Recorder recorder = new Recorder();
            DownloadMan man = DownloadMan.builder(context).downloadUrl(url).fileName("d10b.apk").listener(recorder).build();
            man.startDownload(app, "Game");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The negative button declines, and the job stays PENDING.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DownloadMan.DOWNMAN_PENDING, man.getDownloadManStatus());

            man.startDownload(app, "Game");
            // A second start shows a new dialog, and its positive button lets the download run to
            // the end.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            await(recorder.finished);
        } finally {
            flags.remove("HUAWEI_PRE_INSTALL");
        }
    }

    @Test
    public void customUserAgentIsSent() throws Exception {
        Recorder recorder = new Recorder();
        DownloadMan man = job("d11.apk", recorder).build();
        // Set after build but before start, and the first request must carry it as its User-Agent.
        man.setCustomUserAgent("AdvLibTest/1.0");
        man.startDownload();
        await(recorder.finished);
        assertEquals("AdvLibTest/1.0", server.requests.get(0).headers.getFirst("User-Agent"));
    }
}
