/*
 * Turns a device camera into an H.264 video stream for one remote connection. Commands reach it
 * through handleMessage ("start dim=WxH" or "stop"), onClose and toggleCamera, and each is posted
 * as a numbered message to one background HandlerThread. Start, stop and camera switching
 * therefore run one at a time on that thread, and the camera callbacks run there too. A start
 * creates an encoder whose input surface is wrapped by a SurfaceFrameWriter, then opens a camera
 * that captures into a CameraPreviewSurface. On each completed capture the preview is updated and
 * drawn, and the writer is stamped and swapped into the encoder, whose output buffers are sent to
 * the listener behind a 9-byte prefix.
 */
package com.pelsavio.virdroid.vds.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

public class VirtualCamera extends AbstractVirtualDevice {

    public static final String MODULE_NAME = "camera";
    public static int sessionMode = MediaCodec.CONFIGURE_FLAG_ENCODE; // 1 = encode 0 = decode
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    /**
     * Single shared instance, built lazily by getInstance; every connection works through this one
     * object and its one background thread.
     */
    private static VirtualCamera instance = null;

    /**
     * Set by onOpen and -1 until then; every reply and data packet uses whatever value it holds
     * when the handler runs.
     */
    private int connectionId = -1;
    /**
     * Read and cleared by the output callback to choose the value of prefix byte 2 for the next
     * encoded buffer.
     */
    private boolean forceKeyFrame = false;
    private HandlerThread backgroundThread;
    private CameraHandler handler;
    /**
     * Frame size from the last accepted start message; used for the preview surface, the encoder
     * format and the encoder size check.
     */
    private int width;
    private int height;
    private CaptureRequest captureRequest;
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private UniaManager uniaManager;
    /**
     * Counts only frames actually swapped into the encoder, so a dropped frame does not advance
     * it.
     */
    private long frameCount;
    private boolean useFrontCamera;
    /**
     * Runs on the background handler for each finished repeating capture and pushes one encoder
     * frame per camera frame.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            // A skipped frame returns before frameCount is incremented, so the next frame that is
            // sent gets the next timestamp with no gap.
            int blockMsgNum = uniaManager.getBlockMsgNum();
            if (blockMsgNum > 2) {
                // too many packets still pending, drop this frame
                Log.w("VirtualCamera", "blocked packets too many! ignore this frame, number: " + blockMsgNum);
                return;
            }

            if (previewSurface != null) {
                previewSurface.updateFrame();
                previewSurface.drawFrame();
                // Microseconds at a fixed 15 fps step, offset by 1: frame 0 gives 1, frame 1 gives
                // 1 + 1000000/15 = 66667, frame 15 gives 1000001; the value is scaled by 1000
                // before it is passed on.
                long av_time = 1 + (frameCount++) * 1000000 / 15;
                surfaceWriter.setPresentationTime(av_time * 1000);
                surfaceWriter.swapBuffers();
            }
        }
    };
    /**
     * Invoked on the background handler given to openCamera; a successful open builds the capture
     * session at once, while a disconnect or error closes the device and clears the field, so
     * later steps see no device.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            startCaptureSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };
    private MediaCodec encoder;
    /**
     * Asynchronous encoder callbacks; input arrives through the encoder's input surface, so no
     * input buffers are queued here.
     */
    private MediaCodec.Callback codecCallback = new MediaCodec.Callback() {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {

        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index,
                                            MediaCodec.BufferInfo info) {
            try {
                // The encoded bytes are copied behind a 9-byte prefix: bytes 1 and 2 are set
                // below, bytes 5 to 8 hold the payload length little-endian, and bytes 0, 3 and 4
                // stay zero; for len = 1000 (0x3E8), bytes 5 to 8 are 0xE8, 0x03, 0x00, 0x00.
                ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                int len = outputBuffer.remaining();
                byte[] outData = new byte[9 + len];
                outputBuffer.get(outData, 9, outData.length - 9);
                outData[1] = (byte) 25;
                // One-shot flag: only the first buffer after it is set gets this value, and later
                // buffers get the other one.
                if (forceKeyFrame) {
                    outData[2] = (byte) (0x80);
                    forceKeyFrame = false;
                } else {
                    outData[2] = (byte) (0x79);
                }
                outData[5] = (byte) (len & 0xff);
                outData[6] = (byte) ((len >> 8) & 0xff);
                outData[7] = (byte) ((len >> 16) & 0xff);
                outData[8] = (byte) ((len >> 24) & 0xff);
                // Sent with type byte 2, the same type as the start notice; the buffer is released
                // only after its bytes are copied, and the catch releases it as well so the codec
                // gets it back on failure.
                listener.sendData(connectionId, outData, (byte) 2);
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                Log.e("VirtualCamera", "error in onOutputBufferAvailable()", e);
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e("VirtualCamera", "MediaCodec onError", e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d("VirtualCamera", "onOutputFormatChanged: " + format.toString());
        }
    };
    private CameraPreviewSurface previewSurface;
    private Surface inputSurface;
    private SurfaceFrameWriter surfaceWriter;

    /**
     * Private, so getInstance is the only way in; it starts the background thread whose looper
     * backs every handler message and camera callback, and it uses the inherited context for
     * UniaManager.
     */
    private VirtualCamera() {
        previewSurface = null;
        surfaceWriter = null;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        handler = new CameraHandler(backgroundThread.getLooper());
        uniaManager = UniaManager.getInstance(context);
    }

    /**
     * Bits per second from pixels, frame rate and a fixed factor: 640x480 at 15 fps gives
     * 640*480*15*2*0.07 = 645120.
     */
    private int estimateBitrate(int width, int height, int fps) {
        return (int) (width * height * fps * 2 * 0.07);
    }

    /**
     * Returns the text after key= up to the next space or the end, or null when the key is absent;
     * away from index 0 the key must follow a space. For "start dim=640x480 fps=15" and key dim, "
     * dim=" is at 5, reading starts at 5 + 2 + 3 = 10 and yields "640x480".
     */
    private String extractParam(String msg, String key) {
        String res = null;
        int s;
        int adjust;
        s = msg.indexOf(key + "=");
        if (s == 0)
            adjust = 1;
        else {
            s = msg.indexOf(" " + key + "=");
            adjust = 2;
        }
        if (s != -1) {
            int end = s + adjust + key.length();
            StringBuilder builder = new StringBuilder();
            while (end < msg.length()) {
                char c = msg.charAt(end);
                if (c != ' ')
                    builder.append(c);
                else
                    break;
                end++;
            }
            res = builder.toString();
        }
        return res;
    }

    /**
     * Opens the first camera whose LENS_FACING matches useFrontCamera, or else the first listed
     * camera, with callbacks on the background handler; any failure, including a missing
     * permission, is only logged and leaves the camera closed.
     */
    private synchronized void openCamera(HybridActivity act) {
        try {
            CameraManager manager = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics;
            Integer wantedFacing = (useFrontCamera ?
                    CameraCharacteristics.LENS_FACING_FRONT :
                    CameraCharacteristics.LENS_FACING_BACK);

            String[] cameraIdList = manager.getCameraIdList();
            String cameraId = null;
            loop:
            for (String id : cameraIdList) {
                characteristics = manager.getCameraCharacteristics(id);

                // A camera that reports no facing is skipped here but can still be picked by the
                // fallback.
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing.equals(wantedFacing)) {
                    cameraId = id;
                    break loop;
                }
            }

            if (cameraId == null) {
                // oops, try whatever camera
                Log.d("VirtualCamera", "try with whatever camera");

                cameraIdList = manager.getCameraIdList();
                // The loop only ever takes element 0; with an empty list cameraId stays null.
                for (int i = 0, N = cameraIdList.length; i < N; i++) {
                    cameraId = cameraIdList[i];
                    break;
                }
            }

            if (cameraId == null) {
                Log.w("VirtualCamera", "can't find any camera, failed to open");
                return;
            }

            manager.openCamera(cameraId, deviceStateCallback, handler);

        } catch (SecurityException e) {
            Log.e("VirtualCamera", "initCamera error: " + e);
        } catch (Exception e) {
            Log.e("VirtualCamera", "initCamera error: " + e);
        }
    }

    public static String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Lazy creation without locking; the first call also starts the background thread.
     */
    public static VirtualCamera getInstance() {
        if (instance == null)
            instance = new VirtualCamera();
        return instance;
    }

    /**
     * Replaces only the preview surface and the camera device. The encoder, input surface and
     * frameCount are kept, so the outgoing stream and its timestamps continue across a camera
     * switch. Before a start or after a stop there is no frame writer, so no camera is opened.
     */
    private void reopenCamera() {
        if (surfaceWriter == null) {
            return;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception ignored) {
        }

        // Same wait as in startEncoder: up to 30 polls 200 ms apart, about six seconds, during
        // which the background thread handles no other message.
        int wait = 0;
        HybridActivity act = HybridActivity.getInstance();
        while ((wait < 30) && (act == null)) {
            try {
                Log.w("VirtualCamera", "can not find HybridActivity, waiting... " + wait);
                Thread.sleep(200);
                act = HybridActivity.getInstance();
            } catch (InterruptedException e) {
                Log.e("VirtualCamera", "HybridActivity not found", e);
            }
            wait++;
        }
        if (act != null) {
            openCamera(act);
        }
    }

    /**
     * Tears down the preview, writer, session, device, input surface and encoder in that order,
     * most steps guarded so one failure does not stop the rest; with every field already null it
     * does nothing, so start can call it each time.
     */
    private void releaseResources() {
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (surfaceWriter != null) {
            surfaceWriter.release();
            surfaceWriter = null;
        }

        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from onOpened on the background thread, so cameraDevice is set; a new preview surface
     * at the requested size is the only capture target, and the fixed 15 fps exposure range
     * matches the encoder rate and the timestamp step.
     */
    private void startCaptureSession() {
        try {
            previewSurface = new CameraPreviewSurface(width, height);
            Surface surface = previewSurface.getSurface();

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilder.addTarget(surface);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(15, 15));
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // Configuration finishes later, and a stop or disconnect may have
                            // cleared the device in the meantime.
                            if (null == cameraDevice) {
                                // The camera is already closed
                                return;
                            }
                            captureSession = session;

                            try {
                                // Continuous autofocus is set only now; the repeating request with
                                // captureCallback on the background handler is what drives
                                // encoding.
                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                captureRequest = requestBuilder.build();
                                captureSession.setRepeatingRequest(captureRequest, captureCallback, handler);
                            } catch (CameraAccessException e) {
                                Log.e("VirtualCamera", "", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Log.e("VirtualCamera", "onConfigureFailed");
                        }
                    }
                    , handler);

        } catch (CameraAccessException e) {
            Log.e("VirtualCamera", "", e);
        }
    }

