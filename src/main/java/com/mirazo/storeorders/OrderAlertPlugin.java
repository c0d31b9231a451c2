/*
 * Cordova plugin that plays and stops the same bundled alert sound for scripts calling through the
 * plugin bridge. execute only dispatches: both actions run on the activity's UI thread and answer
 * their callback from there. One static player is shared by every instance, created per play and
 * released on completion, error, failure or stop.
 */
package com.mirazo.storeorders;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plays the order_alert raw resource.
 *
 * "play" takes an optional boolean (default true): true uses the alarm usage,
 * false the notification event usage. "stop" stops and releases the player.
 */
public class OrderAlertPlugin extends CordovaPlugin
{
    private static final String TAG = "OrderAlertPlugin";
    /**
     * Static, so all plugin instances share it; it is non-null only between a successful create
     * and the next release.
     */
    private static MediaPlayer mediaPlayer;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException
    {
        Log.d(TAG, "execute action=" + action);
        if ("play".equals(action))
        {
            // A missing or unreadable first argument gives true, the alarm usage.
            boolean alarm = args.optBoolean(0, true);
            cordova.getActivity().runOnUiThread(() -> playAlert(alarm, callback));
            // Returning true tells Cordova the action is known; the callback is answered later
            // from the UI thread.
            return true;
        }
        if ("stop".equals(action))
        {
            cordova.getActivity().runOnUiThread(() ->
            {
                stopAndRelease();
                callback.success();
            });
            return true;
        }
        // Unknown actions return false, which Cordova reports to the caller as an invalid action.
        return false;
    }

    private void playAlert(boolean alarm, CallbackContext callback)
    {
        try
        {
            Log.d(TAG, "playAlert strong=" + alarm);
            // Releasing first means a play during playback cuts the earlier sound and starts
            // again.
            stopAndRelease();
            AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

            // The attributes go to create, which sets them before it prepares the player.
            AudioManager audioManager = (AudioManager) cordova.getContext().getSystemService(Context.AUDIO_SERVICE);
            mediaPlayer = MediaPlayer.create(cordova.getContext(), R.raw.order_alert, attr, audioManager.generateAudioSessionId());
            if (mediaPlayer == null)
            {
                Log.e(TAG, "MediaPlayer.create returned null for R.raw.order_alert");
                // The error reply ends the call; no player is stored in this case.
                callback.error("MediaPlayer.create returned null");
                return;
            }

            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setOnCompletionListener(mp ->
            {
                Log.d(TAG, "playback completed");
                stopAndRelease();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) ->
            {
                Log.e(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                stopAndRelease();
                // Returning true marks the error handled, so completion is not also reported.
                return true;
            });
            mediaPlayer.start();
            Log.d(TAG, "MediaPlayer.start invoked");
            // Success is sent once playback starts, not when the sound ends.
            callback.success();
        }
        catch (Throwable err)
        {
            Log.e(TAG, "playAlert failure", err);
            stopAndRelease();
            // String.valueOf turns a null message into the text "null" so the reply always carries
            // a string.
            callback.error(String.valueOf(err.getMessage()));
        }
    }

    private static void stopAndRelease()
    {
        if (mediaPlayer == null) return;
        Log.d(TAG, "stopAndRelease");
        try
        {
            // isPlaying and stop can throw in some player states; release is guarded separately so
            // it still runs.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        }
        catch (Throwable ignored) {}
        try
        {
            mediaPlayer.release();
        }
        catch (Throwable ignored) {}
        mediaPlayer = null;
    }
}
