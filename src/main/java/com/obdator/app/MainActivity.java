/*
 * Boots the Capacitor bridge with the audio and loopback plugins, then lays the window out edge to
 * edge with dark system bars, using a setup class chosen by API level. It also turns off system
 * bar contrast enforcement on Android 10 and later, and sets the WebView's renderer priority on
 * Android 8 and later. On destroy it detaches and destroys the WebView after the base activity's
 * own teardown.
 */
package com.obdator.app;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.DarkModeDetector;
import androidx.activity.EdgeToEdgeApi23;
import androidx.activity.EdgeToEdgeApi26;
import androidx.activity.EdgeToEdgeApi28;
import androidx.activity.EdgeToEdgeApi29;
import androidx.activity.EdgeToEdgeApi30;
import androidx.activity.SystemBarStyle;
import androidx.activity.SystemBarsSetup;

import com.getcapacitor.BridgeActivity;
import com.obdator.app.audio.ObdaTorAudioPlugin;
import com.obdator.app.audio.PlaybackCompat;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which creates the bridge that loads them.
    registerPlugin(ObdaTorAudioPlugin.class);
    registerPlugin(LoopbackPlugin.class);
    super.onCreate(savedInstanceState);

    // Edge-to-edge layout with dark styles for the status and navigation bars.
    DarkModeDetector statusBarDetector = new DarkModeDetector();
    SystemBarStyle statusBarStyle = new SystemBarStyle(statusBarDetector);
    DarkModeDetector navigationBarDetector = new DarkModeDetector();
    SystemBarStyle navigationBarStyle = new SystemBarStyle(navigationBarDetector);
    View decorView = getWindow().getDecorView();
    Resources resources = decorView.getResources();
    statusBarDetector.isDark(resources);
    // Both bar flags copy this constant, so the bars are styled dark on every device.
    boolean dark = true;
    boolean statusBarDark = dark;
    Resources navigationResources = decorView.getResources();
    navigationBarDetector.isDark(navigationResources);
    boolean navigationBarDark = dark;
    int sdk = Build.VERSION.SDK_INT;
    SystemBarsSetup setup;
    // The newest matching level wins: a device on API 29 gets EdgeToEdgeApi29, and anything below
    // API 26 gets EdgeToEdgeApi23.
    if (sdk >= Build.VERSION_CODES.R) {
      setup = new EdgeToEdgeApi30();
    } else if (sdk >= Build.VERSION_CODES.Q) {
      setup = new EdgeToEdgeApi29();
    } else if (sdk >= Build.VERSION_CODES.P) {
      setup = new EdgeToEdgeApi28();
    } else if (sdk >= Build.VERSION_CODES.O) {
      setup = new EdgeToEdgeApi26();
    } else {
      setup = new EdgeToEdgeApi23();
    }
    setup.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, statusBarDark, navigationBarDark);
    setup.configureWindow(getWindow());

    // These window setters exist only from API 29, hence the guard.
    if (sdk >= Build.VERSION_CODES.Q) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }

    if (sdk >= Build.VERSION_CODES.O
      && getBridge() != null
      && getBridge().getWebView() != null) {
      PlaybackCompat.setRendererPriority(getBridge().getWebView());
    }
  }

  @Override
  public void onDestroy() {
    // Taken before super.onDestroy so the WebView can still be reached for the teardown below.
    var webView = getBridge() != null ? getBridge().getWebView() : null;
    super.onDestroy();
    // Explicit WebView teardown after the activity is destroyed.
    if (webView != null) {
      try {
        webView.stopLoading();
        // Detaching from the view tree before destroy() keeps the destroyed WebView out of its
        // parent.
        if (webView.getParent() instanceof ViewGroup) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
      } catch (RuntimeException ignore) {
        // Best-effort teardown.
      }
    }
  }
}
