/*
 * Drives a local VideoPlayerActivity from text commands sent by the remote side and answers status
 * queries over the same channel. Each message has the form "command@argument". setDataSource
 * combines the argument with baseUrl, which onOpen builds from UniaManager's host and port, either
 * directly or through the gateway. Replies take forms such as "RESULT@n", "STOPPED" and
 * "SEEK_COMPLETE". Before any listener exists, one outgoing message is held in pendingMessage and
 * flushed in onOpen. A single instance is shared through getInstance.
 */
package com.pelsavio.virdroid.vds.misc;

import android.util.Log;
import android.widget.VideoView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.VideoPlayerActivity;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.net.MalformedURLException;
import java.net.URL;

public class MediaPlayerChannel extends AbstractVirtualDevice {
    private static MediaPlayerChannel instance = null;
    /**
     * Channel that outgoing replies use when no channel argument is at hand; it is set by onOpen
     * and again by prepare and start.
     */
    private int channelId;
    /**
     * Full media URL, which is baseUrl plus the setDataSource argument; null until setDataSource
     * arrives.
     */
    private String dataSource;
    /**
     * Stays empty until onOpen computes it, so a setDataSource received before onOpen yields only
     * the bare argument.
     */
    private String baseUrl = "";
    /**
     * Holds a single message; a second queued message overwrites the first.
     */
    private String pendingMessage;

    public static String getChannelName() {
        return "mediaplayer";
    }

    public static MediaPlayerChannel getInstance() {
        if (instance == null) {
            instance = new MediaPlayerChannel();
        }
        return instance;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("VirtualMediaPlayer", "onPause");
    }

    @Override
    public void onOpen(int channel) {
        Log.i("VirtualMediaPlayer", "onOpen");
        UniaManager unia = UniaManager.getInstance(context);
        if (unia.getGatewayHost() == null || unia.getGatewayHost().isEmpty()) {
            baseUrl = String.format("http://%s:%d/", unia.getHost(), unia.getPort());
        } else {
            try {
                URL gwUrl = new URL(unia.getGatewayHost());
                int proxyPort = SafeMobileApplication.config.getSaHttpPort();
                if (proxyPort > 0) {
                    baseUrl = String.format("http://%s:%d/CONNECT/%s:%d/RMXRMX/", gwUrl.getHost(), proxyPort, unia.getHost(), unia.getPort());
                } else {
                    baseUrl = String.format("%s:%d/CONNECT/%s:%d/RMXRMX/", unia.getGatewayHost(), unia.getGatewayPort(), unia.getHost(), unia.getPort());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("VirtualMediaPlayer", "parse gateway host error: " + e);
            }
        }

        this.channelId = channel;
        // Registers this object so the player activity can report status back through it.
        VideoPlayerActivity.setStatusReporter(this);
        // Flushes a message queued by sendOrQueueMessage before the listener was available.
        if (pendingMessage != null && !pendingMessage.isEmpty()) {
            listener.sendText(channelId, pendingMessage);
            pendingMessage = null;
        }
    }

    /**
     * Sends at once when a listener is present; otherwise the message waits for the next onOpen.
     */
    public void sendOrQueueMessage(String message) {
        if (listener == null) {
            pendingMessage = message;
        } else {
            listener.sendText(channelId, message);
        }
    }

    @Override
    public boolean handleMessage(int channel, String message) {
        boolean result = true;
        Log.v("VirtualMediaPlayer", "handleMessage " + message);

        try {
            // Splits at the first '@': "seekTo@1500" gives cmd "seekTo" and msg "1500". Without an
            // '@', msg stays null, so seekTo and setLooping fail in Integer.valueOf and take the
            // error path.
            String cmd = message.trim();
            String msg = null;
            int msgStart = cmd.indexOf('@');
            if (msgStart != -1) {
                msg = cmd.substring(msgStart + 1, cmd.length());
                cmd = cmd.substring(0, msgStart);
            }

            if (cmd.equals("setDataSource")) {
                dataSource = baseUrl + msg;
            } else if (cmd.equals("prepare")) {
                // prepare and start both launch the player when no video view exists, differing
                // only in the boolean passed to startPlayer; start resumes an existing view
                // instead.
                channelId = channel;
                VideoPlayerActivity.setStatusReporter(this);
                VideoPlayerActivity.startPlayer(context, dataSource, true);
            } else if (cmd.equals("start")) {
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video == null) {
                    channelId = channel;
                    VideoPlayerActivity.setStatusReporter(this);
                    VideoPlayerActivity.startPlayer(context, dataSource, false);
                } else {
                    video.start();
                }
            } else if (cmd.equals("stop")) {
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null) {
                    video.stopPlayback();
                }
                // STOPPED is replied even when there was no video view to stop.
                listener.sendText(channel, "STOPPED");
            } else if (cmd.equals("pause")) {
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null) {
                    video.pause();
                }
            } else if (cmd.equals("isPlaying")) {
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null && video.isPlaying()) {
                    Log.v("VirtualMediaPlayer", "reply isPlaying: true");
                    listener.sendText(channel, "RESULT@1");
                } else {
                    Log.v("VirtualMediaPlayer", "reply isPlaying: false");
                    listener.sendText(channel, "RESULT@0");
                }
            } else if (cmd.equals("seekTo")) {
                int pos = Integer.valueOf(msg);
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null) {
                    video.seekTo(pos);
                }

                // SEEK_COMPLETE is sent immediately after seekTo is issued, not when the seek
                // actually completes.
                listener.sendText(channel, "SEEK_COMPLETE");
            } else if (cmd.equals("getCurrentPosition")) {
                // Reports the live position while playing; otherwise the activity's stored seek
                // position if it is positive; otherwise 0.
                int position = 0;
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null && video.isPlaying()) {
                    position = video.getCurrentPosition();
                } else {
                    if (VideoPlayerActivity.getSeekPosition() > 0) {
                        position = VideoPlayerActivity.getSeekPosition();
                    }
                }
                Log.v("VirtualMediaPlayer", "reply getCurrentPosition: " + position + ", getCurrentPosition: " + position);
                listener.sendText(channel, "RESULT@" + position);
            } else if (cmd.equals("getDuration")) {
                int duration = 0;
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null) {
                    duration = video.getDuration();
                }
                listener.sendText(channel, "RESULT@" + duration);
            } else if (cmd.equals("reset")) {
                VideoView video = VideoPlayerActivity.getVideoView();
                if (video != null) {
                    video.stopPlayback();
                }
            } else if (cmd.equals("setLooping")) {
                int looping = Integer.valueOf(msg);
                // Any nonzero value enables looping, for example "setLooping@2".
                if (looping == 0) {
                    VideoPlayerActivity.setLooping(false);
                } else {
                    VideoPlayerActivity.setLooping(true);
                }
            } else {
                // Unknown commands return false and send no reply.
                result = false;
            }

        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            Log.e("VirtualMediaPlayer", "handing media player message error: " + e);
            // The error reply goes to the channelId field rather than the channel argument, and it
            // is queued if no listener exists.
            sendOrQueueMessage("ERROR@1@0");
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("VirtualMediaPlayer", "onResume");
    }

    @Override
    public void onClose(int channel) {
        Log.i("VirtualMediaPlayer", "onClose");
    }
}