    /**
     * Needs width and height set first and rejects sizes the AVC encoder does not support;
     * MediaCodec requires createInputSurface after configure and before start, which is the order
     * used here.
     */
    private void startEncoder() throws IOException {
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaCodecInfo.VideoCapabilities videoCaps = encoder.getCodecInfo()
                .getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();
        if (videoCaps == null || !videoCaps.isSizeSupported(width, height)) {
            throw new IllegalArgumentException("unsupported dimension: " + width + "x" + height);
        }
        encoder.setCallback(codecCallback);
        int frameRate = 15, frameInterval = 20;
        int bitrate = estimateBitrate(width, height, frameRate);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        // KEY_I_FRAME_INTERVAL is in seconds, so this asks for a sync frame every 20 seconds, that
        // is every 300 frames at 15 fps.
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();

        surfaceWriter = new SurfaceFrameWriter(inputSurface);
        // Made current on the background thread, the same thread where captureCallback later draws
        // and swaps.
        surfaceWriter.makeCurrent();

        Log.d("VirtualCamera", "input surface width: " + surfaceWriter.getWidth() + ", height: " + surfaceWriter.getHeight());

        // wait for HybridActivity, then open the camera
        int wait = 0;
        HybridActivity act = HybridActivity.getInstance();
        while ((wait < 30) && (act == null)) {
            try {
                Log.w("VirtualCamera", "can not find HybridActivity, waiting... " + wait);
                Thread.sleep(200);
                act = HybridActivity.getInstance();
            } catch (InterruptedException e) {
                Log.e("VirtualCamera", "HybridActivity not found", e);
            }
            wait++;
        }
        // If the activity never appears the camera stays closed but the encoder still starts, and
        // the handler then reports success.
        if (act != null) {
            openCamera(act);
        }
        // Camera frames can only arrive after this message finishes, because onOpened and
        // onConfigured are queued on this same thread.
        encoder.start();
    }

