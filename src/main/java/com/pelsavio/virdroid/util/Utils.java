/*
 * Static helpers for an Android client. The bitmap helpers decode images in two passes, reading
 * bounds first, picking a sample size from a pixel budget, then decoding and optionally rotating
 * or mirroring. Other helpers turn server error codes into localized text, check connectivity and
 * root indicators, zip a file or folder, compare version strings and rebuild intents from strings.
 * The only shared mutable state is the single static progress dialog, which the show methods
 * replace and the dismiss method clears. A main-looper handler is used to run network checks on
 * the UI thread.
 */
package com.pelsavio.virdroid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelsavio.vmi.VmiIntent;
import com.pelsavio.vmi.android.R;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.MessageProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.HttpPost;

/**
 * All members are static, so the class is used without instances.
 */
public class Utils {

	private static final String TAG = "Utils";
	/**
	 * Built at class load on the main looper, so runWithNetworkCheck can use it from any thread.
	 * It also serves as the fallback target when no handler is passed.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 +
	 * 0.5 = 5.0, so 5.
	 */
	public static int dipToPx(Context context, float dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Rounds the raw sample size from computeSampleSize. Values up to 8 go up to a power of two,
	 * and larger ones go up to a multiple of 8. For example, 5 steps 1, 2, 4, 8 and gives 8, while
	 * 9 gives (9 + 7) / 8 * 8 = 16. A raw value of 0 or less leaves the loop unentered and yields
	 * 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options bitmapOptions, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleSize(bitmapOptions, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while(roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public static Bitmap rotateBitmap(Bitmap source, int rotation) {
		return transformBitmap(source, rotation, false);
	}

	/**
	 * Returns the input untouched when it is null or no change is asked for. Otherwise the caller
	 * must use only the returned bitmap, because a successfully replaced source is recycled.
	 */
	public static Bitmap transformBitmap(Bitmap source, int rotation, boolean mirrorX) {
		if ((rotation != 0 || mirrorX) && source != null) {
			Bitmap rotated;
			Matrix matrix = new Matrix();
			if (mirrorX) {
				matrix.postScale(-1, 1);
				// Normalises the angle only when mirroring, so -90 becomes 270. Any value that is
				// not a multiple of 90 after this reaches the default branch and throws.
				rotation = (rotation + 360) % 360;
				switch(rotation) {
				case 0:
				case 180:
					matrix.postTranslate(source.getWidth(), 0);
					break;
				case 90:
				case 270:
					matrix.postTranslate(source.getHeight(), 0);
					break;
				default:
					throw new IllegalArgumentException("Invalid degrees=" + rotation);
				}
			}
			if (rotation != 0) {
				// Rotating about the bitmap centre keeps the turned image centred before
				// createBitmap fits the result.
				matrix.postRotate(rotation, source.getWidth() / 2f, source.getHeight() / 2f);
			}
			try {
				rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			} catch (OutOfMemoryError t) {
				rotated = null;
			}
			// The identity check keeps the bitmap from being recycled when createBitmap handed
			// back the same object.
			if (source != rotated && rotated != null) {
				source.recycle();
				source = rotated;
			}
		}
		return source;
	}

    /**
     * The first decode only fills outWidth and outHeight. The area reqWidth * reqHeight is then
     * used as a pixel budget, and -1 switches off the side-length limit. For a 4000x3000 image
     * with a 1000x750 request, sqrt(12,000,000 / 750,000) = 4, so every fourth pixel is kept.
     */
    public static Bitmap decodeSampledBitmapFile(String filePath, int reqWidth , int reqHeight){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = Utils.calculateInSampleSize(options, -1, reqWidth * reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Returns null when the bounds pass reports -1 dimensions or is cancelled, and on
     * out-of-memory. Rotation is applied only for positive angles, so 0 and negative values leave
     * the image as decoded.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int maxNumOfPixels, int rotation){
    	Bitmap result = null;
    	try {
    		final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    		bitmapOptions.inJustDecodeBounds = true;
    		BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
    		if (bitmapOptions.mCancel || bitmapOptions.outWidth == -1 || bitmapOptions.outHeight == -1) {
    			result = null;
    		} else {
    			bitmapOptions.inSampleSize = Utils.calculateInSampleSize(bitmapOptions, -1, maxNumOfPixels);
    			bitmapOptions.inJustDecodeBounds = false;
    			bitmapOptions.inDither = false;
    			// Forcing ARGB_8888 without dithering keeps full colour depth at 4 bytes per
    			// pixel.
    			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    			result = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
    			if (result != null && rotation > 0) {
    				result = rotateBitmap(result, rotation);
    			}
    		}
    	} catch (OutOfMemoryError ex) {
			Log.e(TAG, "Got oom exception ", ex);
   			result = null;
    	}

		return result;
    }

	/**
	 * Draws each character independently from a 62-symbol pool. A count of 0 or less gives an
	 * empty string.
	 */
	public static String randomString(int count) {
		String pool = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < count; i++) {
			stringBuffer.append(pool.charAt(random.nextInt(pool.length())));
		}
		return stringBuffer.toString();
	}

    /**
     * Known codes map to string resources. Code 4012 uses the branding formatter, and 4017 parses
     * errorMsg as an integer and inserts it into the retry text, so a non-numeric message throws
     * NumberFormatException there. Unknown codes return errorMsg, which was first swapped for the
     * network error text if it matched the exact credentials sentence.
     */
    public static String getErrorMessage(Context context, int errorCode, String errorMsg) {
		int stringId = -1;
		if (errorMsg.equals("Authentication credentials were not provided.")) {
			errorMsg = context.getString(R.string.network_error);
		}
		switch (errorCode) {
		case 4000:
			stringId = R.string.authentication_fail;
			break;
		case 4003:
			stringId = R.string.invalid_input;
			break;
		case 4001:
			stringId = R.string.salt_timeout;
			break;
		case 4004:
			stringId = R.string.update_pwd_needed;
			break;
		case 4011:
			stringId = R.string.server_not_available;
			break;
		case 4012:
			errorMsg = CustomBrandingUtil.getFormattedString(context, R.string.user_disabled);
			break;
		case 4013:
			stringId = R.string.no_instance_available;
			break;
        case 4017:
        	return String.format(context.getString(R.string.retry_later), Integer.parseInt(errorMsg));
		case 4034:
			stringId = R.string.login_error_immediately_login_after_logout;
			break;
		case 5006:
			stringId = R.string.err_login_device_not_enroll;
			break;
		case 4050:
			stringId = R.string.err_loc_app_removed;
			break;
		case 4051:
			stringId = R.string.err_loc_app_disabled;
			break;
		}
		// -1 is the sentinel for no resource chosen, which falls back to the message.
		return stringId != -1 ? context.getString(stringId) : errorMsg;
	}

	/**
	 * Scheme-less and file URIs yield their path directly. Content URIs are resolved through the
	 * media DATA column. Any other scheme, a null cursor, an empty result or a missing column
	 * gives null.
	 */
	public static String getPathFromUri(Context context, Uri fileUri) {
		if (fileUri == null) {
			return null;
		}
		String path = null;
		String uriScheme = fileUri.getScheme();
		// Check if the uri point to a file in filesystem.
		if (uriScheme == null) {
			path = fileUri.getPath();
		} else if (uriScheme.equals("file")) {
			path = fileUri.getPath();
		}
		// If not found yet, some uri start with "content" might point to
		// a file.
		else if (uriScheme.equals("content")) {
			Cursor cursor = context.getContentResolver().query(fileUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int colIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (colIndex > -1) {
						path = cursor.getString(colIndex);
					}
				}
				cursor.close();
			}
		}

		return path;
	}

	/**
	 * Convert byte[] to hex string.
	 *
	 * @param hashedbytes
	 * byte array to be converted
	 * @return hash String
	 */
	public static String bytesToHex(final byte[] hashedbytes) {
		// %02x renders each byte as two lowercase digits, treating it as unsigned, so {0x0a, -1}
		// becomes "0aff".
		StringBuilder sb = new StringBuilder();
		for (byte bt : hashedbytes) {
			sb.append(String.format("%02x", bt));
		}
		return sb.toString();
	}

	/**
	 * Holds the one dialog that is shown at a time, and the activity it belongs to stays reachable
	 * until dismissal clears this field.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Does nothing when no dialog is showing; a created but hidden dialog stays referenced.
	 * Exceptions from dismiss are only printed, and the field is still cleared.
	 */
	public static void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog = null;
		}
	}

