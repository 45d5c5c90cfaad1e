/*
 * One shared loader comes from get(). Each load starts its own thread that opens a proxy-free
 * connection, decodes the bytes into a Bitmap and posts it to the view. Nothing is cached, so each
 * call fetches again.
 */
package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.core.ICliUtils.MapFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils.SafeRunnable;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
    private static final ImageLoader sInstance = new ImageLoader();

    public static ImageLoader get() {
        return sInstance;
    }

    /**
     * Fetches the image at url off the main thread and sets it on imageView.
     */
    public void load(final String url, final ImageView imageView) {
        new Thread(new SafeRunnable() {
            @Override
            public void Run() throws Exception {
                // createStraightURLConnection returns null on IOException, and getInputStream then
                // throws NullPointerException, which SafeRunnable reports through BugMan. The
                // empty map adds no headers.
                InputStream istream = NetUtils.createStraightURLConnection(new URL(url),
                        new MapFactory<String, String>().getMap()).getInputStream();
                // decodeStream returns null when the bytes are not an image, and the view then
                // shows nothing.
                final Bitmap bitmap = BitmapFactory.decodeStream(istream);
                istream.close();
                // post moves setImageBitmap onto the view's UI thread, since views must not be
                // touched from this worker.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }
}
