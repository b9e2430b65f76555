/*
 * Covers the channel types the companion channel tests leave, in the same way: open with a
 * channel-0 connect, dispatch messages to the id, and read replies from the SinkRecorder. Several
 * devices here work on other threads (audio recording and playback, the camera handler, background
 * requests), so await polls a condition while idling the main looper, with a 10 s limit. Many
 * channels only act while the session screen shows, so showSession builds HybridActivity, and
 * tearDown takes it down before destroying the manager. Custom shadows supply an encoder input
 * surface and a capture session that yields a frame.
 */
package com.pelsavio.virdroid.vds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Surface;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.lockscreen.ChooseLockGeneric;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.ui.InputHandleActivity;
import com.pelsavio.virdroid.ui.VideoPlayerActivity;
import com.pelsavio.virdroid.vds.camera.VirtualCamera;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.virdroid.vds.wifi.VirtualWifiChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issue 9, the channels VirtualDeviceChannelsTest leaves: audio in/out, camera, media player, sso,
 * vime, settings, gps start behind the session screen, and wifi as the manager builds it up to 8.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualDeviceJobsTest {
    private Application app;
    private VirtualDeviceManager manager;
    private SinkRecorder sink;
    /**
     * Set only by tests that show the session screen; tearDown closes it when present.
     */
    private ActivityController<HybridActivity> hybrid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestKit.resetApp();
        TestKit.uniaService();
        attach();
    }

    /**
     * Fetches the manager and wires a new sink onto these eight devices by name; the sso and
     * settings tests call it again after signing in, refetching the manager and replacing the
     * sink.
     */
    private void attach() {
        manager = VirtualDeviceManager.getInstance(app);
        sink = SinkRecorder.attach(manager, "audio_in", "audio_out", "camera", "mediaplayer", "sso", "vime", "settings", "gps");
    }

    @After
    public void tearDown() {
        // The finally still destroys the manager when taking down the session screen throws.
        try {
            if (hybrid != null) {
                hybrid.pause().stop().destroy();
            }
        } finally {
            manager.destroy();
        }
    }

    private boolean open(String name, int channel) {
        return manager.dispatchMessage(0, "connect:" + name + ":" + Integer.toHexString(channel));
    }

    /** The session screen, as the launcher opens it. */
    private HybridActivity showSession() {
        // setup takes the screen through create, start and resume; the started-activity list is
        // cleared afterwards so later getNextStartedActivity calls see only what the test itself
        // triggers.
        hybrid = Robolectric.buildActivity(HybridActivity.class).setup();
        TestKit.clearStarted();
        return hybrid.get();
    }

    /** Waits on real threads (audio, camera handler) while running the main looper. */
    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Replies come from other threads and often pass through the main looper, so each round
        // idles it before a 10 ms sleep; past 10 s the assertion fails with the label given.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        return f;
    }

    /**
     * Registers a local receiver for the given actions and returns the list it appends each
     * received action to, in arrival order.
     */
    private List<String> localBroadcasts(String... actions) {
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter(actions));
        return got;
    }

    @Test
    public void audioInSendsMuLawPacketsWhileKeptAliveAndStopsAfterFiveSeconds() throws Exception {
        // A one-element array so the anonymous source can record the time of its latest read.
        long[] lastRead = {0};
        // the microphone: 16-bit samples of 1000, delivered at about real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                // Writes 0xE8 then 0x03 into each byte pair, a little-endian 16-bit sample of
                // 1000; the i + 1 bound leaves out an odd trailing byte.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    b[i] = (byte) 0xE8;
                    b[i + 1] = 0x03;
                }
                lastRead[0] = System.currentTimeMillis();
                try {
                    // Sleeping 50 ms per read keeps recording near real time, so the five-second
                    // stop can be measured against the clock.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(open("audio_in", 0x51));
        long start = System.currentTimeMillis();
        assertTrue(manager.dispatchMessage(0x51, "i"));
        await("a packet", () -> !sink.on(0x51).isEmpty());
        byte[] packet = Base64.decode(sink.on(0x51).get(0), Base64.DEFAULT);
        // Bytes 4 to 7 hold the payload length, least significant byte first, and the payload
        // follows the 8-byte header, as the next checks confirm.
        int length = (packet[4] & 0xff) | (packet[5] & 0xff) << 8 | (packet[6] & 0xff) << 16 | packet[7] << 24;
        assertEquals(25, packet[0]);
        assertEquals((byte) 130, packet[1]);
        assertEquals(packet.length - 8, length);
        // 8 kHz 16-bit mono: a 250 ms read of 4000 bytes, one mu-law byte per sample (1000 -> 0xCE)
        assertEquals(2000, length);
        byte[] expected = new byte[length];
        Arrays.fill(expected, (byte) 0xCE);
        assertArrayEquals(expected, Arrays.copyOfRange(packet, 8, packet.length));
        // no more keep-alive: the record thread stops about 5 s after the last 'i'
        await("recording to stop", () -> System.currentTimeMillis() - start > 5000 && System.currentTimeMillis() - lastRead[0] > 300);
        // The last read falling more than 4.5 s after the keep-alive shows that recording ran for
        // most of its window and did not stop after one packet.
        assertTrue(lastRead[0] - start > 4500);
    }

    private static long audioInRecorders() {
        // Counts live threads whose class name ends in AudioInDevice$RecordThread; tests compare
        // against a count taken at their start.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("AudioInDevice$RecordThread")).count();
    }

    @Test
    public void audioInRebuiltAfterTheMicrophonePermissionEndsTheOldRecorder() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Baseline taken before the session screen exists, so only threads this test leaves behind
        // would raise the count.
        long recorders = audioInRecorders();
        HybridActivity session = showSession();
        assertTrue(open("audio_in", 0x51));
        // Without the permission the keep-alive is refused; with the session screen showing, that
        // screen is where the permission is asked.
        assertFalse(manager.dispatchMessage(0x51, "i"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Handing the grant to the session screen rebuilds the audio-in device; the wait passes
        // once the record-thread count is back at the baseline.
        session.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        await("the old recorder to end", () -> audioInRecorders() == recorders);
    }

    @Test
    public void audioOutDecodesPacketsAndPlaysThem() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack; the writes and the size checks come from
        // different threads, so both sides lock on the stream.
        ShadowAudioTrack.OnAudioDataWrittenListener tap = (AudioTrack track, byte[] data, android.media.AudioFormat f) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(tap);
        try {
            assertTrue(open("audio_out", 0x52));
            // mu-law 0xFF is silence (0), 0x80 full scale (32124 = 0x7D7C)
            assertTrue(manager.dispatchMessage(0x52, Base64.encodeToString(new byte[]{(byte) 0xFF, (byte) 0x80}, Base64.NO_WRAP)));
            assertTrue(manager.dispatchMessage(0x52, "g"));
            // Text that is not valid Base64 is refused.
            assertFalse(manager.dispatchMessage(0x52, "not base64 !"));
            await("playback", () -> played.size() >= 4);
            // Each mu-law byte becomes one 16-bit sample written low byte first, so two input
            // bytes give four output bytes: 0, 0, then 0x7C, 0x7D.
            assertArrayEquals(new byte[]{0, 0, 0x7C, 0x7D}, played.toByteArray());
        } finally {
            // The listener is registered on the shadow class as a whole, so it is removed even
            // when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(tap);
        }
    }

    /** The encoder's input surface (the part of MediaCodec Robolectric leaves native). */
    @Implements(MediaCodec.class)
    public static class ShadowEncoderWithSurface extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Backs the returned Surface with a SurfaceTexture so encoder setup gets a usable
            // input surface.
            return new Surface(new SurfaceTexture(1));
        }
    }

    @Test
    @Config(shadows = ShadowEncoderWithSurface.class)
    public void cameraStartsAndStopsWithOkAndKoReplies() throws Exception {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Registers an AVC encoder that takes surface input, baseline profile at level 3.1 with a
        // 1280x720 format; this is the capability that 640x480 passes and 9000x9000 fails below.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        showSession();
        // The receiver is registered before any start so both camera broadcasts are caught.
        List<String> events = localBroadcasts("action.VIRTUAL_CAMERA_START", "action.VIRTUAL_CAMERA_STOP");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(open("camera", 0x53));
        // dim must be width x height: a bare 640 and a missing dim are both refused before
        // anything starts.
        assertFalse(manager.dispatchMessage(0x53, "start dim=640"));
        assertFalse(manager.dispatchMessage(0x53, "start"));
        assertTrue(manager.dispatchMessage(0x53, "start dim=640x480 q=1"));
        await("the start reply", () -> !sink.on(0x53).isEmpty());
        // Start answers with "ok" plus a trailing NUL as text, then a 5-byte data packet, which
        // SinkRecorder logs as #2:5 for mode 2.
        assertEquals(Arrays.asList("ok\0", "#2:5"), sink.on(0x53));
        assertTrue(manager.dispatchMessage(0x53, "stop"));
        // a size the encoder does not support is refused
        assertTrue(manager.dispatchMessage(0x53, "start dim=9000x9000"));
        await("the replies", () -> sink.on(0x53).size() == 4);
        // The stop's ok comes third and the oversized start's ko fourth; dispatch returns true
        // even for the refused size.
        assertEquals(Arrays.asList("ok\0", "#2:5", "ok\0", "ko\0"), sink.on(0x53));
        // Idled first so any queued broadcast has been delivered before checking that start and
        // stop each came once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("action.VIRTUAL_CAMERA_START", "action.VIRTUAL_CAMERA_STOP"), events);
    }

    /** A capture session that delivers one completed frame as soon as the repeating request starts. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowSessionWithAFrame extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Posts the completion to the given handler with a null result instead of calling it
            // inline; 1 is returned as the sequence id.
            handler.post(() -> callback.onCaptureCompleted(session, request, null));
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowSessionWithAFrame.class)
    public void cameraToggledBeforeAStartOpensNoCamera() throws Exception {
        // A camera with default characteristics is registered under id "0" so there is a device to
        // open.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        showSession();
        assertTrue(open("camera", 0x53));
        ((VirtualCamera) manager.getDeviceByName("camera")).toggleCamera();
        assertTrue(manager.dispatchMessage(0x53, "stop"));
        await("the stop reply", () -> sink.on(0x53).size() == 1);
        // Gives any frame posted by the shadow session time to arrive before the second stop.
        Thread.sleep(300);
        // the camera thread still answers: no frame reached the missing encoder
        assertTrue(manager.dispatchMessage(0x53, "stop"));
        await("the second stop reply", () -> sink.on(0x53).size() == 2);
    }

    @Test
    public void mediaPlayerDrivesVideoPlayerActivityAndReportsStatus() {
        showSession();
        assertTrue(open("mediaplayer", 0x54));
        // The path after @ is resolved so that the player is handed a url ending in
        // /media/clip.mp4.
        assertTrue(manager.dispatchMessage(0x54, "setDataSource@media/clip.mp4"));
        assertTrue(manager.dispatchMessage(0x54, "prepare"));
        // prepare starts the player screen; the test then builds that screen from the same intent.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url").endsWith("/media/clip.mp4"));
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        assertTrue(manager.dispatchMessage(0x54, "isPlaying"));
        assertTrue(manager.dispatchMessage(0x54, "pause"));
        assertTrue(manager.dispatchMessage(0x54, "seekTo@1500"));
        assertTrue(manager.dispatchMessage(0x54, "start"));
        assertTrue(manager.dispatchMessage(0x54, "getCurrentPosition"));
        assertTrue(manager.dispatchMessage(0x54, "stop"));
        // seekTo needs a number and unknown commands are refused; neither adds a reply.
        assertFalse(manager.dispatchMessage(0x54, "seekTo@soon"));
        assertFalse(manager.dispatchMessage(0x54, "rewind"));
        // start adds no entry of its own; isPlaying answers RESULT@1, getCurrentPosition answers
        // RESULT@1500 after the seek to 1500, and the list ends with ERROR@1@0.
        assertEquals(Arrays.asList("PREPARED", "RESULT@1", "PAUSED", "SEEK_COMPLETE", "RESULT@1500", "STOPPED", "ERROR@1@0"),
                sink.on(0x54));
        player.pause().stop().destroy();
    }

    // the player left while playing (its position kept), the clip then ends in an error, and the
    // screen comes back
    @Test
    public void playerScreenComesBackAfterThePlaybackEnded() {
        showSession();
        assertTrue(open("mediaplayer", 0x54));
        assertTrue(manager.dispatchMessage(0x54, "setDataSource@media/clip.mp4"));
        assertTrue(manager.dispatchMessage(0x54, "prepare"));
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Pausing the screen while it plays reports PAUSED, the second entry below.
        player.pause();
        // the media player's error listener
        player.get().onError(null, 1, 0);
        assertEquals(Arrays.asList("PREPARED", "PAUSED", "ERROR@1@0"), sink.on(0x54));
        player.resume();
        // -1 after resume shows that the kept position is dropped once playback has ended in an
        // error.
        assertEquals(-1, VideoPlayerActivity.getSeekPosition());
        player.pause().stop().destroy();
    }

    @Test
    public void ssoAnswersWithTheCredentialsEncryptedUnderTheVncKey() throws Exception {
        Intent start = TestKit.signIn();
        // Starting the service with the sign-in intent is what makes the VNC token appear; attach
        // afterwards rewires the sink on the manager as it stands then.
        TestKit.uniaService().withIntent(start).startCommand(0, 1);
        TestKit.waitFor("the VNC token", () -> SafeMobileApplication.credentials.getVncToken() != null);
        attach();
        assertTrue(open("sso", 0x55));
        // Only the credentials request is served.
        assertFalse(manager.dispatchMessage(0x55, "get:password"));
        assertTrue(manager.dispatchMessage(0x55, "get:credentials"));
        byte[] key = CryptoUtil.getVncKey().getBytes("UTF-8");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The reply decrypts as AES/CBC with PKCS5 padding, with the VNC key's UTF-8 bytes used as
        // both key and IV, giving user|password.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertEquals(TestKit.USER + "|" + TestKit.PASSWORD,
                new String(aes.doFinal(Base64.decode(sink.on(0x55).get(0), Base64.DEFAULT)), "UTF-8"));
        // The service was started in this test, so it is destroyed here as well.
        TestKit.uniaService().destroy();
    }

    @Test
    public void vimeShowsConfiguresAndHidesTheInputScreen() {
        assertTrue(open("vime", 0x56));
        // before the session screen shows, the request waits for it
        assertFalse(manager.dispatchMessage(0x56, "set:vime:{\"inputType\":2}"));
        // create alone is enough for the held request to go out: the screen starts
        // InputHandleActivity with the inputType 2 from the earlier set.
        hybrid = Robolectric.buildActivity(HybridActivity.class).create();
        Intent ime = shadowOf(hybrid.get()).getNextStartedActivity();
        assertEquals(InputHandleActivity.class.getName(), ime.getComponent().getClassName());
        assertEquals("com.pelsavio.vmi.action.SHOW_IME", ime.getAction());
        assertEquals(2, ime.getIntExtra("inputType", 0));
        // The session screen is brought to resumed before the input screen and the config and hide
        // messages.
        hybrid.start().resume();
        ActivityController<InputHandleActivity> input = Robolectric.buildActivity(InputHandleActivity.class, ime).setup();
        List<String> got = localBroadcasts("com.pelsavio.vmi.action.IME_CONFIG_CHANGE", "com.pelsavio.virdroid.HIDE_VIME");
        assertTrue(manager.dispatchMessage(0x56, "config:vime:{\"inputType\":1,\"imeOptions\":6}"));
        assertFalse(manager.dispatchMessage(0x56, "config:vime:not json"));
        // show is refused, as is config with malformed JSON.
        assertFalse(manager.dispatchMessage(0x56, "show"));
        // hiding goes only by the channel that showed it
        assertFalse(manager.dispatchMessage(0x57, "set:vime:0"));
        assertTrue(manager.dispatchMessage(0x56, "set:vime:0"));
        // The config change and the hide are checked in that order, and the input screen must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.pelsavio.vmi.action.IME_CONFIG_CHANGE", "com.pelsavio.virdroid.HIDE_VIME"), got);
        assertTrue(input.get().isFinishing());
        input.pause().stop().destroy();
    }

    @Test
    public void settingsChannelSyncsThePhoneAndTakesChangesFromTheVm() throws Exception {
        TestKit.signIn();
        attach();
        // Registered before the channel opens so every broadcast from the sync and the VM changes
        // is caught.
        List<String> got = localBroadcasts("com.pelsavio.virdroid.action.POLICY_CHANGE", "com.pelsavio.virdroid.action.APP_CHANGE",
                "com.pelsavio.virdroid.action.WALLPAPER_CHANGE", "action.WATERMARK_CHANGE", "apps_changed");
        assertTrue(open("settings", 0x58));
        // a locale change reaches the manifest receiver: the settings go over, the app list is reloaded
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        TestKit.waitFor("the app list", () -> got.contains("apps_changed"));
        // Commands are logged under channel 0 as "cmd ..."; on(0) strips the "0 ", and the
        // substring drops "cmd " to leave the JSON.
        JSONObject sync = new JSONObject(sink.on(0).get(0).substring("cmd ".length()));
        assertEquals(java.util.TimeZone.getDefault().getID(), sync.getString("timezone"));
        assertEquals(app.getResources().getConfiguration().locale.toString(), sync.getString("locale"));
        assertEquals("0", sync.getString("auto-rotate"));
        assertEquals(1, sync.getJSONObject("change_mode").getInt("mode"));
        // Turning auto-rotate on makes the channel send only the changed key once the looper runs.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cmd {\"auto-rotate\":\"1\"}", sink.on(0).get(1));
        // the session screen covers and uncovers the VM's launch screen
        showSession();
        hybrid.pause().stop();
        // Showing, pausing and stopping the session screen give the entries at 2 and 3:
        // launch_cover 0, then 1.
        assertEquals(Arrays.asList("cmd {\"launch_cover\":\"0\"}", "cmd {\"launch_cover\":\"1\"}"), sink.on(0).subList(2, 4));
        VirtualSettingsChannel settings = (VirtualSettingsChannel) manager.getDeviceByName("settings");
        // These three calls add entries 4, 5 and 6 on channel 0, in call order.
        settings.launchApp(0, "com.example.mail", new JSONObject().put("to", "bob"));
        settings.sendBackgroundState(1);
        settings.syncPassword("1234", 131072);
        // launch_app holds Base64 JSON whose extras field is the extras JSON encrypted under the
        // VNC key.
        JSONObject launch = new JSONObject(new String(Base64.decode(
                new JSONObject(sink.on(0).get(4).substring(4)).getString("launch_app"), Base64.DEFAULT)));
        assertEquals("com.example.mail", launch.getString("package_name"));
        assertEquals(CryptoUtil.encryptAes("{\"to\":\"bob\"}", CryptoUtil.getVncKey()), launch.getString("extras"));
        assertEquals("cmd {\"virdroid_is_background\":1}", sink.on(0).get(5));
        // screen_lock is Base64 JSON as well, carrying the action, password and quality passed to
        // syncPassword.
        JSONObject lock = new JSONObject(new String(Base64.decode(
                new JSONObject(sink.on(0).get(6).substring(4)).getString("screen_lock"), Base64.DEFAULT)));
        assertEquals("set", lock.getString("action"));
        assertEquals("1234", lock.getString("password"));
        assertEquals(131072, lock.getInt("password_quality"));
        // from the VM: policy, apps, wallpaper and watermark changes, password levels
        for (String change : new String[]{"policy_change", "app_change", "wallpaper_change", "watermark_change"}) {
            assertTrue(manager.dispatchMessage(0x58, change));
        }
        // The level names map to config numbers: pin to 2, none to 0, and face is refused.
        assertTrue(manager.dispatchMessage(0x58, "password_level_change_to_pin"));
        assertEquals(2, SafeMobileApplication.config.getPasswordLevel());
        assertTrue(manager.dispatchMessage(0x58, "password_level_change_to_none"));
        assertEquals(0, SafeMobileApplication.config.getPasswordLevel());
        assertFalse(manager.dispatchMessage(0x58, "password_level_change_to_face"));
        // The broadcasts from these changes are awaited through the watermark one before the rest
        // are checked.
        TestKit.waitFor("the watermark", () -> got.contains("action.WATERMARK_CHANGE"));
        assertTrue(got.containsAll(Arrays.asList("com.pelsavio.virdroid.action.POLICY_CHANGE",
                "com.pelsavio.virdroid.action.APP_CHANGE", "com.pelsavio.virdroid.action.WALLPAPER_CHANGE")));
        // back_launcher from the VM: dropped while the lock screen is up, else back to the launcher
        hybrid.start().resume();
        // With the lock screen marked active, back_launcher is accepted yet the session screen
        // stays.
        ChooseLockGeneric.setActive(true);
        assertTrue(manager.dispatchMessage(0x58, "back_launcher"));
        shadowOf(Looper.getMainLooper()).idle();
        ChooseLockGeneric.setActive(false);
        assertFalse(hybrid.get().isFinishing());
        assertTrue(manager.dispatchMessage(0x58, "back_launcher"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hybrid.get().isFinishing());
        assertEquals(PagedLauncher.class.getName(), shadowOf(hybrid.get()).getNextStartedActivity().getComponent().getClassName());
        // the launcher's reloads these started finish here (requests run one after another)
        AtomicBoolean settled = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // launcher's queued requests; waiting on it lets them finish inside this test.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> settled.set(true));
        TestKit.waitFor("the launcher's requests", settled::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsStartPassesTheGateOnlyWhileTheSessionShows() {
        assertTrue(open("gps", 0x59));
        // Off the session screen, start is refused outright and nothing is parked: the pending
        // channel stays 0.
        assertFalse(manager.dispatchMessage(0x59, "start"));
        assertEquals(0, VirtualDeviceManager.getPendingChannel());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // on the session screen the start is held while the permission is asked, then handed on
        HybridActivity session = showSession();
        // On the session screen the start is parked as the pending message while the permission is
        // asked.
        assertFalse(manager.dispatchMessage(0x59, "start"));
        assertEquals("start", VirtualDeviceManager.getPendingMessage());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant result with request code 1 releases the parked start to the channel.
        session.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setTime(1000);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix is sent as latitude and longitude with six decimals, four more fields at zero,
        // the time 1000 and the provider name.
        assertEquals("fix:48.500000,2.250000,0.000000,0.000000,0.000000,0.000000,1000,gps", sink.on(0x59).get(0));
        assertTrue(manager.dispatchMessage(0x59, "stop"));
    }

    @Test
    public void wifiChannelEnablesDisablesScansAndReportsResults() throws Exception {
        // registered as VirtualDeviceManager does up to Android 8.1
        manager.registerDevice(VirtualWifiChannel.getServiceName(), new VirtualWifiChannel(app));
        manager.getDeviceByName("wifi").setListener(sink);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(open("wifi", 0x5a));
        // two commands queued before the handler runs are both carried out, each once
        assertTrue(manager.dispatchMessage(0x5a, "vmiWIFI_scan"));
        assertTrue(manager.dispatchMessage(0x5a, "vmiWIFI_disable"));
        shadowOf(Looper.getMainLooper()).idle();
        // Disable ran after the scan, so wifi ends up off.
        assertFalse(wifi.isWifiEnabled());
        assertTrue(manager.dispatchMessage(0x5a, "vmiWIFI_enable"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        ScanResult ap = new ScanResult();
        ap.SSID = "office";
        ap.BSSID = "00:11:22:33:44:55";
        ap.capabilities = "[WPA2-PSK]";
        ap.level = -50;
        ap.frequency = 2412;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        // the platform's broadcasts reach the channel through the manifest's WifiEventReceiver
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 3));
        shadowOf(Looper.getMainLooper()).idle();
        String json = "{\"scan_result\":{\"SSID\":\"office\",\"BSSID\":\"00:11:22:33:44:55\",\"capabilities\":\"[WPA2-PSK]\","
                + "\"level\":-50,\"frequency\":2412,\"timestamp\":0}}";
        // Every report with a body is sent as name, body length in characters, then the body: the
        // scan_result length is computed from the JSON, and 30 is the length of
        // {"state":3,"previous_state":4}.
        assertEquals(Arrays.asList("vmiWIFI_scanResultBegin", "vmiWIFI_scanResult," + json.length() + "," + json,
                "vmiWIFI_scanResultEnd", "vmiWIFI_stateChanged,30,{\"state\":3,\"previous_state\":4}"), sink.on(0x5a));
        // LOOPBACK is echoed a second later
        assertTrue(manager.dispatchMessage(0x5a, "LOOPBACK"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("LOOPBACK", sink.on(0x5a).get(4));
    }
}
