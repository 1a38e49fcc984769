package com.squareup.wire

import app.vpn.tasks.ServiceFactory
import stream.MessageSource

class I_2(val f: Lazy<MessageSource>) {
    val value by lazy(ServiceFactory(1, this))
}

class G_2(val source: MessageSource)
