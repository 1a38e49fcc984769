package stream

typealias MessageSource = com.squareup.wire.MessageSource<*>
