/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize.android;

import android.app.Application;
import android.content.Context;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

import java.util.UUID;

/**
 * The SDK's entry. In the real app users sign in and out inside the site's pages; here login and
 * logout play the sign-in service's side, and tests and tries call them.
 */
public class GSAPI {
    private static GSAPI instance;

    private GSSocializeEventListener socializeEventListener;
    private GSSession session = new GSSession(null);
    private String lastLoginProvider;

    public static synchronized GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    /** No service is reached here, so there is nothing to set up. */
    public void initialize(Context context, String apiKey, String domain) {
    }

    public void registerActivityLifecycleCallbacks(Application application) {
    }

    public void setSocializeEventListener(GSSocializeEventListener listener) {
        this.socializeEventListener = listener;
    }

    public GSSession getSession() {
        return session;
    }

    public String getLastLoginProvider() {
        return lastLoginProvider;
    }

    /** Answers the listener at once; "socialize.logout" also ends the session. */
    public void sendRequest(String method, GSObject params, GSResponseListener listener, Object context) {
        if ("socialize.logout".equals(method)) {
            session = new GSSession(null);
        }
        if (listener != null) {
            listener.onGSResponse(method, new GSResponse(method, 0), context);
        }
    }

    /** A user signs in with the provider: a session with a new token, and onLogin. */
    public void login(String provider) {
        session = new GSSession(UUID.randomUUID().toString());
        lastLoginProvider = provider;
        if (socializeEventListener != null) {
            socializeEventListener.onLogin(provider, new GSObject(), this);
        }
    }

    /** The user signs out: the session ends, and onLogout. */
    public void logout() {
        session = new GSSession(null);
        if (socializeEventListener != null) {
            socializeEventListener.onLogout(this);
        }
    }
}
