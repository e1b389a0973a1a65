package com.obdator.app;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.a0_2;
import androidx.activity.b0_2;
import androidx.activity.c0_2;
import androidx.activity.o0_2;
import androidx.activity.p0_2;
import androidx.activity.v_2;
import androidx.activity.w;
import androidx.activity.x_2;
import androidx.activity.z_2;

import com.getcapacitor.BridgeActivity;
import com.obdator.app.audio.ObdaTorAudioPlugin;
import com.obdator.app.audio.PlaybackCompat;

import v1.SystemBarsSetup;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(ObdaTorAudioPlugin.class);
    registerPlugin(LoopbackPlugin.class);
    super.onCreate(savedInstanceState);

    // Edge-to-edge layout with dark styles for the status and navigation bars.
    o0_2 statusBarDetector;
    p0_2 statusBarStyle = new p0_2(statusBarDetector = new o0_2());
    o0_2 navigationBarDetector;
    p0_2 navigationBarStyle = new p0_2(navigationBarDetector = new o0_2());
    int defaultColor = v_2.a;
    View decorView = getWindow().getDecorView();
    Resources resources = decorView.getResources();
    statusBarDetector.a(resources);
    // Both bars are always styled dark, because both flags below take this constant.
    Boolean dark = Boolean.TRUE;
    boolean statusBarDark = dark;
    Resources navigationResources = decorView.getResources();
    navigationBarDetector.a(navigationResources);
    boolean navigationBarDark = dark;
    int sdk = Build.VERSION.SDK_INT;
    SystemBarsSetup setup;
    // Checked newest first, so the first matching API level picks the setup.
    if (sdk >= Build.VERSION_CODES.R) {
      setup = new c0_2();
    } else if (sdk >= Build.VERSION_CODES.Q) {
      setup = new b0_2();
    } else if (sdk >= Build.VERSION_CODES.P) {
      setup = new z_2();
    } else if (sdk >= Build.VERSION_CODES.O) {
      setup = new x_2();
    } else {
      setup = new w();
    }
    Window window = getWindow();
    setup.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
    setup.configureWindow(getWindow());

    // Applied only on API 29 and above.
    if (sdk >= Build.VERSION_CODES.Q) {
      a0_2.u(getWindow());
      a0_2.n(getWindow());
    }

    // Either getBridge() or its WebView may be null here, so each is checked.
    if (sdk >= Build.VERSION_CODES.O
      && getBridge() != null
      && getBridge().getWebView() != null) {
      PlaybackCompat.setRendererPriority(getBridge().getWebView());
    }
  }

  @Override
  public void onDestroy() {
    // Fetched before super.onDestroy() runs the base class's own teardown.
    var webView = getBridge() != null ? getBridge().getWebView() : null;
    super.onDestroy();
    // Explicit WebView teardown after the activity is destroyed.
    if (webView != null) {
      try {
        webView.stopLoading();
        // The WebView is detached from its parent before destroy().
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
