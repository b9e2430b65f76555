/*
 * Plays audio received from the remote peer. Each Base64 message is decoded, passed to
 * CodecUtil.decodeAudio and queued as PCM, and a playback thread writes the queued PCM to an 8000
 * Hz mono 16-bit AudioTrack. The singleton's lock and playbackPaused flag coordinate the message
 * side with that thread. onOpen starts the track and wakes the thread, onClose stops it and clears
 * the queue, and the thread waits while paused. Pause and resume map onto close and open with
 * channel -1.
 */
package com.pelsavio.virdroid.vds.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.util.CodecUtil;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioOutDevice extends AbstractVirtualDevice {

    private FileOutputStream outStream = null;
    private FileOutputStream inStream = null;
    private FileOutputStream dump = null;
    private FileWriter dumpWriter = null;

    /**
     * Set false by 'r' and true by 'g'; an onOpen with a real channel resets it to true.
     */
    private boolean highQuality = true;
    private Boolean playbackPaused = true;
    private static AudioOutDevice instance = null;
    private Object lock = new Object();

    private AudioTrack audioTrack = null;
    /**
     * Static and bounded at 300 packets. handleMessage evicts the oldest when it is full, so a
     * stalled track loses old audio instead of blocking the caller.
     */
    public static BlockingQueue<DecodedPacket> packetQueue = new LinkedBlockingQueue<DecodedPacket>(300);

    /**
     * Sizes both the AudioTrack buffer and the largest single write.
     */
    private int bufferSize = 24000;

    private AudioOutDevice() {
        try {

            bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Example: a system minimum of 1024 becomes 24000, while a minimum of 32000 would be
            // kept.
            if (24000 > bufferSize) {
                bufferSize = 24000;
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VirtualAudioOut", "construct AudioTrack error: " + e);
        }

        // Without a track, no thread starts and open and close skip the track, but messages are
        // still decoded and queued.
        if (audioTrack == null) {
            Log.e("VirtualAudioOut", "can not construct AudioTrack error, VirtualAudioOut device failed to start");
        } else {
            new PlaybackThread().start();
        }
    }

    public static String getDeviceName() {
        return "audio_out";
    }

    public static AudioOutDevice getInstance() {
        if (instance == null) {
            instance = new AudioOutDevice();
        }

        return instance;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("VirtualAudioOut", "onPause");
        onClose(-1);
    }

    @Override
    public void onOpen(int channel) {
        Log.i("VirtualAudioOut", "onOpen");

        // onResume passes -1, so resuming keeps the quality chosen earlier, while a real opening
        // resets it.
        if (channel != -1) {
            highQuality = true;
        }
        if (audioTrack != null) {
            synchronized (lock) {
                // Clearing before play discards audio queued while stopped; notify wakes the
                // single playback thread.
                playbackPaused = false;
                packetQueue.clear();
                audioTrack.play();
                lock.notify();
            }
        }

    }

    @Override
    public boolean handleMessage(int channel, String msg) {
        try {
            if (msg.equals("r")) {
                Log.i("VirtualAudioOut", "handleMessage got quality msg " + msg);
                highQuality = false;
                Log.i("VirtualAudioOut", "got audio out quality request 'r'");
            } else if (msg.equals("g")) {
                Log.i("VirtualAudioOut", "handleMessage got quality msg " + msg);
                highQuality = true;
                Log.i("VirtualAudioOut", "got audio out quality request 'g'");
            } else {
                // Anything other than "r" or "g" is treated as the Base64 text of one encoded
                // block.
                byte[] encoded = Base64.decode(msg, Base64.DEFAULT);

                Log.v("VirtualAudioOut", "audio recv: " + encoded.length);

                // The output buffer is 8 times the encoded size, and ret is used as the PCM
                // length.
                byte[] decodeOut = new byte[encoded.length * 8];
                int ret = CodecUtil.decodeAudio(encoded, encoded.length, decodeOut);
                if (ret < 0) {
                    Log.e("VirtualAudioOut", "decode error with ret " + ret);
                } else {
                    DecodedPacket packet = new DecodedPacket(decodeOut, ret);
                    while (!packetQueue.offer(packet)) {
                        Log.w("VirtualAudioOut", "audio out buffer is full");
                        packetQueue.poll();
                    }
                }
            }
            // Quality requests and audio both report true; text that fails to decode as Base64
            // throws and reports false.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("VirtualAudioOut", "handleMessage error: " + ex + " " + msg);
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("VirtualAudioOut", "onResume");
        onOpen(-1);
    }

    @Override
    public void onClose(int channel) {
        Log.i("VirtualAudioOut", "onClose");

        if (audioTrack != null) {
            synchronized (lock) {
                // Stopping and clearing under lock pairs with the thread's recheck after take, so
                // a packet taken just before close is dropped.
                playbackPaused = true;
                audioTrack.stop();
                packetQueue.clear();
            }
        }
    }

    public class DecodedPacket {

        public byte[] header = new byte[8];
        public byte[] data;
        public int length;

        public DecodedPacket(byte[] data, int len) {
            this.header[0] = 25;
            this.header[1] = (byte) 130;
            int now = (int) (System.currentTimeMillis() % 65535);
            this.header[2] = (byte) (now & 0xff);
            this.header[3] = (byte) ((now >> 8) & 0xff);

            this.header[4] = (byte) (len & 0xff);
            this.header[5] = (byte) ((len >> 8) & 0xff);
            this.header[6] = (byte) ((len >> 16) & 0xff);
            this.header[7] = (byte) ((len >> 24) & 0xff);

            this.data = data;
            this.length = len;
        }
    }

    public class PlaybackThread extends Thread {

        @Override
        public void run() {
            // Loops for as long as the process runs; any exception is printed and the loop goes
            // on.
            while (true) {
                try {

                    synchronized (lock) {
                        if (playbackPaused) {
                            lock.wait();
                        }
                    }

                    DecodedPacket packet = packetQueue.take();
                    synchronized (lock) {
                        // A packet taken while paused is dropped, not buffered in the stopped track.
                        if (playbackPaused) {
                            continue;
                        }
                    }

                    // Writes in pieces no larger than bufferSize. Example: 50000 bytes with a
                    // 24000-byte buffer go out as 24000, 24000 and 2000. A piece whose write fails
                    // is logged and skipped.
                    int sum = 0;
                    while (sum < packet.length) {
                        int chunkLength = packet.length - sum;
                        if (chunkLength > bufferSize) {
                            chunkLength = bufferSize;
                        }

                        int ret = audioTrack.write(packet.data, sum, chunkLength);
                        if (ret == AudioTrack.ERROR_BAD_VALUE) {
                            Log.e("VirtualAudioOut", "audio play error: " + sum + " " + chunkLength + " / " + packet.length);
                        } else {
                            Log.v("VirtualAudioOut", "audio play written: " + ret);
                        }

                        sum += chunkLength;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
