package com.melvivio.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app as the launcher starts it, and the page's side of `window.RestroAndroid`. */
abstract class StartedApp {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.RestroBridge page;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        page = (MainActivity.RestroBridge) shadowOf(webView).getJavascriptInterface("RestroAndroid");
    }

    /** The last script that reached the page, once what was posted to the main thread has run. */
    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
