/*
 * Holds a context and a provider authority computed lazily; the test expects a fixed authority
 * string.
 */
package share

import android.content.Context
import app.vpn.tasks.ServiceFactory

class ShareHandler(private val context: Context) {
    val providerAuthority by lazy(ServiceFactory(4, this))

    fun context() = context
}
