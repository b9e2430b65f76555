package com.pelsavio.virdroid.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.pelsavio.virdroid.util.HttpDownloader;
import com.pelsavio.virdroid.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide loader. It checks the memory cache first, then a local file recorded in
 * ImageInfoDatabase, and downloads only if both miss. At most one pending task is kept per
 * ImageView.
 */
public class AsyncImageLoader {

    private final static String TAG = "AsyncImageLoader";
    /**
     * Bitmaps are decoded to fit the full screen, read once at class load.
     */
    private final static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private final static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    private Map<Object, LoadTask> loadingTasks = Collections.synchronizedMap(
            new HashMap<Object, LoadTask>());
    /**
     * Five worker threads. After shutdown() the pool rejects further execute calls.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private static AsyncImageLoader instance = null;
    private LruCache<String, Bitmap> memoryCache;
    private Context context;
    private final String cacheDirectory;

    private AsyncImageLoader(Context context) {
        this.context = context;
        // init internal cache directory
        cacheDirectory = context.getFilesDir()
                + File.separator + "cache";
        File dir = new File(cacheDirectory);
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            boolean result = dir.mkdir();
            Log.d(TAG, "Create internal cache directory result:" + result);
        }
        Log.d(TAG, "Internal image cache directory:" + cacheDirectory);

        // init memory cache
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int DEFAULT_MEM_CACHE_SIZE = 1024 * 10; // 10M
        // An eighth of the heap, capped at 10 MB. A 64 MB heap gives 65536 / 8 = 8192 KB; a 256 MB
        // heap is capped at 10240 KB.
        int cacheSize = memoryClass / 8 <= DEFAULT_MEM_CACHE_SIZE ? memoryClass / 8 : DEFAULT_MEM_CACHE_SIZE;
        Log.d(TAG, "App icon cache size:" + cacheSize + "K");
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                // Reported in KB so it matches the cache budget's units.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return sizeOfBitmap(url, bitmap);
            }
        };
    }

    private synchronized Bitmap getCachedBitmap(String key) {
        return memoryCache.get(key);
    }

    /**
     * Keeps the application context so a passed Activity is not retained for the process lifetime.
     */
    public static synchronized AsyncImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when no row matches the key, the file is gone, or the stored URL differs from
     * the requested one. A changed URL therefore forces a new download.
     */
    private synchronized Bitmap loadFromLocalFile(ImageRequest request) {
        Bitmap iconBitmap = null;
        String filePath = "";
        String url = "";
        Cursor cursor = ImageInfoDatabase.getInstance(context).queryByKey(request.getKey());
        try {
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                url = cursor.getString(cursor.getColumnIndex("image_url"));
            }
            File localFile = new File(filePath);
            if (localFile.exists() && request.getUrl().equals(url)) {
                Log.d(TAG, "Load bitmap from local file:" + filePath);
                iconBitmap = Utils.decodeSampledBitmapFile(filePath, screenWidth, screenHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        return iconBitmap;
    }

    public void shutdown() {
        try {
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on a thread with a Looper, since the ImageViewHandler created here binds to the
     * calling thread. A repeat request for the same view and URL is dropped; a new URL supersedes
     * the old task.
     */
    public synchronized void load(ImageRequest request) {
        Log.d(TAG, "Request:" + request.getKey());

        // Tasks are keyed by ImageView; requests without a view share the null key.
        LoadTask task = loadingTasks.get(request.getImageView());
        if (task != null) {
            if (TextUtils.equals(task.getUrl(), request.getUrl())) {
                Log.d(TAG, "ignore request: " + request.getKey());
                return;
            } else {
                Log.d(TAG, "cancel previous request: " + request.getKey());
                // The flag only stops the old task from posting to the view. It still runs and
                // still fills the cache and database.
                loadingTasks.get(request.getImageView()).setCancelled(true);
                loadingTasks.remove(request.getImageView());
            }
        }

        Bitmap image = getCachedBitmap(request.getKey());
        // A cache hit with no view falls through and starts a load task.
        if (image != null && request.getImageView() != null) {
            request.getImageView().setImageBitmap(image);
            Log.d(TAG, "Load bitmap from cache:" + request.getFileName());
        } else {
            ImageViewHandler imageViewHandler = new ImageViewHandler(request.getImageView());
            loadingTasks.put(request.getImageView(), new LoadTask(request, imageViewHandler));
            executor.execute(loadingTasks.get(request.getImageView()));
        }
    }

    /**
     * Runs on the pool. It posts the decoded bitmap through the handler unless cancelled, then
     * drops its loadingTasks entry.
     */
    public class LoadTask implements Runnable {

        private Handler handler;
        
        private ImageRequest request;
        
        private boolean cancelled = false;

        public LoadTask(ImageRequest request, Handler handler) {
            this.handler = handler;
            this.request = request;
        }

        /**
         * Builds the target path. The suffix comes from the last dot in the URL's last path
         * segment, query left out, e.g. ".../logo.jpg?v=2" with file name "app" gives
         * "<dir>/app.jpg". No dot there, or a dot at index 0, keeps ".png".
         */
        private String resolveCachePath() {
            String cacheFile = cacheDirectory;

            String fileSuffix = ".png";
            String urlPath = request.getUrl().split("[?#]")[0];
            int dotIndex = urlPath.lastIndexOf(".");
            if (dotIndex > 0 && dotIndex > urlPath.lastIndexOf("/") && dotIndex < urlPath.length()) {
                fileSuffix = urlPath.substring(dotIndex);
            }

            // A null location takes the external branch when storage is mounted.
            if (ImageRequest.StorageLocation.Internal.equals(request.getStorageLocation())) {
                cacheFile = cacheDirectory;
            } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheFile = context.getExternalFilesDir(null) + File.separator + "cache";
                File dir = new File(cacheFile);
                if (dir == null || !dir.exists() || !dir.isDirectory()) {
                    boolean result = dir.mkdir();
                    Log.d(TAG, "Create external cache directory result:" 
                            + result + " external cache directory:" + cacheFile);
                    // Falls back to the internal directory when the external one cannot be
                    // created.
                    if (!result) {
                        cacheFile = cacheDirectory;
                    }
                }
            }

            if (Utils.isValidFileName(request.getFileName())) {
                cacheFile += File.separator + request.getFileName() + fileSuffix;
            } else {
                // An invalid file name gets a random name plus a timestamp, so every such download
                // writes a new file.
                cacheFile += File.separator + Utils.randomString(10)
                        + System.currentTimeMillis() + fileSuffix;
            }

            return cacheFile;
        }

        public String getUrl() {
            return request.getUrl();
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
        
        @Override
        public void run() {
            try {
                Bitmap bitmap = loadFromLocalFile(request);
                if (bitmap != null) {
                    // already check local file before, 
                    // so no need to check exist action.
                    Log.d(TAG, "Local image file add to bitmap cache.");
                    // Not under the loader lock; LruCache synchronizes its own get and put.
                    memoryCache.put(request.getKey(), bitmap);
                    if (handler != null && !cancelled) {
                        Message message = handler.obtainMessage();
                        message.obj = bitmap;
                        handler.sendMessage(message);
                    }
                    loadingTasks.values().remove(this);
                } else {
                    String cachePath = resolveCachePath();
                    InputStream stream = HttpDownloader.fetchStream(request.getUrl());
                    if (stream != null) {
                        Log.d(TAG, "Saved local image file:" + cachePath);
                        // If the download yields no stream, decoding still reads whatever file
                        // already exists at this path.
                        HttpDownloader.saveStream(stream, cachePath);
                    }
                    Bitmap localBitmap = Utils.decodeSampledBitmapFile(cachePath, screenWidth, screenHeight);
                    if (localBitmap != null) {
                        Log.d(TAG, "Local image file add to bitmap cache.");
                        memoryCache.put(request.getKey(), localBitmap);
                        ImageInfoDatabase.getInstance(context).saveImageInfo(
                                request.getKey(), request.getUrl(), 
                                request.getFileName(), cachePath);
                        if (handler != null && !cancelled) {
                            Message message = handler.obtainMessage();
                            message.obj = localBitmap;
                            handler.sendMessage(message);
                        }
                    } else {
                        Log.d(TAG, "Local image file not exist:" + cachePath);
                        // The row is still written. A missing or undecodable file makes
                        // loadFromLocalFile return null next time, so the download is retried.
                        ImageInfoDatabase.getInstance(context).saveImageInfo(
                                request.getKey(), request.getUrl(), 
                                request.getFileName(), cachePath);
                    }
                    loadingTasks.values().remove(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                loadingTasks.values().remove(this);
            }
        }
    }

    /**
     * Runs on the Looper of the thread that created it, so the view is touched only there.
     */
    public static class ImageViewHandler extends Handler {

        public ImageView imageView;

        public ImageViewHandler(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
