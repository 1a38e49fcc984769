/*
 * Thin wrapper that writes warnings, with an optional throwable, to the Android log under a fixed
 * tag.
 */
package logging

import android.util.Log

class Logger(val tag: String) {
    fun warn(message: String, error: Throwable?) {
        Log.w(tag, message, error)
    }
}
