/*
 * Wraps a Flutter basic message channel with the standard codec so that native code can push
 * values to the Dart side through send.
 */
package com.vallalio.building_block_robot

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

class HBasicMessageChannel(messenger: BinaryMessenger) : BasicMessageChannel.MessageHandler<Any?> {

    private val channel: BasicMessageChannel<Any?> =
        BasicMessageChannel<Any?>(messenger, "com.flutter.receive.channel", StandardMessageCodec())

    init {
        // Registering in init makes the handler live as soon as the object is constructed.
        channel.setMessageHandler(this)
    }

    fun send(message: Any?) {
        channel.send(message)
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {

    }

}
