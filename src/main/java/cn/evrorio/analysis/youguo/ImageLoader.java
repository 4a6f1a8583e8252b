/*
 * Loads images for views through three tiers: an in-memory LRU of Bitmaps, a disk LRU cache keyed
 * by the record's digest string, and an HTTP download that fills the disk cache. load, on the main
 * thread, tags the view with the requested string and either serves a memory hit at once or starts
 * a LoadTask. The task reads from disk, or downloads and then rereads on a miss, and caches
 * decoded Bitmaps in memory; GIF records are decoded as Movie instead. Back on the main thread the
 * result is shown only if the view's tag still matches, and the listener is told either way.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.LruCache;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import cn.evrorio.analysis.data.common.utils.FileUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.youguo.view.GifImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片加载器，带内存缓存与磁盘缓存
 */
public class ImageLoader {

    /**
     * Lazily set by getInstance; the public constructor can still create further instances, which
     * all share the static caches below.
     */
    public static ImageLoader instance = null;
    /**
     * Static and created once, so every instance shares it; it holds only Bitmaps, keyed by the
     * requested content string.
     */
    private static LruCache<String, Bitmap> memoryCache = null;
    // Magic: 10M
    private final int diskCacheSize = 10 * 1024 * 1024;
    /**
     * Reassigned by every constructor call, so the most recently built instance decides which disk
     * cache all instances use.
     */
    private static DiskLruCache diskCache = null;

