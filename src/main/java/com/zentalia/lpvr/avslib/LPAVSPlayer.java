/*
 * Keeps a FIFO of speech and audio items and plays the head with one MediaPlayer at a time.
 * enqueue starts playback only when nothing is current, and the completion, error and failure
 * paths all run finishCurrent, which releases the player and pulls the next item. current,
 * mediaPlayer, prepared and currentFile are set up in playNext and its prepared listener and torn
 * down in release. Transport commands send their event before acting locally. Alerts and the
 * listening timeout are delayed runnables on the main handler, held so they can be cancelled.
 */
package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Plays what AVS sends (speech and audio items, in order, one at a time) and carries out the
 * speaker, alert, indicator and navigation directives. State numbers are lp_player_state's; each
 * change is broadcast as com.zentalia.LPVSPlayerStateChangeNotify. Runs on the main thread.
 */
public class LPAVSPlayer {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFER_UNDERRUN = 4;
    public static final int STATE_FINISHED = 5;
    private static final String TAG = "LPAVSPlayer";
    /**
     * One id for the indicator, so setIndicator replaces and clearIndicator cancels the same
     * notification.
     */
    private static final int INDICATOR_ID = 0x1A;

    private final Context context;
    private final LPAVSManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Items waiting after the current one; the current item is no longer in it.
     */
    private final LinkedList<AvsItem> queue = new LinkedList<>();
    /**
     * Pending alert runnables by token, so a token can be cancelled or replaced before it fires.
     */
    private final Map<String, Runnable> alerts = new HashMap<>();
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until release; calls such as start, pause and seekTo are invalid
     * before preparation, so each one checks this.
     */
    private boolean prepared;
    /**
     * Null means nothing is playing or preparing, which is what lets enqueue start playback.
     */
    private AvsItem current;
    /**
     * Cache file holding the current item's audio; release deletes it.
     */
    private File currentFile;
    private int state = STATE_IDLE;
    /**
     * Level in the range 0 to 100, kept apart from mute so unmuting restores it.
     */
    private int volume = 50;
    private boolean mute;
    /**
     * Non-null while a listening window is open.
     */
    private Runnable captureTimeout;
    /**
     * Grows on every write so each cache file of a run gets its own name, for example
     * avs_audio_0.mp3 and then avs_audio_1.mp3.
     */
    private int fileCount;

    LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
    }

    private void sendEvent(String namespace, String name, JsonObject payload) {
        manager.sendEvent(LPAVSEvent.build(namespace, name, payload != null ? payload : new JsonObject()), TAG, null);
    }

    public void play() {
        sendEvent("PlaybackController", "PlayCommandIssued", null);
        // Resumes only a paused, prepared item; otherwise only the event is sent.
        if (mediaPlayer != null && prepared && state == STATE_PAUSED) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        sendEvent("PlaybackController", "PauseCommandIssued", null);
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public void next() {
        sendEvent("PlaybackController", "NextCommandIssued", null);
        // With an empty queue the current item keeps playing.
        if (!queue.isEmpty()) {
            release();
            playNext();
        }
    }

    public void previous() {
        sendEvent("PlaybackController", "PreviousCommandIssued", null);
        if (mediaPlayer != null && prepared) {
            // Restarts the current item from the beginning rather than going back in the queue.
            mediaPlayer.seekTo(0);
        }
    }

    public void setCurrentVolume(int volume) {
        // Absolute level, clamped the same way as SetVolume.
        changeVolume(volume, false);
    }

    /** AdjustVolume (relative) or SetVolume; the level stays within 0..100. */
    public void changeVolume(long value, boolean relative) {
        // The sum is computed in long, so a large relative value cannot overflow int. For example,
        // volume 50 with +70 gives 120, clamped to 100; with -80 it gives -30, clamped to 0.
        long level = relative ? volume + value : value;
        volume = (int) Math.max(0, Math.min(100, level));
        applyVolume();
    }

    public int getVolume() {
        return volume;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Mute sends 0; otherwise the level is scaled to MediaPlayer's 0 to 1 range, so 50
            // becomes 0.5.
            float level = mute ? 0f : volume / 100f;
            mediaPlayer.setVolume(level, level);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        // Milliseconds, or 0 before preparation.
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentTime() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getState() {
        return state;
    }

    public void playSpeakItem(AvsSpeakItem item) {
        enqueue(item);
    }

    /** REPLACE_ALL stops what plays and drops the queue, REPLACE_ENQUEUED drops the queue, ENQUEUE adds. */
    public void playItem(AvsPlayItem item) {
        // REPLACE_ALL releases without a state broadcast; the enqueue below then starts the new
        // item, because current is now null.
        if ("REPLACE_ALL".equals(item.getPlayBehavior())) {
            queue.clear();
            release();
        } else if ("REPLACE_ENQUEUED".equals(item.getPlayBehavior())) {
            queue.clear();
        }
        enqueue(item);
    }

    private void enqueue(AvsItem item) {
        queue.add(item);
        // A playing item is left alone; finishCurrent will reach this one later.
        if (current == null) {
            playNext();
        }
    }

    private void playNext() {
        // poll returns null on an empty queue, which leaves the player idle with current null.
        current = queue.poll();
        if (current == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        prepared = false;
        final MediaPlayer player = mediaPlayer;
        // Only stream items carry an offset: an offset of 30000 seeks to 30 seconds before start,
        // so playback resumes mid-track.
        final long offset = current instanceof AvsPlayItem ? ((AvsPlayItem) current).getOffsetInMilliseconds() : 0;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            // Volume is applied here because each item gets a new player with its own default
            // volume.
            applyVolume();
            if (offset > 0) {
                mp.seekTo((int) offset);
            }
            mp.start();
            setState(STATE_PLAYING);
        });
        player.setOnCompletionListener(mp -> finishCurrent());
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and advance the queue twice.
        player.setOnErrorListener((mp, what, extra) -> {
            LogUtil.error(TAG, "play error " + what + " " + extra);
            finishCurrent();
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            // Buffering start and end switch the state between underrun and playing.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFER_UNDERRUN);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_PLAYING);
            }
            return false;
        });
        try {
            if (current instanceof AvsSpeakItem) {
                // Speech and attached audio arrive as bytes and are played from a cache file;
                // other items play from their URL.
                player.setDataSource(writeAudio(((AvsSpeakItem) current).getAudio()));
            } else if (current instanceof AvsPlayAudioItem) {
                player.setDataSource(writeAudio(((AvsPlayAudioItem) current).getAudio()));
            } else {
                player.setDataSource(((AvsPlayItem) current).getUrl());
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source or a failed prepare call skips to the next item instead of leaving the
            // queue stuck.
            LogUtil.error(TAG, "play failed " + e);
            finishCurrent();
        }
    }

    private String writeAudio(byte[] audio) throws IOException {
        // Tracked so that release can delete it once the item ends.
        currentFile = new File(context.getCacheDir(), "avs_audio_" + (fileCount++) + ".mp3");
        try (FileOutputStream out = new FileOutputStream(currentFile)) {
            out.write(audio);
        }
        return currentFile.getAbsolutePath();
    }

    private void finishCurrent() {
        release();
        if (queue.isEmpty()) {
            // FINISHED is broadcast only when nothing else is queued.
            setState(STATE_FINISHED);
        } else {
            playNext();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clears current so the next enqueue starts playback; the state number is left for callers
        // to set.
        prepared = false;
        current = null;
        if (currentFile != null) {
            currentFile.delete();
            currentFile = null;
        }
    }

    public void stop() {
        queue.clear();
        // STOPPED is broadcast only if something was playing or preparing, so stopping an idle
        // player sends nothing.
        if (current != null) {
            release();
            setState(STATE_STOPPED);
        }
    }

    public void clearQueue(String clearBehavior) {
        if ("CLEAR_ALL".equals(clearBehavior)) {
            stop();
        } else {
            // Other behaviors keep the current item and drop only the items that are waiting.
            queue.clear();
        }
    }

    private void setState(int newState) {
        // Repeated states are not broadcast again, for example a BUFFERING_END that arrives while
        // already playing.
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent("com.zentalia.LPVSPlayerStateChangeNotify");
        intent.putExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", newState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the microphone window once the app grants the microphone; AVS is told
     * ExpectSpeechTimedOut when nothing closes it in time, or at once without the permission.
     */
    public void expectSpeech(AvsExpectSpeechItem item) {
        // Cancels any earlier window first, so at most one timeout is pending.
        stopCapture();
        manager.getLPAVSPermissionsManager().requestPermission(Manifest.permission.RECORD_AUDIO, new RequestPermissionResultCallback() {
            @Override
            public void onGranted() {
                // The runnable clears the field before sending, so a later stopCapture finds
                // nothing to cancel.
                captureTimeout = () -> {
                    captureTimeout = null;
                    sendEvent("SpeechRecognizer", "ExpectSpeechTimedOut", null);
                };
                // For example, a timeout of 8000 sends ExpectSpeechTimedOut 8 seconds later unless
                // stopCapture runs first.
                handler.postDelayed(captureTimeout, item.getTimeoutInMilliseconds());
            }

            @Override
            public void onDeny() {
                // Without the microphone the window times out at once.
                sendEvent("SpeechRecognizer", "ExpectSpeechTimedOut", null);
            }
        });
    }

    void stopCapture() {
        if (captureTimeout != null) {
            handler.removeCallbacks(captureTimeout);
            captureTimeout = null;
        }
    }

    /** The notification indicator: a notification on the phone while one is pending. */
    public void setIndicator(AvsSetIndicator item) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering a channel that already exists only updates it, so the call is simply
        // repeated for every indicator.
        notificationManager.createNotificationChannel(new NotificationChannel(TAG, "Alexa", NotificationManager.IMPORTANCE_DEFAULT));
        // A persistent indicator becomes an ongoing notification, which the user cannot swipe
        // away.
        notificationManager.notify(INDICATOR_ID, new Notification.Builder(context, TAG)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Alexa")
                .setOngoing(item.isPersistVisualIndicator())
                .build());
    }

    public void clearIndicator() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(INDICATOR_ID);
    }

    /** Keeps the alert until its time (ISO 8601), then tells AVS AlertStarted. */
    public void setAlert(AvsSetAlertItem item) {
        String token = item.getToken();
        JsonObject payload = new JsonObject();
        payload.addProperty("token", token);
        long delay;
        try {
            // Delay from now in milliseconds: a time 5 seconds ahead gives about 5000, while a
            // past time gives a negative number that is clamped to 0 below, so the alert fires at
            // once.
            delay = OffsetDateTime.parse(item.getScheduledTime()).toInstant().toEpochMilli() - System.currentTimeMillis();
        } catch (RuntimeException e) {
            // A time that cannot be parsed fails without touching any alert already set for the
            // token.
            sendEvent("Alerts", "SetAlertFailed", payload);
            return;
        }
        // Setting the same token again replaces its pending alert.
        deleteAlarm(token);
        Runnable alarm = () -> {
            // Removed before the event is sent, so a later deleteAlert for this token reports
            // failure.
            alerts.remove(token);
            sendEvent("Alerts", "AlertStarted", payload);
        };
        alerts.put(token, alarm);
        handler.postDelayed(alarm, Math.max(0, delay));
        // Success is reported when the alert is scheduled, not when it fires.
        sendEvent("Alerts", "SetAlertSucceeded", payload);
    }

    public void deleteAlert(String token) {
        JsonObject payload = new JsonObject();
        payload.addProperty("token", token);
        sendEvent("Alerts", deleteAlarm(token) ? "DeleteAlertSucceeded" : "DeleteAlertFailed", payload);
    }

    private boolean deleteAlarm(String token) {
        Runnable alarm = alerts.remove(token);
        if (alarm != null) {
            handler.removeCallbacks(alarm);
        }
        // True only when the token was still pending.
        return alarm != null;
    }

    public void setDestination(DestinationBean destinationBean) {
        // Handed on to LPAWSIOTManager for this context.
        LPAWSIOTManager.getInstance(context).notifySetDestination(destinationBean);
    }

    public void cancelNavigation() {
        // Only logs.
        LogUtil.info(TAG, "cancelNavigation");
    }
}
