/*
 * Relays each result posted to this ResultReceiver, delivered on the given Handler's thread, to
 * whichever Receiver is currently set; a result that arrives while receiver is null is dropped.
 */
package com.torratec.lymouser.addressfetch

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

/**
 * Forwards results delivered to this receiver to the registered [Receiver].
 */

@SuppressLint("ParcelCreator")
class LMAddressResultReceiver(handler: Handler) : ResultReceiver(handler) {

    @JvmField
    var receiver: Receiver? = null

    public override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        receiver?.onReceiveResult(resultCode, resultData)
    }

    interface Receiver {
        fun onReceiveResult(resultCode: Int, resultData: Bundle)
    }

    fun setReceiver(receiver: Receiver) {
        this.receiver = receiver
    }
}
