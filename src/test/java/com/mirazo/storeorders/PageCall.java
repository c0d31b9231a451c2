package com.mirazo.storeorders;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Calls a plugin as a page's cordova.exec reaches it, through the instance that Cordova's plugin
 * manager made, and keeps what the plugin answers.
 */
final class PageCall extends CallbackContext {
    private final LinkedBlockingQueue<PluginResult> answers = new LinkedBlockingQueue<>();
    boolean accepted;

    private PageCall(CordovaWebView webView) {
        super("PageCall", webView);
    }

    static PageCall exec(CordovaWebView appView, String service, String action, String rawArgs) throws JSONException {
        PageCall call = new PageCall(appView);
        call.accepted = appView.getPluginManager().getPlugin(service).execute(action, new JSONArray(rawArgs), call);
        return call;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        answers.add(result);
    }

    /** Waits up to 10 s for the answer, running the main looper meanwhile. */
    PluginResult answer() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = answers.poll();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    boolean answered() {
        shadowOf(Looper.getMainLooper()).idle();
        return !answers.isEmpty();
    }
}
