/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize.android;

import android.app.Activity;
import android.webkit.WebView;

import com.gigya.socialize.android.event.GSWebBridgeListener;

/** Joins a WebView to the SDK. No sign-in plugin runs in the pages here, so no URL is its. */
public class GSWebBridge {
    public static void attach(Activity activity, WebView webView, GSWebBridgeListener listener) {
    }

    public static boolean handleUrl(WebView webView, String url) {
        return false;
    }
}
