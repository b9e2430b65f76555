/*
 * Captures microphone audio at 8000 Hz mono 16-bit, encodes it and streams it to the remote peer
 * as Base64 text on the device's channel. The singleton owns one AudioRecord and two threads that
 * share lock and the stopped flag. RecordThread reads and encodes buffers into packetQueue, and
 * EncodeThread takes packets, splits them into chunks and sends them through listener. Recording
 * starts on an 'i' message, or on resume when requestCount is above zero. It stops on close or
 * pause, or after 5 seconds without an 'i', and while stopped both threads wait on lock until a
 * start notifies them.
 */
package com.pelsavio.virdroid.vds.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.util.CodecUtil;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioInDevice extends AbstractVirtualDevice {

    private FileInputStream inStream = null;
    private FileOutputStream outStream = null;
    private FileOutputStream encodedOutStream = null;

    private boolean legacyRecording = false;

    private boolean highQuality = false;
    private boolean paused2 = true;
    /**
     * Net count since onOpen: 'g', 'r' and 'o' add one, 'c' takes one away. onResume restarts
     * recording only while it is above zero.
     */
    private Integer requestCount = 0;

    private static AudioInDevice instance = null;
    /**
     * Guarded by lock: true while the AudioRecord is stopped, and both worker threads wait on lock
     * whenever they see it set.
     */
    private Boolean stopped = true;
    /**
     * Time of the last 'i' message; RecordThread stops capture once it is more than 5000 ms old.
     */
    private Date lastActivity = new Date();
    private Object lock = new Object();
    private AudioRecord audioRecord = null;
    /**
     * Channel the chunks are sent on; -1 until onOpen sets it.
     */
    private int channel = -1;
    private Thread recordThread = new RecordThread();
    private Thread encodeThread = new EncodeThread();
    /**
     * Static, so it outlives releaseInstance and is shared by the next instance. It holds at most
     * 30 packets, and the record thread evicts the oldest when it is full.
     */
    public static BlockingQueue<EncodedPacket> packetQueue = new LinkedBlockingQueue<EncodedPacket>(30);

    private int bufferSize = 16000;

    private AudioInDevice() {
        try {
            // The system minimum replaces the 16000 default. It sizes the AudioRecord buffer, each
            // read, and each encode output array.
            bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.d("VirtualAudioIn", "system determined buffer size: " + bufferSize);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VirtualAudioIn", "construct AudioRecord error: " + e);
        }

        // On any construction failure audioRecord stays null and no thread starts; messages are
        // still answered, but the 'i' and resume paths skip starting a recording.
        if (audioRecord == null) {
            Log.e("VirtualAudioIn", "can not construct AudioRecord error, VirtualAudioIn device failed to start");
        } else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e("VirtualAudioIn", "AudioRecord init error, VirtualAudioIn device failed to start");
            audioRecord = null;
        } else {
            recordThread.start();
            encodeThread.start();
        }
    }

    static public String getDeviceName() {
        return "audio_in";
    }

    static public AudioInDevice getInstance() {
        if (instance == null) {
            instance = new AudioInDevice();
        }

        return instance;
    }

    /**
     * Ends the old device's threads and releases its AudioRecord, then forgets the singleton; the
     * next getInstance builds a new device with its own AudioRecord and threads.
     */
    static public void releaseInstance() {
        if (instance != null) {
            // Each thread ends on the InterruptedException from wait or take, or at its next
            // isInterrupted check.
            instance.recordThread.interrupt();
            instance.encodeThread.interrupt();
            if (instance.audioRecord != null) {
                instance.audioRecord.release();
            }
        }
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("VirtualAudioIn", "onPause");
        // Pausing stops capture through onClose. The channel field is left as it is, so an 'i'
        // after resume restarts sending on the same channel.
        onClose(-1);
    }

    @Override
    public void onOpen(int channel) {
        Log.i("VirtualAudioIn", "onOpen");
        // Opening does not start capture; recording waits for the first 'i', and the request count
        // starts again from zero.
        this.channel = channel;
        requestCount = 0;
        paused2 = true;
        legacyRecording = !"6.0".startsWith("5.0") && !"6.0".startsWith("5.1");
    }

    @Override
    public boolean handleMessage(int channel, String msg) {
        // Requests run under lock, so they never interleave with the threads' checks of stopped.
        synchronized (lock) {
            if (msg.length() >= 1) {
                switch (msg.charAt(0)) {
                    case 'g':
                    case 'r':
                        if (msg.charAt(0) == 'r') {
                            paused2 = false;
                            highQuality = true;
                        } else {
                            paused2 = true;
                            highQuality = true;
                        }
                        Log.i("VirtualAudioIn", "got audio in quality request '" + msg.charAt(0) + "'");
                        requestCount++;
                        return true;
                    case 'i':
                        lastActivity = new Date();
                        // Starting clears stale packets before notifyAll wakes both threads. An
                        // 'i' while already recording only refreshes lastActivity, which keeps
                        // capture alive.
                        if (audioRecord != null && stopped) {
                            stopped = false;
                            packetQueue.clear();
                            audioRecord.startRecording();
                            lock.notifyAll();
                        }
                        return true;
                    case 'o':
                        requestCount++;
                        return true;
                    case 'c':
                        requestCount--;
                        return true;
                    // Messages starting with any other character are not consumed; an empty
                    // message also returns false.
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("VirtualAudioIn", "onResume");

        synchronized (lock) {
            // Example: the requests 'r', 'o', 'c' leave a count of 1 and capture restarts, while
            // 'r', 'c' leave 0 and it does not.
            if (audioRecord != null && stopped && requestCount > 0) {
                stopped = false;
                packetQueue.clear();
                audioRecord.startRecording();
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onClose(int channel) {
        Log.i("VirtualAudioIn", "onClose");

        // Setting stopped under lock makes both threads wait at their next check; the channel
        // argument plays no part.
        if (audioRecord != null) {
            synchronized (lock) {
                stopped = true;
                audioRecord.stop();
            }
        }
    }

    private class RecordThread extends Thread {

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Checked on every pass, so a silent peer stops capture at the first pass
                    // after the 5000 ms mark.
                    synchronized (lock) {
                        // stop recording when no 'i' request arrived for 5 seconds
                        if ((new Date()).getTime() - lastActivity.getTime() > 5000) {
                            stopped = true;
                            audioRecord.stop();
                        }
                        if (stopped) {
                            lock.wait();
                        }
                    }

                    byte[] buffer = new byte[bufferSize];
                    int ret = audioRecord.read(buffer, 0, bufferSize);
                    // On these two error codes the buffer is discarded and the next pass reads
                    // again.
                    if (ret == AudioRecord.ERROR_INVALID_OPERATION || ret == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e("VirtualAudioIn", "record error with ret " + ret);
                        continue;
                    }

                    // A new output array on each pass, because EncodedPacket keeps it by reference
                    // while the packet waits in the queue.
                    byte[] encodeOut = new byte[bufferSize];
                    int encodeRet = CodecUtil.encodeAudio(buffer, ret, encodeOut);
                    if (encodeRet < 0) {
                        Log.e("VirtualAudioIn", "encode error with ret " + encodeRet);
                        continue;
                    }

                    EncodedPacket packet = new EncodedPacket(encodeOut, encodeRet, true);
                    // When the queue is full, old packets are thrown away until this one fits, so
                    // capture never blocks on a slow sender.
                    while (!packetQueue.offer(packet)) {
                        Log.w("VirtualAudioIn", "audio in buffer is full");
                        packetQueue.poll();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("VirtualAudioIn", "audio encode error: " + e);
                }
            }
        }
    }

    private class EncodeThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    synchronized (lock) {
                        if (stopped) {
                            lock.wait();
                        }
                    }
                    EncodedPacket packet = packetQueue.take();
                    // Example: a 6000-byte payload goes out as 2900, 2900 and 200 bytes, each
                    // chunk prefixed with the same header, which still carries the full length
                    // 6000.
                    int sum = 0;
                    while (sum < packet.length) {
                        int chunkLength = packet.length - sum;
                        if (chunkLength > 2900) {
                            chunkLength = 2900;
                        }
                        byte[] chunk = ByteBuffer.allocate(packet.header.length + chunkLength)
                                .put(packet.header)
                                .put(packet.data, sum, chunkLength)
                                .array();
                        // NO_WRAP keeps each chunk as one unbroken line of text for sendText.
                        String str = Base64.encodeToString(chunk, 0, chunk.length, Base64.NO_WRAP);
                        listener.sendText(channel, str);
                        sum += chunkLength;
                        Log.v("VirtualAudioIn", "audio send: " + chunkLength);
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("VirtualAudioIn", "audio send error: " + e);
                }
            }
        }
    }

    /**
     * One encoded payload plus the 8-byte header the sender puts in front of each of its chunks.
     */
    public class EncodedPacket {

        public byte[] header = new byte[8];
        public byte[] data;
        public int length;

        // header: marker, quality flag, 16-bit timestamp, 32-bit payload length (little endian)
        public EncodedPacket(byte[] data, int len, boolean highQuality) {
            this.header[0] = 25;
            // Both quality codes exceed a signed byte and wrap to negative values in the array.
            this.header[1] = (byte) (highQuality ? 130 : 131);
            // Example: len 6000 = 0x1770 gives bytes 4 to 7 of 0x70, 0x17, 0, 0; the timestamp is
            // millis mod 65535, so it runs from 0 to 65534 and then wraps.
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
}
