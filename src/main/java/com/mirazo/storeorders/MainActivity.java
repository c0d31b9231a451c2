/*
 * Hosts the Cordova web app and gives page scripts a way to play and stop a short bundled alert
 * sound. onCreate builds the web view, attaches a bridge object to it and then loads the start
 * page. Bridge calls arrive off the UI thread and are posted to it, so the single player field is
 * only touched there. A player is created per alert and released when it completes, fails, is
 * stopped or the activity is destroyed.
 */
package com.mirazo.storeorders;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private static final String TAG = "OrderAlertBridge";

    /**
     * Holds at most one player; each play releases the previous one first, and every end path sets
     * it back to null.
     */
    private MediaPlayer orderAlertPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // When launched with cdvStartInBackground set to true, the task goes behind other apps at
        // once; the page still loads below.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }

        // CordovaActivity makes appView in init(); loadUrl below would call it only after this check.
        init();

        // Exposes the order alert player to page scripts as window.AndroidOrderAlert
        if (appView != null && appView.getEngine() != null && appView.getEngine().getView() instanceof WebView)
        {
            // The cast is guarded by the instanceof check above, since the engine's view need not
            // be a WebView.
            WebView webView = (WebView) appView.getEngine().getView();
            webView.addJavascriptInterface(new OrderAlertBridge(), "AndroidOrderAlert");
        }

        loadUrl(launchUrl);
    }

    @Override
    public void onDestroy()
    {
        // Releases the player before the parent teardown so the sound does not outlive the
        // activity.
        releaseOrderAlertPlayer();
        super.onDestroy();
    }

    private void playOrderAlert(boolean strongAlert)
    {
        // JavascriptInterface methods run on a WebView background thread, so all player work is
        // posted to the UI thread.
        runOnUiThread(() ->
        {
            try
            {
                Log.d(TAG, "playOrderAlert strong=" + strongAlert);
                // A second play while one sounds cuts the first and starts over rather than
                // overlapping.
                releaseOrderAlertPlayer();
                // strongAlert true picks the alarm usage and false the notification event usage,
                // which the system can route to different volume streams.
                AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(strongAlert ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

                // The attributes go to create, which sets them before it prepares the player.
                orderAlertPlayer = MediaPlayer.create(MainActivity.this, R.raw.order_alert, attr,
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
                // create returns null when the resource cannot be prepared; nothing is held then,
                // so only a log is needed.
                if (orderAlertPlayer == null)
                {
                    Log.e(TAG, "MediaPlayer.create returned null for raw resource");
                    return;
                }

                orderAlertPlayer.setLooping(false);
                orderAlertPlayer.setVolume(1.0f, 1.0f);
                // The sound plays once without looping, so completion is the point to free the
                // player.
                orderAlertPlayer.setOnCompletionListener(mp ->
                {
                    Log.d(TAG, "playback completed");
                    releaseOrderAlertPlayer();
                });
                orderAlertPlayer.setOnErrorListener((mp, what, extra) ->
                {
                    Log.e(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                    releaseOrderAlertPlayer();
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    return true;
                });
                orderAlertPlayer.start();
                Log.d(TAG, "MediaPlayer.start invoked");
            }
            catch (Throwable err)
            {
                Log.e(TAG, "playOrderAlert failure", err);
                releaseOrderAlertPlayer();
            }
        });
    }

    private void stopOrderAlert()
    {
        runOnUiThread(this::releaseOrderAlertPlayer);
    }

    private void releaseOrderAlertPlayer()
    {
        // Null means nothing to release, so repeated calls do nothing.
        if (orderAlertPlayer == null) return;
        try
        {
            // isPlaying and stop can throw in some player states; each step has its own guard so
            // release still runs.
            if (orderAlertPlayer.isPlaying()) orderAlertPlayer.stop();
        }
        catch (Throwable ignored) {}
        try
        {
            orderAlertPlayer.release();
        }
        catch (Throwable ignored) {}
        orderAlertPlayer = null;
    }

    /**
     * Only its JavascriptInterface methods are visible to page scripts; both forward to the
     * activity.
     */
    private class OrderAlertBridge
    {
        @JavascriptInterface
        public void play(boolean strongAlert)
        {
            playOrderAlert(strongAlert);
        }

        @JavascriptInterface
        public void stop()
        {
            stopOrderAlert();
        }
    }
}
