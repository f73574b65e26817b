/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize;

/** Parameters of a request, or the user of a sign-in event. */
public class GSObject {
}
