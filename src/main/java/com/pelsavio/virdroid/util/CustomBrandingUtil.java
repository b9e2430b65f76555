/*
 * Applies branding settings from default shared preferences to action bars and text views, and
 * downloads, scales and records branding images. ImageDownloadTask.run fetches an image into a
 * directory, scaleImage stores the usable file path under logo_img_path or banner_img_path, and
 * saveChecksum stores the configured checksum; applyBanner and applyLogo later read those paths
 * back. The static target sizes are computed once per process and shared by every task.
 */
package com.pelsavio.virdroid.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.vmi.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomBrandingUtil {
    /**
     * Target sizes in pixels, zero until scaleImage first computes them; a logo download fills
     * logoWidth and a banner download fills the banner pair.
     */
    private static float logoWidth;
    private static float bannerWidth;
    private static float bannerHeight;

    /**
     * Formats a string resource with the product_name preference as its argument, falling back to
     * the default product name resource when none is stored.
     */
    public static String getFormattedString(Context context, int resId) {
        return context.getString(resId, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("product_name", context.getString(R.string.default_product_name)));
    }
    
    /**
     * With a stored banner path whose file exists, the image becomes the icon and the title is
     * hidden; if the path is stored but the file is gone, only the background is set. With no
     * path, banner_text becomes the title, and with neither the title is hidden.
     */
    public static void applyBanner(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.banner_head));
        String path;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if ((path = pref.getString("banner_img_path", null)) != null) {
            if (new File(path).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                actionBar.setIcon(new BitmapDrawable(activity.getResources(), bitmap));
                // Material action bars hide the icon unless home is shown.
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else {
            String bannerText = pref.getString("banner_text", null);
            actionBar.setDisplayShowHomeEnabled(false);
            if (bannerText != null) {
                actionBar.setTitle(bannerText);
            } else {
                Log.w("CustomUtil", "banner image error");
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }
    
    /**
     * Sets the banner background and shows the given title with an up arrow instead of the home
     * icon.
     */
    public static void applyBannerWithTitle(Activity activity, String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.banner_head));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        
    }
    /**
     * Puts the stored logo image above the text view's text; with no stored path it only logs a
     * warning, and a stored path whose file is missing changes nothing.
     */
    public static void applyLogo(Context context, TextView tv) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String logoPath;
        if ((logoPath = pref.getString("logo_img_path", null)) != null) {
            if (new File(logoPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), bitmap), null, null);
            }
        } else {
            Log.w("CustomUtil", "logo image error");
        }
    }
    
    /**
     * Downloads one branding image, where resourceType 0 is read as logo and 1 as banner by
     * scaleImage and saveChecksum. It blocks on HTTP and file I/O.
     */
    public static class ImageDownloadTask implements Runnable {
        private int resourceType;
        private String url;
        private String directory;
        private Context context;

        public ImageDownloadTask(Context context, int resourceType, String url, String directory) {
            this.context = context;
            this.resourceType = resourceType;
            this.url = url;
            this.directory = directory;
        }

        /**
         * Returns 0 on success, -1 when the stream was fetched but could not be saved, and -3 when
         * the fetch failed, which also sets LoginManager.downloadStatus to -1.
         */
        private int downloadImage(String urlStr, String localPath) {
            int errorCode = -1;
            InputStream is;
            if ((is = HttpDownloader.fetchStream(urlStr)) != null) {
                Log.d("CustomUtil", "saved local image file:" + localPath);
                if (!HttpDownloader.saveStream(is, localPath)) {
                    Log.e("CustomUtil", "save image error");
                } else {
                    errorCode = 0;
                }
            } else {
                Log.e("CustomUtil", "http get error :" + urlStr);
                LoginManager.downloadStatus = -1;
                errorCode = -3;
            }
            return errorCode;
        }
        
        /**
         * Stores the configured checksum of the logo or banner under its preference key; nothing
         * is written when the config or its value is missing, or for any other resource type.
         */
        private void saveChecksum() {
            String prefKey = null;
            String resSum = null;
            switch (resourceType) {
            case 0:
                prefKey = "logo_img_sha256";
                if (SafeMobileApplication.config != null)
                    resSum = SafeMobileApplication.config.getLogoImageSha();
                break;
            case 1:
                prefKey = "banner_img_sha256";
                if (SafeMobileApplication.config != null)
                    resSum = SafeMobileApplication.config.getBannerImageSha();
                break;
            default:
                break;
            }
            if (resSum != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, resSum).apply();
            } else {
                Log.e("CustomUtil", "config res is null,can not save sha256 of res");
            }
        }
        
        private void scaleImage(String localPath) {
            String prefKey = null;
            float scaleRatio = -1;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            Bitmap bitmap = BitmapFactory.decodeFile(localPath);
            // A download that is no image leaves the path preference as it was.
            if (bitmap == null) {
                return;
            }
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            switch (resourceType) {
            case 0:
                if (logoWidth == 0) {
                    logoWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_trend_micro_logo).getWidth();
                }
                // The logo is always scaled to the bundled logo drawable's width, up or down: a
                // 400-pixel-wide download with a 200-pixel target gives 0.5.
                scaleRatio = logoWidth / bmpWidth;
                prefKey = "logo_img_path";
                break;
            case 1:
                if (bannerWidth == 0 || bannerHeight == 0) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // Banner target width is 80% of the screen width, e.g. 864 pixels on a
                    // 1080-pixel screen; the height is the theme's action bar height, left at zero
                    // if the attribute does not resolve.
                    bannerWidth = (float) (metrics.widthPixels * 0.8);
                    TypedValue tv = new TypedValue();
                    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    {
                        bannerHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
                    }
                }
                // A banner wider than the target shrinks to fit it: 1200 pixels against 864 gives
                // 0.72.
                if (bannerWidth < bmpWidth) {
                    scaleRatio = bannerWidth / bmpWidth;
                    prefKey = "banner_img_path";
                    break;
                }
                // A banner narrow enough but shorter than the action bar grows to its height, e.g.
                // 96 against 144 gives 1.5.
                if (bmpHeight < bannerHeight) {
                    scaleRatio = bannerHeight / bmpHeight;
                    prefKey = "banner_img_path";
                    break;
                }
                // A banner that needs neither change is used as downloaded, with no scaled copy.
                editor.putString("banner_img_path", localPath).apply();
                return;
            default:
                break;
            }
            Log.d("CustomUtil", "scale = " + scaleRatio);
            Matrix mtx = new Matrix();
            mtx.postScale(scaleRatio, scaleRatio);
            // The same ratio on both axes keeps the aspect ratio; the filtered copy is written as
            // PNG beside the download with a .scaled suffix.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, mtx, true);
            String scaledPath = localPath + ".scaled";
            File scaledFile = new File(scaledPath);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(scaledFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The preference points at the scaled file only after it is written; on a write error
            // the previous path stays.
            editor.putString(prefKey, scaledPath).apply();
        }
        
        @Override
        public void run() {
            String imgName = null;
            // The file name is the text after the last slash, so a URL ending in /a.png saves to
            // directory/a.png; a URL with no slash, or only a leading one, downloads nothing.
            int idx = this.url.lastIndexOf("/");
            if (idx > 0) {
                imgName = this.url.substring(idx + 1);
            }
            if (imgName != null) {
                String localImgPath = directory + File.separator + imgName;
                int errCode = -1;
                if ((errCode = downloadImage(this.url, localImgPath)) == 0) {
                    // Scaling and the checksum step run only after a successful save.
                    scaleImage(localImgPath);
                    saveChecksum();
                } else {
                    Log.d("CustomUtil", "download error,code = " + errCode);
                }
            } else {
                Log.e("CustomUtil", "FileName == null");
            }
        }
    }
}
