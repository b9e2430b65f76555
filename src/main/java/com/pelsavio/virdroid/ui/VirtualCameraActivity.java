/*
 * Runs one photo capture for a remote upload: on create it opens a camera app, and on a good
 * result it previews the photo and sends its bytes through the uploader on a background task.
 * imagePath and rotation are shared state. launchCamera or handleCaptureResult set them,
 * showPreview and ImageUploadTask read them, and the task then clears the rotation and deletes the
 * file. A cancelled capture sends an empty payload and closes at once. After an upload the
 * activity closes itself 15 seconds later, or sooner when the finish broadcast arrives while it is
 * resumed.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.virdroid.util.FileLogger;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VirtualCameraActivity extends BaseActivity {
    /**
     * Starts at 1 MiB, but each upload task overwrites it from the StreamQuality preference.
     * Because it is static, the last value carries over to later instances.
     */
    private static int maxUploadBytes = 1048576;
    private ImageView previewImage;

    private String imagePath = null;
    private LinearLayout savingLayout;
    private InRfbProtocolImpl uploader;
    /**
     * Created only in onPostExecute, so it stays null until an upload has run.
     */
    private CountDownTimer finishTimer = null;
    /**
     * Degrees from the photo's EXIF data. The preview and the upload both apply it, and the task
     * resets it to 0 when done.
     */
    private int rotation = 0;
    /**
     * Cancelling the pending timer first keeps its onFinish from calling finish a second time
     * after this receiver has already finished the activity.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (finishTimer != null) {
                finishTimer.cancel();
                finishTimer = null;
            }
            finish();
        }
    };
    /**
     * Builds the Bundle handed to ImageUploadTask. With no result Intent, the photo was written to
     * imagePath by the camera, so it is previewed from disk; without a path there is no Bundle.
     * Otherwise the result extras, including the "data" thumbnail, are copied, or a returned Uri is
     * resolved to a path. EXIF rotation (0 without a path) is read first so the preview and the
     * upload use the same value.
     */
    private Bundle handleCaptureResult(Intent data) {
        rotation = TextUtils.isEmpty(imagePath) ? 0 : Utils.getExifRotation(imagePath);
        Bundle extras = new Bundle();
        if (data == null) {
            if (!TextUtils.isEmpty(imagePath)) {
                showPreview();
            } else {
                extras = null;
            }
        } else {
            FileLogger.logVerbose("VirtualCameraActivity", "verfyCaptureResult() data " + data.toString());
            if (data.getExtras() != null) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                previewImage.setImageBitmap(bitmap);
                // Copying every extra lets ImageUploadTask read its "channel" key from this same
                // Bundle.
                extras.putAll(data.getExtras());
            } else if (data.getData() != null){
                // From here on the upload task reads this path, and it deletes that file once it
                // is done.
                imagePath = Utils.getPathFromUri(this, data.getData());
                showPreview();
            }
        }
        return extras;
    }

    private void launchCamera() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no installed activity handles the capture intent, nothing is started and no result
        // arrives.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Log.d("VirtualCameraActivity", "Can't resolve image capture");
            return;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            // The caller's extras are forwarded to the camera intent unchanged, apart from
            // EXTRA_OUTPUT below.
            intent.putExtras(getIntent().getExtras());
        }

        // EXTRA_OUTPUT in the launching intent is read as a boolean flag. It is always removed,
        // and a content Uri replaces it only when external storage is mounted. Otherwise imagePath
        // stays null and the camera gets no output target.
        if (getIntent().getBooleanExtra(MediaStore.EXTRA_OUTPUT, false)) {
            String sdStatus = Environment.getExternalStorageState();
            intent.removeExtra(MediaStore.EXTRA_OUTPUT);
            if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
                // The file name is the current time in milliseconds, so each launch writes a new
                // file.
                File file = new File(getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
                imagePath = file.getAbsolutePath();
                FileLogger.logVerbose("VirtualCameraActivity", "ACTION_IMAGE_CAPTURE,path = " + imagePath);
                // getUriForFile throws IllegalArgumentException if no FileProvider is configured
                // for this package-name-plus-".fileprovider" authority.
                Uri fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            }
        }

        // Request code 1 is the only code onActivityResult acts on.
        startActivityForResult(intent, 1);
    }

    private void initViews() {
        previewImage = (ImageView)findViewById(R.id.previewImage);
        savingLayout = (LinearLayout) findViewById(R.id.savingLayout);
        uploader = new InRfbProtocolImpl(getApplicationContext());
    }

    /**
     * The first decode only reads the image size without allocating pixels. The sample size then
     * scales the full decode down toward the screen size. Any exception is printed, and the
     * preview is left as it was.
     */
    private void showPreview() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            if (screenWidth < options.outWidth || screenHeight < options.outHeight) {
                // Each axis ratio is rounded, and the larger one wins. For example, a 4000x3000
                // photo on a 1080x1920 screen gives round(3.70)=4 and round(1.56)=2, so
                // inSampleSize is 4.
                sampleOptions.inSampleSize = Math.max(Math.round((float)options.outWidth/screenWidth), Math.round((float)options.outHeight/screenHeight));
                Log.d("VirtualCameraActivity", "inSampleSize:" + sampleOptions.inSampleSize);
            }
            Bitmap srcBitmap = BitmapFactory.decodeFile(imagePath, sampleOptions);
            // The same rotation is applied here as in the upload, so the preview matches what is
            // sent.
            previewImage.setImageBitmap(Utils.rotateBitmap(srcBitmap, rotation));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch(requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // capturedData can be null when there was no result Intent and no path. The
                    // task then uses channel -1.
                    Bundle capturedData = handleCaptureResult(resultData);
                    savingLayout.setVisibility(View.VISIBLE);
                    new ImageUploadTask().execute(capturedData);
                } else {
                    // Any result other than RESULT_OK sends an empty payload on channel -1, with
                    // the same type byte 1 used for photos, and then closes.
                    uploader.sendData(-1, "".getBytes(), (byte) 1);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_camera);
        initViews();
        launchCamera();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps its onFinish from calling finish after the activity is
        // destroyed.
        if (finishTimer != null) {
            finishTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause. The finish broadcast is
        // not received while the camera app covers this activity.
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vmi.action.RECEIVE_DATA_FINISH");
        registerReceiver(finishReceiver, filter);
    }

    /**
     * Reads the whole image into memory and picks a size cap from StreamQuality. It then sends the
     * bytes as they are, re-encoded with rotation, or downsampled, and finally deletes the temp
     * file. Channel is -1 when there is no bundle or it has no "channel" key.
     */
    public class ImageUploadTask extends AsyncTask<Bundle, Void, String> {
        @Override
        protected String doInBackground(Bundle... extras) {
            // The channel comes from the Bundle built by handleCaptureResult and defaults to -1.
            int channel = extras[0] == null ? -1 : extras[0].getInt("channel", -1);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (!TextUtils.isEmpty(imagePath)) {
                FileInputStream fileInputStream = null;
                int size = 0;
                try {
                    File file = new File(imagePath);
                    fileInputStream = new FileInputStream(file);
                    byte[] buf = new byte[1024];
                    // Copies the file in 1 KiB chunks until read returns -1, so the whole image
                    // ends up in memory.
                    while (-1 != (size = fileInputStream.read(buf))) {
                        outputStream.write(buf, 0, size);
                    }
                    Log.v("VirtualCameraActivity","Read file,outputStream.size:"+outputStream.size());
                    FileLogger.logVerbose("VirtualCameraActivity","Read file,outputStream.size:"+outputStream.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed read sends no photo: the empty payload, as for a cancelled capture.
                    outputStream.reset();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) { }
                    }
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The default value 1 gives a 2 MiB cap, 0 gives 1 MiB, and any other value gives 4
            // MiB.
            int streamQuality = preferences.getInt("StreamQuality", 1);
            switch (streamQuality) {
                case 0:
                    maxUploadBytes = 1024 * 1024;
                    break;
                case 1:
                    maxUploadBytes = 2048 * 1024;
                    break;
                default:
                    maxUploadBytes = 4096 * 1024;
                    break;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // Within the cap, a rotated photo is decoded, turned and re-encoded as a
                // quality-100 JPEG. An unrotated photo is sent as its original bytes.
                if (outputStream.size() <= maxUploadBytes) {
                    if (rotation != 0) {
                        Bitmap bitmap = Utils.rotateBitmap(BitmapFactory.decodeByteArray(outputStream.toByteArray()
                                , 0, outputStream.toByteArray().length, new BitmapFactory.Options()), rotation);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        Log.d("VirtualCameraActivity", "Uploaded image size:" + bos.size());
                        FileLogger.logVerbose("VirtualCameraActivity", "Uploaded image size:" + bos.size());
                        uploader.sendData(channel, bos.toByteArray(), (byte) 1);
                    }else{
                        Log.d("VirtualCameraActivity", "Uploaded image size:" + outputStream.size());
                        FileLogger.logVerbose("VirtualCameraActivity", "Uploaded image size:" + outputStream.size());
                        uploader.sendData(channel, outputStream.toByteArray(), (byte) 1);
                    }
                } else {
                    // Over the cap, the photo is downsampled with the rotation applied. The
                    // integer division runs first, so a 2 MiB cap passes 2097152/4*10 = 5242880. A
                    // null bitmap sends nothing.
                    Bitmap bitmap = Utils.decodeSampledBitmap(outputStream.toByteArray(), maxUploadBytes/4*10, rotation);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        Log.d("VirtualCameraActivity", "Upload compressed small jpeg size:" + bos.size());
                        FileLogger.logVerbose("VirtualCameraActivity", "Upload compressed small jpeg size:" + bos.size());
                        uploader.sendData(channel, bos.toByteArray(), (byte) 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // These steps run whether or not sending succeeded, so the next capture starts with
            // rotation 0 and no leftover file.
            rotation = 0;
            if (imagePath != null) {
                File file = new File(imagePath);
                Log.d("VirtualCameraActivity", "Delete temp image " + file.getAbsolutePath() + ":" + file.delete());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Waits 15 seconds before closing, and the one-second ticks do nothing. finishReceiver
            // can cancel this timer and close the activity sooner.
            finishTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    finish();
                }
            };
            finishTimer.start();
        }
    }
}
