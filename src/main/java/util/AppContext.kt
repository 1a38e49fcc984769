/*
 * Records the Application instance when it is constructed, so get can return it from anywhere;
 * calling get before then throws UninitializedPropertyAccessException.
 */
package util

import android.app.Application

class AppContext : Application() {
    init {
        instance = this
    }

    companion object {
        private lateinit var instance: AppContext

        fun get() = instance
    }
}
