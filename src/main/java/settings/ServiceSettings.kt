/*
 * Reads settings from the application's private settings preferences; keep-alive defaults to off,
 * and the probe URL falls back to a built-in default.
 */
package settings

import android.content.Context
import util.AppContext

object ServiceSettings {
    fun preferences() = AppContext.get().getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun keepAlive() = preferences().getBoolean("keep_alive", false)

    fun probeUrl() = preferences().getString("probe_url", "https://connectivitycheck.gstatic.com/generate_204")!!
}
