/*
 * Drives the order alert through two entry points: the JavaScript interface AndroidOrderAlert on
 * the web view, and OrderAlertPlugin called as cordova.exec would reach it. Each MediaPlayer the
 * alert creates is checked. A Robolectric create listener records every player in creation order,
 * so players.get(n) is the n-th sound opened. soundLasts sets how long each opened sound runs, so
 * a test can reach completion by advancing the main looper. The checks cover the audio usage
 * chosen by the play flag, replacement of a playing sound, and release on stop, completion, error
 * and activity destroy.
 */
package com.mirazo.storeorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OrderAlertTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private CordovaWebView appView;

    @Before
    public void startApp() {
        // The listener is set before setup so any player made during startup is recorded too; it
        // is static, so each test sets it anew.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        appView = ReflectionHelpers.getField(controller.get(), "appView");
    }

    private static void soundLasts(int millis) {
        // Every data source gets media info of the given duration in milliseconds with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(millis, 0));
    }

    private static int usage(MediaPlayer player) {
        return shadowOf(player).getAudioAttributes().getUsage();
    }

    private void bridge(String method, ClassParameter<?>... args) {
        Object bridge = shadowOf((WebView) appView.getEngine().getView()).getJavascriptInterface("AndroidOrderAlert");
        ReflectionHelpers.callInstanceMethod(bridge, method, args);
        // Idling runs any work the call posted to the main looper, so the asserts that follow see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bridgePlaysReplacesAndStopsTheAlert() {
        soundLasts(5000);
        bridge("play", ClassParameter.from(boolean.class, true));
        assertEquals(1, players.size());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(AudioAttributes.USAGE_ALARM, usage(players.get(0)));
        assertFalse(players.get(0).isLooping());

        bridge("play", ClassParameter.from(boolean.class, false));
        // A second play releases the first player (state END) before starting a new one with
        // notification usage.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_EVENT, usage(players.get(1)));

        bridge("stop");
        assertEquals(State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void bridgeReleasesThePlayerOnCompletionErrorAndDestroy() {
        soundLasts(300);
        bridge("play", ClassParameter.from(boolean.class, true));
        // One second of looper time passes the 300 ms sound's end, so completion alone releases
        // the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.END, shadowOf(players.get(0)).getState());

        bridge("play", ClassParameter.from(boolean.class, true));
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(State.END, shadowOf(players.get(1)).getState());

        bridge("play", ClassParameter.from(boolean.class, true));
        // Destroying the activity releases a player that is still playing.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(players.get(2)).getState());
    }

    @Test
    public void pluginPlaysWithAlarmOrNotificationUsageAndStops() throws Exception {
        soundLasts(5000);
        // An empty argument list plays with alarm usage, the same as passing true.
        PageCall play = PageCall.exec(appView, "OrderAlertPlugin", "play", "[]");
        assertTrue(play.accepted);
        assertEquals(PluginResult.Status.OK.ordinal(), play.answer().getStatus());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(AudioAttributes.USAGE_ALARM, usage(players.get(0)));

        play = PageCall.exec(appView, "OrderAlertPlugin", "play", "[false]");
        assertEquals(PluginResult.Status.OK.ordinal(), play.answer().getStatus());
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_EVENT, usage(players.get(1)));

        PageCall stop = PageCall.exec(appView, "OrderAlertPlugin", "stop", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), stop.answer().getStatus());
        assertEquals(State.END, shadowOf(players.get(1)).getState());

        // An unknown action makes execute return false instead of answering.
        assertFalse(PageCall.exec(appView, "OrderAlertPlugin", "pause", "[]").accepted);
    }

    @Test
    public void pluginAnswersAnErrorWhenTheSoundCannotBeOpened() throws Exception {
        // This test sets no media info, so opening the sound fails and the plugin answers ERROR
        // with this exact message.
        PluginResult answer = PageCall.exec(appView, "OrderAlertPlugin", "play", "[true]").answer();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("MediaPlayer.create returned null", answer.getStrMessage());
    }
}
