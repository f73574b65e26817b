/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize.android.event;

import android.webkit.WebView;

import com.gigya.socialize.GSObject;

public abstract class GSWebBridgeListener {
    public abstract void onPluginEvent(WebView webView, GSObject event, String callbackId);
}