	/**
	 * Compares the current densityDpi with the "client_dpi" preference, where 0 means no saved
	 * value and skips the check. This method only reads the value and never writes it.
	 */
	public static void checkDpiChange(final Activity activity) {
		if (activity == null) {
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int saved_dpi = prefs.getInt("client_dpi", 0);

		Resources resources = activity.getResources();
		int nowDpi = resources.getDisplayMetrics().densityDpi;

		if (saved_dpi != 0 && nowDpi != saved_dpi) {
			Log.d(TAG,"saved_dpi="+saved_dpi+" ,nowdpi="+nowDpi);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			AlertDialog dialog = builder.setMessage(resources.getString(R.string.dpi_change)).setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The restart disconnects the service, drops the "pref_has_signed" flag and
					// relaunches the launcher intent. Because CLEAR_TASK is combined with
					// NEW_TASK, the existing task is wiped first.
					UniaManager.getInstance(activity).disconnect();
					prefs.edit().remove("pref_has_signed").apply();
					Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName() );
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(i);
				}
			}).create();

			dialog.show();
		}
	}

	public static void showProgressDialog(Activity activity, DialogInterface.OnCancelListener cancelListener, boolean enableBackKey) {
		showProgressDialogWithMessage(activity, cancelListener, enableBackKey, null);
	}

	/**
	 * Dismissing first guarantees that no earlier dialog is left showing once the static field is
	 * overwritten. enableBackKey controls only back-key cancelling, since touches outside never
	 * cancel.
	 */
	public static void showProgressDialogWithMessage(final Activity activity, DialogInterface.OnCancelListener cancelListener, boolean enableBackKey, String message) {
		dismissProgressDialog();
		progressDialog = new MessageProgressDialog(activity);
		progressDialog.setCancelable(enableBackKey);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOwnerActivity(activity);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * positiveCallback is required. The checks run on the main handler, and callbacks go to the
	 * given handler or to the main one. With no connection only errorCallback runs, if set. With a
	 * non-Wi-Fi connection the positive callback runs and a warning toast is shown, and on Wi-Fi
	 * it simply runs.
	 */
	public static void runWithNetworkCheck(final Context context, final Runnable positiveCallback, final Runnable negativeCallback, final Runnable errorCallback, Handler handler) {
		if (positiveCallback == null) {
			throw new IllegalArgumentException("positiveCallback may not be null");
		}
		final Handler target = handler == null ? mainHandler : handler;
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!Utils.isNetworkConnected(context)) {
					if (errorCallback != null) {
						target.post(errorCallback);
					}
				} else if (!Utils.isWifiConnected(context)) {
					target.post(positiveCallback);
					Toast.makeText(context, R.string.wifi_unavailable_toast, Toast.LENGTH_SHORT).show();
				} else {
					target.post(positiveCallback);
				}
			}
		});
	}

	/**
	 * Reports rooted if an "su" file exists in any listed directory, or else if the build tags
	 * contain "test-keys". The binary check takes precedence in the log.
	 */
	public static boolean isDeviceRooted() {
		boolean result = false;
		if (hasBinaryInRootPaths("su")) {
			Log.i(TAG, "checkDeviceRoot found exe: su");
			result = true;
		} else if (hasTestKeys()) {
			Log.i(TAG, "checkDeviceRoot found test-keys build tag");
			result = true;
		}
		Log.i(TAG, "checkDeviceRoot rooted: " + result);
		return result;
	}

	/**
	 * Only the active network's type is compared. Its connected state is not checked, unlike in
	 * isNetworkConnected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
	}


	/**
	 * Zip files
	 */
	public static void zipFiles(String inputPath, String outputPath) {
		ZipOutputStream outStream = null;
		try {
			File outputFile = new File(outputPath);
			if (outputFile.exists()) {
				outputFile.delete();
			}
			File inputFile = new File(inputPath);
			outStream = new ZipOutputStream(new FileOutputStream(outputFile));
			if (inputFile.isFile()) {
				addFileToZip(outStream, inputFile, "");
			} else {
				File[] files = inputFile.listFiles();
				// listFiles returns null for a missing path or an I/O error, and that case is
				// treated as empty, producing an archive with no entries.
				for (File file : files != null ? files : new File[0]) {
					addFileToZip(outStream, file, "");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Recurses into directories by extending the prefix with the name and "/". A folder "logs"
	 * holding "a.txt" therefore yields the entry "logs/a.txt". Directories get no entries of their
	 * own, so empty ones are not recorded.
	 */
	private static void addFileToZip(ZipOutputStream outStream, File inputFile, String path) {
		FileInputStream is = null;
		try {
			if (inputFile.isDirectory()) {
				File[] subFiles = inputFile.listFiles();
				for (File subFile : subFiles != null ? subFiles : new File[0]) {
					addFileToZip(outStream, subFile, path + inputFile.getName() + "/");
				}
			} else {
				int numOfByte;
				byte[] buf = new byte[4096];
				is = new FileInputStream(inputFile);
				// The input stream is opened before the entry, so an unreadable file throws first
				// and leaves no empty entry. A failure is printed and only that file is skipped.
				outStream.putNextEntry(new ZipEntry(path + inputFile.getName()));
				while ((numOfByte = is.read(buf)) != -1) {
					outStream.write(buf, 0, numOfByte);
				}
				outStream.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Passes on the first signing certificate whose char string equals the app_signature resource.
	 * No match, an empty signature array or any exception yields false.
	 */
	public static boolean checkSignature(Context context) {
		boolean isPass = true;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			Log.d(TAG, "Get signature.");
			String ourCert = context.getString(R.string.app_signature);
			for (Signature signature : signatures) {
				Log.d(TAG, "signature : " + signature.toCharsString());
				if (TextUtils.equals(ourCert, signature.toCharsString())) {
					return isPass;
				}
			}
			isPass = false;
		} catch (Exception e) {
			Log.e(TAG, "Error occurred while check signature due to:" + e.getMessage(), e);
			isPass = false;
		}

		return isPass;
	}

	/**
	 * True when this app's version is below reqVersion, i.e. an update is needed; a version with
	 * fewer segments is below only when the segments it has are equal.
	 */
	public static boolean isUpdateRequired(Context context, String reqVersion) {
		try {
			// Compares numerically segment by segment, so current "2.10" against required "2.9"
			// returns false. Current "2.1" against required "2.1.0" returns true. A non-numeric
			// segment throws NumberFormatException out of the method, while a missing package
			// falls through to false.
			String currVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String[] currVersionArr = currVersion.split("\\.");
			String[] reqVersionArr = reqVersion.split("\\.");
			int minLength = currVersionArr.length < reqVersionArr.length ? currVersionArr.length
					: reqVersionArr.length;
			for (int i = 0; i < minLength; i++) {
				if (Integer.parseInt(reqVersionArr[i]) > Integer.parseInt(currVersionArr[i])) {
					return true;
				} else if (Integer.parseInt(reqVersionArr[i]) < Integer.parseInt(currVersionArr[i])) {
					return false;
				}
			}
			if (currVersionArr.length < reqVersionArr.length) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return false;
	}

	/**
	 * Check if a url is valid format.
	 *
	 * @param url
	 */
	public static boolean isValidUrl(String url) {
		if (url != null && !url.isEmpty()) {
			url = url.startsWith("http://") || url.startsWith("https://") ? url : ("http://" + url);
			try {
				// HttpPost parses the string as a URI and throws IllegalArgumentException for bad
				// syntax. That check, URLUtil and java.net.URL must all accept the string.
				new HttpPost(url);
			} catch (IllegalArgumentException e) {
				return false;
			}
			if (URLUtil.isValidUrl(url)) {
				try{
					new URL(url);
					return true;
				}catch (MalformedURLException e){
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * lowerBound is the smallest factor that meets the pixel budget, ceil(sqrt(w*h/max)).
	 * upperBound is the largest factor that keeps both sides at least minSideLength, or 128 when
	 * that limit is unset. For 3000x2000 with a budget of 1,000,000, sqrt(6) ≈ 2.45 gives 3, which
	 * the caller rounds to 4.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels){
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels < 0) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength < 0) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
	 	// When the budget needs a bigger factor than the side limit allows, the budget wins.
	 	if (upperBound < lowerBound) {
	 		// return the larger one when there is no overlapping zone.
		  	return lowerBound;
	 	}
	 	if ((maxNumOfPixels < 0) && (minSideLength < 0)) {
	 		return 1;
	 	} else if (minSideLength < 0) {
	 		return lowerBound;
	 	} else {
	 		return upperBound;
	 	}
	}

	public static long getAvailableBytes(String path) {
		StatFs stat = new StatFs(path);
		int count = stat.getAvailableBlocks();
		// Casting to long before multiplying avoids int overflow: 2,000,000 blocks × 4096 bytes is
		// about 8.2 billion.
		long availableBytes = (long) stat.getBlockSize() * count;
		Log.d(TAG, "Available bytes for " + path + ":" + availableBytes);
		return availableBytes;
	}

	/**
	 * Convert byte[] to hex string with space.
	 *
	 * @param hashedbytes
	 *            byte array to be converted
	 * @return hash String
	 */
	public static String bytesToHexSpaced(final byte[] hashedbytes) {
		// Every byte, including the last, is followed by a space, so {0x0a, -1} gives "0a ff ".
		StringBuilder sb = new StringBuilder();
		for (byte bt : hashedbytes) {
			sb.append(String.format("%02x ", bt));
		}
		return sb.toString();
	}

	private static boolean hasTestKeys() {
		// Builds signed with a debug key carry the "test-keys" tag.
		return Build.TAGS != null && Build.TAGS.contains("test-keys");
	}

	/**
	 * Stops at the first directory holding the named file. Only existence is tested, not
	 * permissions.
	 */
	private static boolean hasBinaryInRootPaths(final String binary) {
		boolean hasBinary = false;

		for (String rootPath : rootPaths) {
			File root = new File(rootPath, binary);
			boolean hasThisBinary = root.exists();

			if (hasThisBinary) {
				hasBinary = true;
				break;
			}
		}

		return hasBinary;
	}

	/**
	 * Searched in this order by hasBinaryInRootPaths.
	 */
	private static final String[] rootPaths = {"/system/bin", "/sbin", "/system/xbin", "/data/local/bin", "/data/local/xbin", "/data/local"};

	/**
	 * Parse intent uri string to {@link Intent} object.
	 *
	 * @param intentUri
	 *            An intent uri saved for an action.
	 * @return An intent created from uri.
	 */
	public static Intent parseIntentUri(String intentUri) {
		// Any parse failure is printed and yields null, so callers must check the result.
		Intent intent = null;
		try {
			intent = Intent.parseUri(intentUri, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * Decodes Base64 into raw Parcel bytes, rewinds to position 0 and reads a value tagged as by
	 * Parcel.writeValue, using VmiIntent's class loader. Decode errors, a wrong payload or a
	 * failed cast are printed and return null.
	 */
	public static VmiIntent deserializeIntent(String intentStr) {
		VmiIntent vmiIntent = null;
		try {
			Parcel parcel = Parcel.obtain();
			byte[] packed = Base64.decode(intentStr, Base64.DEFAULT);
			parcel.unmarshall(packed, 0, packed.length);
			parcel.setDataPosition(0);
			vmiIntent = (VmiIntent) parcel.readValue(VmiIntent.class.getClassLoader());
			parcel.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vmiIntent;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		// Unlike the Wi-Fi and mobile checks, this requires the active network to be connected,
		// not just present.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Maps only the three plain rotation tags to degrees. Normal, undefined and mirrored
	 * orientations, as well as an unreadable file, give 0, which rotateBitmap treats as no change.
	 */
	public static int getExifRotation(String fullname) {
		ExifInterface exif = null;
		int rotation = 0;
		try {
			exif = new ExifInterface(fullname);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
		}

		return rotation;
	}

	public static boolean isHtcImeDefault(Context context) {
		String DEFAULT_INPSTR = "default_input_method";
		String currentDefaultInput = "";
		String DEFAULT_HTCIME = "com.htc.android.htcime/.HTCIMEService";
		// A null setting never equals the constant, so the method then returns false.
		currentDefaultInput = Settings.Secure.getString(context.getContentResolver(), DEFAULT_INPSTR);
		if (DEFAULT_HTCIME.equals(currentDefaultInput))
			return true;
		return false;
	}

	/**
	 * Cancels every id from 1000 up to, but not including, LimitConfig.nextNotificationId. If that
	 * value is 1000 or less, nothing is cancelled.
	 */
	public static void cancelNotifications(Context context) {
		// notification ids start at 1000
		for (int i = 1000; i < LimitConfig.nextNotificationId; i++) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(i);
		}
	}

	public static boolean isLatinImeDefault(Context context) {
		String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// Exact string match against the list; a null setting is not contained, so the result is
		// false.
		return latinImeComponents.contains(defaultInputMethod);
	}

	private static final List<String> latinImeComponents = new ArrayList<String>(Arrays.asList("com.qisiemoji.inputmethod/com.android.inputmethod.latin.LatinIME"));

	/**
	 * The first character must not be whitespace or one of \ / : * ? " < > |. Middle characters
	 * may also be a plain space, and the last one additionally cannot be a dot. At least two
	 * characters are required, so "a" fails, "my file.txt" passes and "name." fails.
	 */
	public static boolean isValidFileName(String filename) {
		if (filename == null || filename.length() > 255)
			return false;

		return filename.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
	}

	/**
	 * Packs major, minor and patch as major*1,000,000 + minor*10,000 + patch, so "3.2.15" gives
	 * 3,020,015. Ordering holds only while minor stays below 100 and patch below 10,000. Fewer
	 * than three segments or non-numeric parts are logged and return 0.
	 */
	public static int getUniaVersionCode(String versionStr) {
		int result = 0;
		try {
			String versions[] = versionStr.split("\\.");
			// support three digits
			result = (Integer.parseInt(versions[0]) * 1000000) + (Integer.parseInt(versions[1]) * 10000) + Integer.parseInt(versions[2]);
		} catch (Exception e) {
			Log.e(TAG, "error in getUniaVersionCode", e);
		}
		return result;
	}

	/**
	 * Same packing as getUniaVersionCode, including 0 for unparsable input.
	 */
	public static int parseVersionCode(String versionStr) {
		return getUniaVersionCode(versionStr);
	}
}
