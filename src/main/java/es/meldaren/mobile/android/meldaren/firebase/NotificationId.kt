/*
 * Hands out increasing notification ids starting at 1, atomically, so concurrent callers in one
 * process never share an id.
 */
package es.meldaren.mobile.android.meldaren.firebase

import java.util.concurrent.atomic.AtomicInteger

object NotificationId {
    private val counter: AtomicInteger = AtomicInteger(0)
    fun getId(): Int {
        return counter.incrementAndGet()
    }
}