    /**
     * Receives a Bitmap or a Movie, or null when a background load fails.
     */
    public interface ImageLoadListener {
        void onImageReceived(Object image);
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * An IOException while opening the disk cache is only printed. Later disk reads and writes
     * then fail inside their own try blocks and yield null or false.
     */
    public ImageLoader(Context context) {
        try {
            initMemoryCache();
            initDiskCache(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化内存缓存
     */
    private void initMemoryCache() {
        if (memoryCache == null) {
            synchronized (ImageLoader.class) {
                if (memoryCache == null) {
                    // Magic-number: maxMemory() 取10分之一
                    final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 10;
                    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            return bitmapSize(key, bitmap);
                        }

                        protected int bitmapSize(String key, Bitmap bitmap) {
                            if (bitmap != null) {
                                return bitmap.getByteCount();
                            }
                            return 0;
                        }
                    };
                }
            }
        }
    }

    /**
     * 初始化磁盘缓存
     */
    private void initDiskCache(Context context) throws IOException {
        String cachePath = FileUtils.getBaseDir(context) + "/youguo/cache";
        // App version 1 and one value per entry, so every entry's data is at index 0, capped at 10
        // MB.
        diskCache = DiskLruCache.open(new File(cachePath), 1, 1, diskCacheSize);
    }

    /**
     * 为View加载图片
     */
    public LoadTask load(View view, final String target, final ImageLoadListener listener) {
        // Only a non-null view forces the main-thread rule; with a null view the call may come
        // from any thread and only the listener gets the image.
        if (view != null && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
        if (view != null) {
            // The tag records the latest request for this view, so a slower task started for an
            // earlier request finds a different tag and does not overwrite the newer image.
            view.setTag(R.id.youguo_image, target);
        }
        // fetch from memory
        Bitmap result = memoryCache.get(target);
        if (result != null) {
            LogUtils.d("Load image from memory cache success!");
            displayImage(view, result, null);
            notifyListener(result, listener);
            // A memory hit is displayed and reported synchronously, so the caller gets no task to
            // cancel.
            return null;
        }
        LoadTask task = new LoadTask(new ViewRecord(view, target), listener);
        // fetch from disk
        task.execute();
        return task;
    }

    private void notifyListener(Object result, ImageLoadListener listener) {
        if (listener != null) {
            listener.onImageReceived(result);
        }
    }

    /**
     * 将图片设置给指定view
     */
    private void displayImage(View targetView, Object imageResult, String target) {
        if (targetView == null) {
            return;
        }
        // A null target skips the tag check; the synchronous memory-hit path passes null because
        // it has just set the tag itself.
        if (target != null) {
            String viewTag = (String) targetView.getTag(R.id.youguo_image);
            if (!target.equals(viewTag)) {
                return;
            }
        }
        // A Movie is shown only on a GifImageView and is ignored on any other view.
        if (imageResult instanceof Bitmap) {
            if (targetView instanceof ImageView) {
                ((ImageView) targetView).setImageBitmap((Bitmap) imageResult);
            } else {
                targetView.setBackgroundDrawable(new BitmapDrawable((Bitmap) imageResult));
            }
        } else if (imageResult instanceof Movie && targetView instanceof GifImageView) {
            ((GifImageView) targetView).setGifMovie((Movie) imageResult);
        }
    }

    private Object loadImage(String key, boolean isGif) {
        if (isGif) {
            return decodeMovie(key);
        } else {
            return decodeFromDiskCache(key);
        }
    }

    private Bitmap decodeFromDiskCache(String key) {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                return decodeSampledBitmap(snapshot, null);
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }

    private Movie decodeMovie(String key) {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                try {
                    BufferedInputStream bis = new BufferedInputStream(snapshot.getInputStream(0));
                    // The mark lets a reset return to the start of the stream as long as no more
                    // than 1 MB has been read since.
                    bis.mark(1024 * 1024);
                    try {
                        return Movie.decodeStream(bis);
                    } finally {
                        FileUtils.close(bis);
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }

    private boolean downloadImage(String url, String key) {
        try {
            DiskLruCache.Editor editor = diskCache.edit(key);
            OutputStream stream = editor.newOutputStream(0);
            // Success decides between commit and abort, so a failed or partial download never
            // becomes a readable entry.
            boolean downloadSuccess = downloadToStream(url, stream);
            FileUtils.close(stream);
            if (downloadSuccess) {
                editor.commit();
            } else {
                editor.abort();
            }
            // Flushing after either outcome writes the commit or abort to the cache's record on
            // disk at once.
            diskCache.flush();
            if (downloadSuccess) {
                LogUtils.d("Load image from net success!");
                return true;
            } else {
                LogUtils.d("Load image from net failed!");
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return false;
    }

    private void putMemoryCache(Bitmap result, String target) {
        if (result != null) {
            memoryCache.put(target, result);
        }
    }

    /**
     * 根据给定的图片分辨率计算一个inSampleSize，用以获取缩略后的图片
     */
    private Bitmap decodeSampledBitmap(DiskLruCache.Snapshot snapshot, Pair<Integer, Integer> targetSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            String filePath = snapshot.getFilePath(0);
            BitmapFactory.decodeFile(filePath, options);
            long fileSize = snapshot.getLength(0);

            // Compares the compressed file length, not the decoded size, with the free heap, so
            // this only rejects files larger than all remaining memory.
            if (fileSize > getAvailableMemory()) {
                LogUtils.W("Do not have enough memory for the image");
                return null;
            }
            int inSampleSize = 1;
            if (targetSize != null && targetSize.first > 0 && targetSize.second > 0) {
                int reqWidth = targetSize.first;
                int reqHeight = targetSize.second;
                // The larger ratio wins: a 2000x1000 image with a 500x500 target gives max(4, 2) =
                // 4. Integer division can give 0, which BitmapFactory treats as 1. Every current
                // caller passes null, so the full size is decoded.
                inSampleSize = Math.max(options.outWidth / reqWidth, options.outHeight / reqHeight);
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError ex) {
            LogUtils.W("Do not have enough memory for the image");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Headroom the heap can still grow into: with max 256 MB, total 64 MB and free 16 MB, used is
     * 48 MB and this returns 208 MB.
     */
    private float getAvailableMemory() {
        Runtime r = Runtime.getRuntime();
        float usedMemory = r.totalMemory() - r.freeMemory();
        return r.maxMemory() - usedMemory;
    }

    /**
     * 将需要的图片写到File输出流中
     */
    private boolean downloadToStream(String imageUrl, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        // Starting at 1 with the loop running while the count is at least 0 allows at most two
        // attempts.
        int retryCountToGetImg = 1; // 1 is the magic number

        while (retryCountToGetImg >= 0) {
            try {
                URL url = new URL(imageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000); // 10s timeout
                urlConnection.setReadTimeout(10000); // 10s for reading timeout
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The continue still runs the finally block, so a non-200 response uses up an
                    // attempt.
                    continue;
                }
                in = new BufferedInputStream(urlConnection.getInputStream(), 1024);
                out = new BufferedOutputStream(outputStream, 1024);
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                // The finally block runs before this return and closes out, which also closes the
                // stream passed in.
                return true;
            } catch (Throwable e) {
                LogUtils.e(e);
            } finally {
                // Decrementing in finally counts every attempt, whether it succeeded, failed with
                // an exception or got a non-200 response.
                retryCountToGetImg--;
                try {
                    FileUtils.close(in);
                    FileUtils.close(out);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * AsyncTask
     * 加载图片的异步任务
     */
    public class LoadTask extends AsyncTask<Object, Void, Object> {
        private ViewRecord target;
        private ImageLoadListener listener;

        LoadTask(ViewRecord target, ImageLoadListener listener) {
            this.target = target;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                String contentMd5 = target.getContentMd5();
                String content = target.getContent();
                // A GIF record is decoded as a Movie. Only Bitmaps are put into the memory
                // cache, so Movies are read from disk every time.
                Object result = loadImage(contentMd5, target.isGif());
                // A disk hit skips the network entirely; only a miss leads to the download.
                if (result != null) {
                    LogUtils.d("Load image from disk cache success!");
                    if (result instanceof Bitmap) {
                        putMemoryCache((Bitmap) result, content);
                    }
                    return result;
                }
                // The record's content string is the URL to download, while the digest string is
                // the disk key.
                boolean isSuccess = downloadImage(content, contentMd5);
                if (isSuccess) {
                    boolean isGif = target.isGif();
                    result = loadImage(contentMd5, isGif);
                    // For non-GIF records a null decode after a successful download is dropped by
                    // putMemoryCache.
                    if (!isGif) {
                        putMemoryCache((Bitmap) result, content);
                    }
                }
                return result;
            } catch (Throwable e) {
                LogUtils.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                // A null result leaves the view untouched, but the listener is still notified
                // below with null.
                if (result != null) {
                    View view = target.getView();
                    if (view != null) {
                        displayImage(view, result, target.getContent());
                    }
                }
            } catch (Throwable e) {
                LogUtils.e(e);
            }
            notifyListener(result, listener);
        }

        /**
         * cancel(true) may interrupt the background thread. AsyncTask then runs onCancelled
         * instead of onPostExecute, so neither the view nor the listener receives a result.
         */
        public void cancelTask() {
            super.cancel(true);
            listener = null;
        }
    }
}
