/*
 * Lets the user switch verbose file logging on and off and share the collected logs as a zip
 * archive. The collect button toggles FileLogger's verbose flag through startCollecting and
 * stopCollecting, which also post or cancel an ongoing notification with id 2. Tapping that
 * notification reopens this activity with a "log" extra, and handleIntent then offers to stop
 * collecting. The send button stays disabled while collecting; once collecting stops it runs
 * CompressLogTask, which zips the logs off the main thread and hands the archive to a share
 * chooser.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.FileLogger;
import com.pelsavio.vmi.android.R;

import java.io.File;

public class LogActivity extends Activity {
    /**
     * Kept as a field so the stop dialog in handleIntent can relabel it as well as the click
     * handler.
     */
    private Button collectButton;

    private void setupViews() {
        collectButton = (Button)findViewById(R.id.collect);
        final Button sendButton = (Button)findViewById(R.id.send);
        // The label comes from the logger's current state, so reopening the screen while
        // collecting shows the stop label.
        if (FileLogger.isVerbose()) {
            collectButton.setText(R.string.stop_collect_log);
        } else {
            collectButton.setText(R.string.start_collect_log);
        }
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen from FileLogger.isVerbose() on each click, not from a flag
                // kept here, so the button follows the logger even if it changed elsewhere.
                if (FileLogger.isVerbose()) {
                    Toast.makeText(LogActivity.this, R.string.stop_and_remind, Toast.LENGTH_SHORT).show();
                    stopCollecting();
                    collectButton.setText(R.string.start_collect_log);
                    sendButton.setEnabled(true);
                } else {
                    Toast.makeText(LogActivity.this, R.string.start_collecting_log, Toast.LENGTH_SHORT).show();
                    startCollecting();
                    collectButton.setText(R.string.stop_collect_log);
                    sendButton.setEnabled(false);
                }
            }
        });
        // Matches the click handler, which disables send whenever collecting starts.
        if (FileLogger.isVerbose()) {
            sendButton.setEnabled(false);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zipping only runs when a log file exists; otherwise the user gets a no-log toast
                // and no task starts.
                if (FileLogger.logFileExists(LogActivity.this)) {
                    new CompressLogTask().execute();
                } else {
                    Toast.makeText(LogActivity.this, R.string.no_log, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The extra is set by the notification's PendingIntent in startCollecting. OK repeats the
        // stop path of the collect button; Cancel leaves logging running.
        if (intent.getBooleanExtra("log", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.stop_log))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(LogActivity.this, R.string.stop_and_remind, Toast.LENGTH_SHORT).show();
                        stopCollecting();
                        collectButton.setText(R.string.start_collect_log);
                        // The send button is looked up again because setupViews keeps it only in a
                        // local variable.
                        findViewById(R.id.send).setEnabled(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void startCollecting() {
        FileLogger.enable();
        FileLogger.initDefault(this);
        FileLogger.setVerbose(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Intent intent = new Intent(this, LogActivity.class);
            intent.putExtra("log", true);
            // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
            // starts and refreshes its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            @SuppressWarnings("deprecation")
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notification_smw)
                .setTicker(getResources().getString(R.string.start_collecting_log))
                .setContentText(getResources().getString(R.string.process_collecting_log))
                .setOngoing(true)
                .setContentIntent(contentIntent);
            // Channels exist only from Android O, so the channel id is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("Notification");
            }
            // The id 2 must match the cancel(2) in stopCollecting, or the ongoing notification
            // would stay after logging stops.
            notificationManager.notify(2, notificationBuilder.build());
        }
    }

    private void stopCollecting() {
        // Stopping only clears the verbose flag; the log file is left in place for the send button
        // to zip.
        FileLogger.setVerbose(false);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
    }

    /**
     * doInBackground runs the zip on a worker thread, and onPostExecute receives its path on the
     * main thread, where starting the chooser is allowed.
     */
    private class CompressLogTask extends AsyncTask<Void, Void, String> {
        protected String compressLog(Void... params) {
            return FileLogger.zipLogs(LogActivity.this);
        }

        protected void shareFile(String zipPath) {
            // A null path means zipping failed; this is only logged, and the user gets no message.
            if (zipPath == null) {
                Log.d("LogActivity", "compress error!");
            } else {
                File shareFile = new File(zipPath);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(LogActivity.this, getPackageName() + ".fileprovider", shareFile));
                intent.setType("application/zip");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_log)));
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return compressLog(params);
        }

        @Override
        protected void onPostExecute(String zipPath) {
            shareFile(zipPath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        CustomBrandingUtil.applyBannerWithTitle(this, getString(R.string.log_title));
        setupViews();
        // Covers a launch from the notification; onNewIntent covers the case where the system
        // hands a new intent to this existing instance.
        if (getIntent() != null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
        // The toolbar's home button closes this screen.
        case android.R.id.home:
            finish();
            return super.onOptionsItemSelected(menuItem);
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
