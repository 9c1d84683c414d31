/*
 * Sends a message to Android's debug log under the given tag.
 */
package health

import android.util.Log

object HealthLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
