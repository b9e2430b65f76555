/*
 * Opens the server's portal URL in whatever app handles it and then closes; onCreate does this on
 * each launch. ProductDownloadTask is a second path. It GETs the same URL over the shared HTTP
 * client and streams the response body into an APK file. It reports percentage progress to
 * progressText, then hands the file to the package installer. The task reaches its activity
 * through its activity field, so that field must be set before the task runs. The Back key cancels
 * whatever task downloadTask holds.
 */
package com.pelsavio.virdroid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class UpdateProductActivity extends BaseActivity {

	/**
	 * Cancelled by the Back key when non-null. cancel(false) does not interrupt a running read;
	 * the copy loop stops at its next isCancelled() check.
	 */
	ProductDownloadTask downloadTask;

	/**
	 * No target package is given, so any app that handles ACTION_VIEW for the URL may open it. The
	 * activity finishes whether or not the launch succeeded.
	 */
	private void openUpdatePage(Context ctx) {
		DefaultHttpClient httpClient = NetworkClient.httpClient;
		openUrl(ctx, SafeMobileApplication.server.getPortalUrl(), null);

		finish();
	}

	/**
	 * Returns false when startActivity throws, for example when no app can handle the URL or the
	 * given package has no matching activity; the exception is only printed. A non-null pkg limits
	 * the intent to that one package.
	 */
	public static boolean openUrl(Context ctx, String url, String pkg) {
		boolean ret = true;
		Intent intent = new Intent();
		if (pkg != null) {
			intent.setPackage(pkg);
		}
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			ctx.startActivity(intent);
		} catch (final Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Percentage label written by onProgressUpdate, only when non-null.
	 */
	private TextView progressText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature is only allowed before content is set, so it must stay ahead of any
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		openUpdatePage(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Consumes every key by returning true. Only Back has an effect: it cancels any download and
	 * closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(downloadTask!=null) {
				downloadTask.cancel(false);
			}
			finish();
		}

		return true;
	}

	private class ProductDownloadTask extends AsyncTask<Void, Integer, String> {
		UpdateProductActivity activity;

		/**
		 * Copies the stream into a new APK file in 1 KB chunks and returns its path. It returns
		 * null when neither storage is usable or when a read or write throws an IOException. Both
		 * streams are closed in the finally block on every path.
		 */
		@SuppressLint("WorldReadableFiles")
		private String saveApkStream(InputStream is, long total) {
			FileOutputStream fos = null;
			String apkPath = null;
			try {
				byte[] buf = new byte[1024];
				int len;
				long currSize = 0;
				ByteArrayBuffer baf = new ByteArrayBuffer(buf.length);

				FileOutputStream apkOut = null;
				// Internal storage when more than 10 MB are free, else external storage
				if (Utils.getAvailableBytes(activity.getFilesDir()
						.getAbsolutePath()) > (10 * 1024 * 1024)) {
					apkPath = activity.getFilesDir().getAbsolutePath()
							+ File.separator + "SafeMobile.apk";
					// An earlier SafeMobile.apk here is overwritten. Before Android 7.0 the installer
					// gets a file URI, so the file must be world-readable; from 7.0 on it is private
					// (MODE_PRIVATE) and shared through the FileProvider.
					apkOut = activity.openFileOutput(
							"SafeMobile.apk", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);
				} else if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					// Best-effort cleanup of earlier downloads. Each file in the external files
					// directory whose path contains ".apk" is deleted. Any failure, including a
					// null listing, is only logged and does not stop the download.
					try {
						File oldExStorageDir = activity
								.getExternalFilesDir(null);
						File[] oldFiles = oldExStorageDir.listFiles();
						for (File file : oldFiles) {
							if (file.getAbsolutePath().contains(".apk")) {
								boolean deleted = file.delete();
								Log.d("UpdateProductActivity", "Deleting " + file + ":" + deleted);
							}
						}
					} catch (Exception ex) {
						Log.w("UpdateProductActivity",
								"Got exception while delete old package.", ex);
					}

					File exstorageDir = activity.getExternalFilesDir(null);
					// The random part plus the current time in milliseconds gives each download a
					// new name, so only the cleanup above removes older copies.
					apkPath = exstorageDir.getAbsolutePath()
							+ File.separator
							+ Utils.randomString(10)
							+ System.currentTimeMillis() + ".apk";
					File apkFile = new File(apkPath);
					apkOut = new FileOutputStream(apkFile);
				} else {
					Log.e("UpdateProductActivity",
							"Available memory is not enough, and sdcard isn't mounted.");
					return null;
				}
				fos = apkOut;
				// isCancelled() is checked before each read, so cancel(false) stops the copy after
				// the current chunk.
				while (!isCancelled()
						&& (len = is.read(buf)) != -1) {
					baf.append(buf, 0, len);
					apkOut.write(baf.toByteArray());
					apkOut.flush();
					baf.clear();
					currSize += len;
					// The percent is bytes written times 100 over total: 512,000 of 1,024,000
					// bytes gives 50. When the server sends no length, total is negative, so the
					// percent is too, and onProgressUpdate ignores it.
					publishProgress((int) (currSize * 100 / total));
				}
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
				// A partly downloaded package is not handed to the installer.
				apkPath = null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return apkPath;
		}

		/**
		 * Returns null unless the status is 200 and the entity yields a content stream. When the
		 * status line is missing, the status check is skipped and the body is still saved.
		 */
		private String downloadFromResponse(HttpResponse response) {
			String localPath = null;

			if (response != null) {
				StatusLine status = response.getStatusLine();

				int statusCode = 0;
				if (status != null) {
					statusCode = status.getStatusCode();
					Log.d("UpdateProductActivity", String.format(
							"Download safe mobile, get status code %d", statusCode));

					if (HttpStatus.SC_OK != statusCode) {
						return localPath;
					}
				}

				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					InputStream contentStream = null;

					try {
						contentStream = httpEntity.getContent();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return localPath;
					} catch (IOException e) {
						e.printStackTrace();
						return localPath;
					}

					Log.d("UpdateProductActivity", "Download safe mobile, get content type is "
							+ httpEntity.getContentType().getValue());
					localPath = saveApkStream(contentStream,
							httpEntity.getContentLength());
				}
			}

			return localPath;
		}

		@Override
		protected String doInBackground(Void... params) {
			String localPath = null;
			DefaultHttpClient httpClient = NetworkClient.httpClient;
			String url =SafeMobileApplication.server.getPortalUrl();
			Log.d("UpdateProductActivity", "Product update url:" + url);

			HttpGet httpReq = new HttpGet(url);

			try {
				HttpResponse response = httpClient.execute(httpReq);
				localPath = downloadFromResponse(response);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return localPath;
		}

		@Override
		protected void onPostExecute(String path) {
			Log.d("UpdateProductActivity", "Download safe mobile apk file path:" + path);
			if (path != null && path.length() > "SafeMobile.apk".length()) {
				File apkFile = new File(path);
				if (apkFile.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri apkUri;
					// From Android 7.0 on, the installer gets a content URI through the FileProvider
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						apkUri = FileProvider.getUriForFile(activity,
								activity.getPackageName() + ".fileprovider", apkFile);
						// Without this grant the installer could not read the private file behind
						// the content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						apkUri = Uri.fromFile(apkFile);
					}
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					activity.startActivity(intent);
				} else {
					Log.e("UpdateProductActivity", "Download successed, but the apk file not exists.");
				}
				activity.finish();
			} else {
				Toast.makeText(activity,
						CustomBrandingUtil.getFormattedString(activity.getApplicationContext(),R.string.download_product_error), Toast.LENGTH_SHORT)
						.show();
				activity.finish();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int percent = progress[0];
			// Only percents divisible by 4 or 3 are shown, which cuts down text updates. For
			// example, 48 is shown and 50 is skipped. Negative values from an unknown length never
			// appear.
			if (percent >= 0 && (percent % 4 == 0 || percent % 3 == 0)) {
				if (activity.progressText != null) {
					activity.progressText.setText(percent + "%");
				}
			}
		}
	}
}
