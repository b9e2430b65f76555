/*
 * Launch screen that checks the app signature, copies the "csrfonts" asset tree into app-private
 * storage on a background thread, and then opens LoginServerActivity after a one-second delay,
 * passing on the launching intent's data. A failed signature check shows a dialog that closes the
 * activity instead. When the activity is not the task root, it finishes at once and forwards any
 * intent data to LoginServerActivity. It also records the screen density and the content view's
 * size in the default shared preferences.
 */
package com.pelsavio.virdroid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashScreenActivity extends LoginBaseActivity {
    /**
     * Created with the activity on the main thread, so runnables posted to it from the background
     * task run on the main thread.
     */
    private final Handler handler = new Handler();

    private void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, which
        // is left to the caller.
        final int BUFFER_SIZE = 1024;
        int readBytes;
        byte[] buffer = new byte[BUFFER_SIZE];

        while ((readBytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, readBytes);
        }
    }

    /**
     * Recursively mirrors an asset directory under destDir with the same relative path, so asset
     * "csrfonts/x.ttf" lands at destDir/csrfonts/x.ttf. Returns false at the first failure and
     * true otherwise.
     */
    private boolean copyAssetDir(String assetBaseDir, String destDir) {
        final AssetManager assets = getAssets();
        final String[] assetEntries;
        try {
            assetEntries = assets.list(assetBaseDir);

        } catch (IOException e) {
            Log.e("SplashScreenActivity", "Failed to get asset file list", e);
            return false;
        }

        InputStream in;
        OutputStream out;

        final File assetDir = new File(destDir, assetBaseDir);
        // If the directory cannot be created, opening an output file in it throws, and the copy
        // returns false there.
        assetDir.mkdirs();
        for (String assetEntryName : assetEntries) {
            // Entry names without a dot are taken to be subdirectories and copied by a recursive
            // call whose failure ends the whole copy.
            if (!assetEntryName.contains(".")) {
                if (!copyAssetDir(assetBaseDir + "/" + assetEntryName, destDir)) {
                    return false;
                }

            } else {
                final File assetFile = new File(assetDir, assetEntryName);
                // Files already present are skipped without comparing contents, so copies made by
                // an earlier launch are kept as they are.
                if (!assetFile.exists()) {
                    in = null;
                    out = null;
                    try {
                        in = assets.open(assetBaseDir + "/" + assetEntryName);
                        out = new FileOutputStream(assetFile);
                        copyStream(in, out);

                    } catch (IOException e) {
                        Log.e("SplashScreenActivity", "Failed to copy asset file: " + assetEntryName, e);
                        e.printStackTrace();
                        // A partial file would count as copied on the next launch.
                        assetFile.delete();
                        // stop copying at the first failed file
                        return false;

                    } finally {
                        // Both streams are closed in finally whether the copy succeeded or not;
                        // the output is flushed before closing, and each close error is only
                        // printed.
                        if (in != null) {
                            try {
                                in.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (out != null) {
                            try {
                                out.flush();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                out.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private void copyAssetsAndProceed() {
        Log.d("SplashScreenActivity", "proceed");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread so file copying does not block the UI; the next screen
                // is only scheduled once copying has finished.
                copyFonts();
                openLoginServerDelayed();

                return null;
            }
        }.execute();
    }

    private void showCredentialError() {
        // show user a dialog
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setTitle(R.string.credential_error)
                .setMessage(R.string.credential_not_compliant)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finish this activity
                        finish();
                    }
                }).create();
        dlg.show();
    }

    /**
     * After 1000 ms, starts LoginServerActivity with init_login set and the launching intent's
     * data, then finishes this screen so back does not return to it.
     */
    private void openLoginServerDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass( SplashScreenActivity.this, LoginServerActivity.class);
                intent.putExtra("init_login", true);
                intent.setData(getIntent().getData());
                startActivity(intent);
                SplashScreenActivity.this.finish();
            }
        }, 1000);
    }

    private boolean copyFonts() {
        final File dataDir = getFilesDir();
        // With no files directory nothing is copied; the copy's outcome does not change the return
        // value, which is true in every case, so the launch goes on either way.
        final String dataDirStr = dataDir == null ? "" : dataDir.getAbsolutePath();

        if(dataDir != null) {
            copyAssetDir("csrfonts", dataDirStr);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch into an existing task, such as a link opened from a browser, ends here; link
        // data goes to LoginServerActivity with CLEAR_TOP, so an instance already in the task is
        // brought to the top rather than stacked again.
        if (!isTaskRoot()) {
            Log.d("SplashScreenActivity", "Not task root, finish self");
            if(this.getIntent().getData() != null) {
                Log.d("SplashScreenActivity", "navigated from browser..");
                Intent serverIntent = new Intent(this, LoginServerActivity.class);
                serverIntent.putExtra("init_login", true);
                serverIntent.setData(this.getIntent().getData());
                serverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(serverIntent);
            }
            finish();
            return;
        }

        setContentView(R.layout.activity_splash_screen);
        // The density below is stored whether or not the signature check passes.
        if (!Utils.checkSignature(this)) {
            showCredentialError();
        } else {
            copyAssetsAndProceed();
        }
        // save client dpi
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit();
        int dpi = getResources().getDisplayMetrics().densityDpi;
        editor.putInt("client_dpi", dpi);
        editor.apply();
    }

    @Override
    public void onCertAccepted() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Written on every focus change, so the saved size follows the latest layout; when the
        // content view is missing, nothing is written and the last saved values stay.
        View view = findViewById(android.R.id.content);
        if(view != null) {
            Log.d("SplashScreenActivity", "content view width: " + view.getWidth() + ", height: " + view.getHeight() + ", offset-X: " + view.getLeft() + ", offset-Y: " + view.getTop());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("client_width", view.getWidth())
                    .putInt("client_height", view.getHeight())
                    .apply();
        } else {
            Log.w("SplashScreenActivity", "content view not found; fallback to use display metrics like before");
        }
    }
}
