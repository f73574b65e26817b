/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize.android.login.providers;

import android.app.Activity;

/** The SDK's sign-in screen. */
public class WebLoginActivity extends Activity {
}
