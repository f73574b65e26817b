/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize.android;

/** A sign-in session; it has no token while no user is signed in. */
public class GSSession {
    private final String token;

    public GSSession(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
