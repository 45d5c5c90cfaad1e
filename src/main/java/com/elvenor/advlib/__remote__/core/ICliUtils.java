/*
 * Static helpers kept as nested classes that share no state. SafeRunnable runs work so that a
 * throw is reported through BugMan instead of ending the thread. The MD5 helpers hash a stream or
 * a whole file. MapFactory builds insertion-ordered maps by chaining. The remaining helpers read
 * an APK's package name, test collections and turn dp into pixels.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ICliUtils {

    /**
     * A Runnable whose work is {@link #Run()}; whatever it throws is handed to BugMan instead of
     * killing the thread it runs on.
     */
    public static abstract class SafeRunnable implements Runnable {
        /**
         * May throw checked exceptions, because run() catches them along with every Error.
         */
        public abstract void Run() throws Exception;

        @Override
        public void run() {
            try {
                Run();
            } catch (Throwable t) {
                // Catching Throwable also swallows Errors, so the thread always returns normally
                // after a report.
                BugMan.AsyncReportException(this, t);
            }
        }
    }

    /**
     * "a.apk", 1 gives "a(1).apk"; a name without extension gets the index at its end.
     */
    public static String alternative_filename(String filename, int index) {
        int dot = filename.lastIndexOf('.');
        // A dot at index 0 counts as no extension, so ".nomedia" with index 2 gives ".nomedia(2)".
        if (dot <= 0) {
            return filename + "(" + index + ")";
        }
        return filename.substring(0, dot) + "(" + index + ")" + filename.substring(dot);
    }

    /**
     * MD5 of length bytes from offset (length -1: to the end), as lower-case hex.
     */
    public static String streamMD5(InputStream istream, long offset, long length) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // skip may move past fewer bytes than asked, so the loop repeats; a result of zero or less
        // stops skipping, and hashing then starts wherever the stream is.
        while (offset > 0) {
            long skipped = istream.skip(offset);
            if (skipped <= 0) {
                break;
            }
            offset -= skipped;
        }
        byte[] buf = new byte[8192];
        int nread;
        // Each read is capped at the bytes still wanted, so length 10000 reads 8192 and then 1808.
        // A length of -1 is never counted down, so reading goes on until end of stream; a stream
        // that ends early hashes fewer bytes.
        while (length != 0 && (nread = istream.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, length))) > -1) {
            digest.update(buf, 0, nread);
            if (length > 0) {
                length -= nread;
            }
        }
        // Signum 1 keeps the digest positive, and %032x pads with zeros so that leading zero bytes
        // still give 32 hex characters.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    /**
     * The finally block closes the stream even when hashing throws.
     */
    public static String getFileMD5(File file) throws IOException, NoSuchAlgorithmException {
        InputStream istream = new FileInputStream(file);
        try {
            return streamMD5(istream, 0, -1);
        } finally {
            istream.close();
        }
    }

    public static class MapFactory<K, V> {
        /**
         * Insertion order is kept, so query parameters go out in append order; a repeated key
         * replaces the value but keeps its first position.
         */
        private final Map<K, V> map = new LinkedHashMap<K, V>();

        public MapFactory<K, V> append(K key, V value) {
            map.put(key, value);
            return this;
        }

        /**
         * Returns the live map, not a copy, so later appends change what callers hold.
         */
        public Map<K, V> getMap() {
            return map;
        }
    }

    public static class APKUtils {
        /**
         * @return the package name of the APK at apkPath, or "none" when it is no APK
         */
        public static String getPackageName(Context context, String apkPath) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
            return info == null ? "none" : info.packageName;
        }
    }

    public static class ContainerUtils {
        public static boolean isEmptyCollection(Collection<?> collection) {
            return collection == null || collection.isEmpty();
        }
    }

    public static class PixelUtils {
        public static int dp2px(Context context, float dp) {
            // Adding 0.5 rounds to nearest for positive values: 3 dp at density 1.5 gives 4.5 +
            // 0.5 = 5.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
