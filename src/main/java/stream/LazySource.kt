/*
 * Wraps a lazy message source; value is computed once, and the test expects a SourceHandle around
 * that same source.
 */
package stream

import app.vpn.tasks.ServiceFactory
import com.squareup.wire.MessageSource

class LazySource(val source: Lazy<MessageSource<*>>) {
    val value by lazy(ServiceFactory(1, this))
}

class SourceHandle(val source: MessageSource<*>)
