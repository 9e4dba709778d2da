/*
 * Turns download requests into HTTP fetches on a pool of worker threads. download checks the
 * memory cache, then the pending URLs, then queues a task that re-checks the callback, fetches,
 * decodes, caches and delivers. fetch adds the local service headers, decode shrinks and
 * optionally crops the image, and readAll collects the body. The client, crop and size setters are
 * read when each fetch runs, so they apply to fetches that start after the call.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.util.LruCache;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches thumbnails over HTTP on a few worker threads and hands each decoded bitmap to its
 * ImageDLCallback. With a CcdiClient set, every request carries the x-ac-userId,
 * x-ac-sessionHandle and x-ac-serviceTicket headers of the local HTTP service, like the app's
 * own requests to it. The object is also used by callers as a lock around setToken and finish.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";
    /**
     * Used for both the connect and the read timeout, so each of them may wait up to 30 seconds.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    private final ThreadPoolExecutor mExecutor;
    private final LruCache<String, Bitmap> mMemoryCache;
    /** URLs queued or being fetched, so rebinding a tile does not queue the same URL twice. */
    private final Set<String> mPending = Collections.synchronizedSet(new HashSet<String>());
    private CcdiClient mCcdiClient = null;
    private int mThumbCropType = 0;
    private int mThumbWidth = 0;
    private int mThumbHeight = 0;

    /**
     * @param context     the caller's context
     * @param memoryCache keep decoded bitmaps by URL, so a URL is fetched once
     * @param threadCount number of download threads
     * @param reserved1   accepted for the callers' signature; there is one queue
     * @param reserved2   accepted for the callers' signature; there is one queue
     */
    public ImageDownloader(Context context, boolean memoryCache, int threadCount, int reserved1, int reserved2) {
        int threads = threadCount > 0 ? threadCount : 1;
        // Core and maximum size are equal and the queue is unbounded, so exactly that many workers
        // run and extra tasks wait; allowCoreThreadTimeOut lets idle workers end after 30 seconds,
        // so an unused downloader holds no threads.
        mExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
        // sizeOf is not overridden, so the LruCache counts entries and keeps up to 100 bitmaps
        // whatever their size; with memoryCache false, every request goes to the network.
        mMemoryCache = memoryCache ? new LruCache<String, Bitmap>(100) : null;
    }

    public void setCcdiClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;
    }

    /**
     * 1 crops the decoded image to the centre at the thumbnail size; any other value keeps its
     * aspect ratio.
     */
    public void setThumbCropType(int cropType) {
        mThumbCropType = cropType;
    }

    /**
     * Decodes images down to about this size. Without it, images are decoded at full size.
     */
    public void setThumbResolutionSize(int width, int height) {
        mThumbWidth = width;
        mThumbHeight = height;
    }

    /**
     * Queues the download of url for callback. key and the two ints are the callers' cache key
     * and flags; the URL alone identifies the image here (revisions of one document share a key).
     */
    public void download(final String url, String key, int type, final ImageDLCallback callback, int priority) {
        if (url == null || callback == null) {
            return;
        }
        if (mMemoryCache != null) {
            Bitmap cached = mMemoryCache.get(url);
            if (cached != null && !cached.isRecycled()) {
                // A cache hit is delivered on the caller's thread before download returns, and
                // onDownloaded still drops it when the token is stale.
                callback.onDownloaded(cached);
                return;
            }
        }
        // add returns false when the URL is already queued or running; that request then returns
        // without queuing anything, and only the first request's callback is called.
        if (!mPending.add(url)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A callback whose list was replaced while it waited is not fetched at all.
                    if (!callback.isValid()) {
                        return;
                    }
                    Bitmap bitmap = fetch(url);
                    if (bitmap != null) {
                        if (mMemoryCache != null) {
                            mMemoryCache.put(url, bitmap);
                        }
                        callback.onDownloaded(bitmap);
                    }
                } finally {
                    // The URL is removed in finally, also when the fetch fails or the callback is
                    // stale, so a later request for the same URL can queue again.
                    mPending.remove(url);
                }
            }
        });
    }

    /**
     * Drops every download still waiting in the queue; ones already running finish.
     */
    public void finish() {
        // Tasks that never start never reach their finally block, so their URLs must be cleared
        // from mPending here, or later requests for them would be refused.
        mExecutor.getQueue().clear();
        mPending.clear();
    }

    private Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (mCcdiClient != null) {
                CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
                // The headers are added only when the client returns 0 and the info is valid;
                // otherwise the request goes out without them.
                if (mCcdiClient.getLocalHttpInfo(info) == 0 && info.isValid()) {
                    conn.setRequestProperty("x-ac-userId", String.valueOf(mCcdiClient.getUserId()));
                    conn.setRequestProperty("x-ac-sessionHandle", info.sessionHandle);
                    conn.setRequestProperty("x-ac-serviceTicket", info.serviceTicket);
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "thumbnail " + url + " answered " + code);
                return null;
            }
            byte[] data = readAll(conn.getInputStream());
            return decode(data);
        } catch (IOException | AcerCloudException e) {
            Log.w(TAG, "thumbnail " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (mThumbWidth > 0 && mThumbHeight > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            // Doubles the sample while the halved image still covers the thumbnail on both sides;
            // e.g. 4000x3000 with a 200x150 thumbnail stops at 16 (250x187), because 32 would give
            // 125 wide. When the bounds cannot be read, outWidth is -1 and sample stays 1.
            while (opts.outWidth / (sample * 2) >= mThumbWidth && opts.outHeight / (sample * 2) >= mThumbHeight) {
                sample *= 2;
            }
            // A fresh Options clears inJustDecodeBounds, so the second decode returns a real
            // bitmap.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap != null && mThumbCropType == 1 && mThumbWidth > 0 && mThumbHeight > 0) {
            // extractThumbnail scales and centre-crops to exactly the thumbnail size, and
            // OPTIONS_RECYCLE_INPUT recycles the sampled bitmap, so only the cropped bitmap is
            // returned and cached.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, mThumbWidth, mThumbHeight,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks until read returns -1 at the end of the stream; the finally
            // closes the stream even when a read throws.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
