/*
 * Starts MainActivity under Robolectric and checks that its Cordova web view loaded the start page
 * and that the plugin manager maps each of the two service names to the expected plugin class.
 */
package com.mirazo.storeorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsStartPageAndMakesThePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is read by reflection, so renaming that field breaks this lookup at run time,
        // not at compile time.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        WebView webView = (WebView) appView.getEngine().getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        PluginManager plugins = appView.getPluginManager();
        assertTrue(plugins.getPlugin("OrderAlertPlugin") instanceof OrderAlertPlugin);
        assertTrue(plugins.getPlugin("StorePrinterPlugin") instanceof StorePrinterPlugin);
    }
}