    @Override
    public void onOpen(int connectionId) {
        Log.i("VirtualCamera", "onOpen");
        this.connectionId = connectionId;
    }

    @Override
    public boolean handleMessage(int connectionId, String msg) {
        boolean ret = false;
        Log.i("VirtualCamera", "handleMessage " + connectionId + " " + msg);
        if (msg.startsWith("start")) {
            // start capturing
            String dimStr = extractParam(msg, "dim");
            if (dimStr == null) {
                Log.w("VirtualCamera", "start message without dimension");
                return false;
            }
            // split drops trailing empty parts, so "640x" gives one part and "640x480x3" gives
            // three, and both are rejected.
            String[] wh = dimStr.split("x");
            if (wh.length != 2) {
                Log.w("VirtualCamera", "invalid dimension: " + dimStr);
                return false;
            }
            int w;
            int h;
            try {
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
            } catch (NumberFormatException e) {
                Log.w("VirtualCamera", "invalid dimension: " + dimStr);
                return false;
            }
            if (w <= 0 || h <= 0) {
                Log.w("VirtualCamera", "invalid dimension: " + dimStr);
                return false;
            }
            // Written before the message is posted, so the handler thread sees this size when it
            // runs startEncoder.
            width = w;
            height = h;
            frameCount = 0;
            handler.obtainMessage(1).sendToTarget();
            ret = true;
        } else if (msg.startsWith("stop")) {
            // stop capturing
            handler.obtainMessage(2).sendToTarget();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClose(int connectionId) {
        Log.i("VirtualCamera", "onClose");
        // Closing the connection runs the same path as stop, including the ok reply.
        handler.obtainMessage(2).sendToTarget();
    }

    /**
     * The flag changes at once; the reopen does nothing while no stream is running, and the new
     * choice is used at the next start.
     */
    public void toggleCamera() {
        useFrontCamera = !useFrontCamera;
        handler.obtainMessage(4).sendToTarget();
    }

    /**
     * All lifecycle work runs here on the background looper: 1 starts, 2 stops and 4 reopens the
     * camera.
     */
    private class CameraHandler extends Handler {

        CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // Any earlier stream is torn down first, so a repeated start replaces it
                        // instead of adding a second encoder.
                        releaseResources();
                        startEncoder();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.VIRTUAL_CAMERA_START"));
                        Log.v("VirtualCamera", "VirtualCameraPreview started");
                        // On success the client gets the text ok, then a type-2 data packet
                        // holding the bytes of start.
                        listener.sendText(connectionId, "ok" + '\0');
                        listener.sendData(connectionId, "start".getBytes(), (byte) 2);
                    } catch (Exception e) {
                        Log.e("VirtualCamera", "handle start message failed!", e);
                        // A failure anywhere in startEncoder, such as an unsupported size, is
                        // answered with ko.
                        if (listener != null)
                            listener.sendText(connectionId, "ko" + '\0');
                    }
                    break;
                case 2:
                    // The stop broadcast goes out before teardown, and ok is sent even when
                    // nothing was running.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.VIRTUAL_CAMERA_STOP"));
                    releaseResources();
                    if (listener != null)
                        listener.sendText(connectionId, "ok" + '\0');
                    break;
                case 4:
                    reopenCamera();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
