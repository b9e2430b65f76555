/*
 * Checks where AsyncImageLoader gets an icon: its memory, the file that ImageInfoDatabase records
 * for a URL, or a download. Each test starts from TestKit.resetApp() and a local HttpServer that
 * counts requests and answers every path with the same small PNG. The load helper sends one
 * request and polls the main looper until the view has a drawable. The later tests cover a URL
 * without an extension, a load whose record cannot be saved, and a load replaced by a newer one
 * for the same view.
 */
package com.pelsavio.virdroid.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The icon cache order: memory, then the file ImageInfoDatabase records for the URL, then a download. */
@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {
    /**
     * The Application Robolectric made for this test; AsyncImageLoader and ImageInfoDatabase are
     * built on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the local server answers, so a test can tell a download from a cache
     * hit.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        // Drops the loader and image database singletons, so a memory cache filled by an earlier
        // test cannot answer a load here.
        com.pelsavio.virdroid.TestKit.resetApp();
        final byte[] png = png(0xFF3FA34D);
        // Port 0 lets the system pick a free loopback port; the test reads it back through
        // getAddress().
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context on "/" catches every path; it counts first, then sends the PNG with its
        // exact length.
        http.createContext("/", ex -> {
            downloads.incrementAndGet();
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * An 8 by 8 bitmap filled with one colour and encoded as PNG; the tests only check that a
     * drawable appears, not its colour.
     */
    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Every request uses the file name "com.example.mail"; the poll stops after 200 rounds of 25
     * ms (about 5 s), and the caller's assertion reports a view still empty.
     */
    private ImageView load(String url) throws InterruptedException {
        ImageView view = new ImageView(context);
        AsyncImageLoader.getInstance(context).load(new ImageRequest.RequestBuilder().setUrl(url)
                .setFileName("com.example.mail").setImageView(view).build());
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25);
            // The drawable is set by a post to the main looper, so the looper must run for it to
            // land.
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    @Test
    public void iconComesFromMemoryThenRecordedFileThenDownload() throws Exception {
        // A file recorded for this URL is used; nothing listens on the URL's port.
        File file = new File(context.getFilesDir(), "cache/com.example.mail.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(0xFFD64541));
        }
        // The record's key is the file name followed by the URL, e.g. "com.example.mail" + stale,
        // matching the key the loader looks up.
        String stale = "http://127.0.0.1:9/static/icons/com.example.mail.png";
        ImageInfoDatabase.getInstance(context).saveImageInfo("com.example.mail" + stale, stale, "com.example.mail",
                file.getPath());
        assertNotNull(load(stale).getDrawable());
        // No request reached the server, so the drawable came from the recorded file.
        assertEquals(0, downloads.get());

        // A new URL for the same app: the record is for the old URL, so the icon is downloaded and
        // the app's one record now names the new URL.
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/static/icons/com.example.mail.png";
        // No record exists under the new URL's key, so the icon is downloaded and the counter
        // moves to 1.
        assertNotNull(load(url).getDrawable());
        assertEquals(1, downloads.get());
        // The database is opened directly, read only, so rows can be selected by file_name instead
        // of by key.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("image_info.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT image_url FROM image_info_table WHERE file_name = ?",
                new String[] {"com.example.mail"})) {
            // Exactly one row: the old URL's row was replaced, not joined by a second one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(url, c.getString(0));
        }

        // Once loaded, the icon is served from memory at once, even with its file gone.
        file.delete();
        // No polling loop here; a memory hit must set the drawable during load() itself.
        ImageView view = new ImageView(context);
        AsyncImageLoader.getInstance(context).load(new ImageRequest.RequestBuilder().setUrl(url)
                .setFileName("com.example.mail").setImageView(view).build());
        assertNotNull(view.getDrawable());
        assertEquals(1, downloads.get());
    }

    /**
     * The URL's last segment "mail" has no extension; the test checks that the recorded file_path
     * names an existing file.
     */
    @Test
    public void iconUrlWithoutAnExtensionIsSavedInTheCacheFolder() throws Exception {
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/static/icons/mail";
        assertNotNull(load(url).getDrawable());
        try (Cursor c = ImageInfoDatabase.getInstance(context).queryByKey("com.example.mail" + url)) {
            assertTrue(c.moveToFirst());
            assertTrue(new File(c.getString(c.getColumnIndex("file_path"))).isFile());
        }
    }

    @Test
    public void aLoadThatFailsLetsTheSameRequestBeMadeAgain() throws Exception {
        // without a file name the icon is downloaded and kept in memory, then saving its record fails
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/static/icons/com.example.mail.png";
        ImageView view = new ImageView(context);
        ImageRequest request = new ImageRequest.RequestBuilder().setUrl(url).setImageView(view).build();
        // The same ImageRequest is sent again each round; if the failed save left it marked as in
        // progress, later calls would do nothing.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            AsyncImageLoader.getInstance(context).load(request);
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
        // One download across all the repeated calls: once fetched, the icon is answered without
        // another request.
        assertEquals(1, downloads.get());
    }

    @Test
    public void aSupersededLoadEndingLateKeepsTheNewRequestForTheView() throws Exception {
        // Each latch holds back one URL's response until the test releases it; a handler still
        // waiting gives up after 10 s and answers anyway.
        CountDownLatch releaseOld = new CountDownLatch(1);
        CountDownLatch releaseNew = new CountDownLatch(1);
        AtomicInteger newFetches = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets the held old and new responses wait at the same time; on a single
        // handler thread the first wait would block the other request.
        slow.setExecutor(Executors.newCachedThreadPool());
        final byte[] png = png(0xFF3FA34D);
        slow.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/new")) {
                newFetches.incrementAndGet();
            }
            try {
                (ex.getRequestURI().getPath().startsWith("/new") ? releaseNew : releaseOld).await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
        });
        slow.start();
        try {
            String base = "http://127.0.0.1:" + slow.getAddress().getPort();
            String oldUrl = base + "/old/com.example.mail.png";
            String newUrl = base + "/new/com.example.mail.png";
            ImageView view = new ImageView(context);
            AsyncImageLoader loader = AsyncImageLoader.getInstance(context);
            // Both loads target one view; the second replaces the first as the view's request.
            loader.load(new ImageRequest.RequestBuilder().setUrl(oldUrl).setFileName("com.example.mail").setImageView(view).build());
            loader.load(new ImageRequest.RequestBuilder().setUrl(newUrl).setFileName("com.example.mail").setImageView(view).build());

            // the old load ends (its record is written) while the new one still waits
            releaseOld.countDown();
            // Polls up to 200 times 25 ms for the old load's record, then allows 200 ms for the
            // rest of its completion to run.
            for (int i = 0; i < 200 && !recorded(oldUrl); i++) {
                Thread.sleep(25);
            }
            Thread.sleep(200);

            // the same request again is still the one in progress
            loader.load(new ImageRequest.RequestBuilder().setUrl(newUrl).setFileName("com.example.mail").setImageView(view).build());
            // Gives a second fetch of newUrl time to reach the server, if one were started.
            Thread.sleep(500);
            // One fetch only: after the old load ended, the loader still counted the new request
            // as in progress and did not fetch again.
            assertEquals(1, newFetches.get());
        } finally {
            // Releases the held response so its handler does not sit out the 10 s wait before the
            // server stops.
            releaseNew.countDown();
            slow.stop(0);
        }
    }

    private boolean recorded(String url) {
        try (Cursor c = ImageInfoDatabase.getInstance(context).queryByKey("com.example.mail" + url)) {
            return c.getCount() > 0;
        }
    }
}
