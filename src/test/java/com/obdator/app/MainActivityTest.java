/*
 * Robolectric tests of the app's activity, driven through a Host helper that calls plugin methods
 * by plugin and method name and steps the activity's lifecycle. One test checks three things: both
 * plugins answer, the window is laid out edge to edge with transparent dark bars, and destroy
 * tears the WebView down. The other checks that a resume starts the watcher once access is
 * allowed, and that destroy ends both the card and the watcher.
 */
package com.obdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: both plugins answer, the window is edge to edge with dark bars, the WebView goes on destroy. */
    @Test
    public void startLoadsPluginsLaysOutEdgeToEdgeAndTearsDownTheWebView() {
        Host host = new Host();
        assertEquals("resolve", host.call("ObdaTorAudio", "anyAppStatus", "{}").kind());
        assertEquals("resolve", host.call("ObdaTorLoopback", "stop", "{}").kind());

        Window window = host.activity.get().getWindow();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        // With contrast enforcement off, the system draws no scrim of its own behind the
        // transparent bars.
        assertFalse(window.isStatusBarContrastEnforced());
        assertFalse(window.isNavigationBarContrastEnforced());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
        // Dark bars: no light-bar appearance, so the icons are light.
        assertEquals(0, window.getInsetsController().getSystemBarsAppearance()
                & (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS));

        WebView webView = host.bridge.getWebView();
        // The WebView is taken first because teardown detaches it from its parent; destroy is
        // reached through pause and stop, in lifecycle order.
        host.activity.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
    }

    /** J16: resume starts a watcher that waited for access; destroy clears the card and stops the watcher. */
    @Test
    public void resumeRechecksAccessAndDestroyClearsEverything() {
        Host host = new Host();
        // Before access is allowed, the start call's data reports running as false.
        assertFalse(host.call("ObdaTorAudio", "anyAppStart", "{}").data().optBoolean("running"));
        host.allowAnyApp();
        // Pause then resume makes the bridge call each plugin's handleOnResume, where the waiting
        // start is checked again.
        host.activity.pause().resume();
        Host.idle();
        assertTrue(host.call("ObdaTorAudio", "anyAppStatus", "{}").data().optBoolean("running"));

        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":true}");
        assertTrue(host.nowPlaying().isActive());
        host.activity.pause().stop().destroy();
        assertFalse(host.nowPlaying().isActive());
        assertFalse(com.obdator.app.audio.AnyAppWatcher.peek().isRunning());
    }
}
