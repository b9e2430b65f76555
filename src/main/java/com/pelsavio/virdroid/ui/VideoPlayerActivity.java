/*
 * Plays a video from a URL, driven from outside through static state. startPlayer launches the
 * activity, and playback events go out as text messages (PREPARED, PAUSED, PLAYBACK_COMPLETE,
 * ERROR@what@extra) on the shared MediaPlayerChannel. The view, reporter, looping flag and saved
 * seek position are static, so they outlive each activity instance. setStatusReporter must be
 * called before a video starts, because the callbacks use the reporter without a null check.
 * HybridActivity's leave hint is turned off at launch and back on when playback ends, fails or the
 * user goes back.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelsavio.virdroid.util.LogUtils;
import com.pelsavio.virdroid.vds.misc.MediaPlayerChannel;
import com.pelsavio.vmi.android.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "VideoPlayerActivity";

    /**
     * VideoView subclass inflated from the layout. Its isPlaying tolerates a player in a bad
     * state, and its pause records the position before pausing.
     */
    public static class VideoPlayerView extends VideoView {

        public VideoPlayerView(Context context) {
            super(context);
        }

        public VideoPlayerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Returns false instead of throwing when the underlying player is in a state where the
         * query is not allowed.
         */
        @Override
        public boolean isPlaying() {
            boolean playing=false;
            try {
                playing= super.isPlaying();
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking isPlaying: "+e);
            }
            return playing;
        }

        /**
         * Pauses only while playing, so repeated calls send PAUSED once. The position is saved
         * first so that onResume can seek back to it.
         */
        @Override
        public void pause() {
            if (isPlaying()) {
                setSeekPosition(getCurrentPosition());
                super.pause();
                getStatusReporter().sendOrQueueMessage("PAUSED");
            }
        }

    }

    private static VideoPlayerView videoView;
    private static MediaPlayerChannel statusReporter;
    private static boolean looping;
    /**
     * -1 means there is no position to restore. Any value of 0 or more is used once by onResume
     * and then reset.
     */
    private static int seekPosition = -1;

    public static MediaPlayerChannel getStatusReporter() {
        return statusReporter;
    }

    public static void setSeekPosition(int position) {
        seekPosition = position;
    }

    /**
     * Only logs when no HybridActivity instance exists. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start the player. isPrepare decides whether onCreate sends PREPARED.
     */
    public static void startPlayer(Context context, String url, boolean isPrepare) {
        Log.i(TAG, url);
        HybridActivity hybridActivity = HybridActivity.getInstance();

        if (hybridActivity != null) {
            hybridActivity.setShouldHintUserLeave(false);

            Intent intent = new Intent();

            intent.putExtra("url", url);
            intent.putExtra("isPrepare", isPrepare);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, VideoPlayerActivity.class);
            context.startActivity(intent);
        } else {
            Log.w(TAG, "try to open player activity but can't find HybridActivity, maybe the app crashed?");
        }
    }

    public static void setStatusReporter(
            MediaPlayerChannel statusReporter) {
        VideoPlayerActivity.statusReporter = statusReporter;
    }

    public static void setLooping(boolean looping) {
        VideoPlayerActivity.looping = looping;
    }

    public static VideoPlayerView getVideoView() {
        return videoView;
    }

    public static int getSeekPosition() {
        return seekPosition;
    }

    /**
     * Same teardown as a finished video. suspend releases the player, PLAYBACK_COMPLETE is
     * reported, and the static view is cleared so static callers see no player.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (videoView != null) {
            videoView.suspend();
        }

        statusReporter.sendOrQueueMessage("PLAYBACK_COMPLETE");
        videoView = null;

        HybridActivity hybridActivity = HybridActivity.getInstance();

        if (hybridActivity != null) {
            hybridActivity.setShouldHintUserLeave(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion");

        // When looping, playback restarts and no completion is reported.
        if (!looping) {
            videoView.suspend();
            statusReporter.sendOrQueueMessage("PLAYBACK_COMPLETE");
            videoView = null;

            HybridActivity hybridActivity = HybridActivity.getInstance();

            if (hybridActivity != null) {
                hybridActivity.setShouldHintUserLeave(true);
            }

            finish();
        } else {
            videoView.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        if (url == null) {
            Log.e(TAG, "video url is null when creating VideoPlayerActivity");
            finish();
            return;
        }

        LogUtils.debug(TAG, "play url: " + url);

        setContentView(R.layout.activity_video_player);
        videoView = (VideoPlayerView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(Uri.parse(url));

        // Defaults to true when the extra is absent.
        boolean isPrepare = intent.getBooleanExtra("isPrepare", true);

        if (isPrepare) {
            statusReporter.sendOrQueueMessage("PREPARED");
        }
    }

    /**
     * Returning true marks the error as handled. MediaPlayer then does not also call onCompletion,
     * so PLAYBACK_COMPLETE never follows the ERROR message.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError" + what + "," + extra);
        videoView.suspend();
        statusReporter.sendOrQueueMessage("ERROR@" + what + "@" + extra);
        videoView = null;

        HybridActivity hybridActivity = HybridActivity.getInstance();

        if (hybridActivity != null) {
            hybridActivity.setShouldHintUserLeave(true);
        }

        finish();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("url")));
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        // Goes through the overridden pause, which saves the position and reports PAUSED.
        if (videoView != null) {
            videoView.pause();

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

        // For example, pausing at 42,000 ms stores 42000. Here the view seeks there and the value
        // resets to -1, so a later resume does not seek again.
        if (seekPosition >= 0) {
            if (videoView != null) {
                videoView.seekTo(seekPosition);
            }
            seekPosition = -1;
        }

        // Starts playback on every resume, including the first one after onCreate.
        if (videoView != null) {
            videoView.start();
        }
        super.onResume();
    }

}
