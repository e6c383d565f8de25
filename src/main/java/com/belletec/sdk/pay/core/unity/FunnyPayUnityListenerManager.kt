/*
 * Sends each event string to every registered Unity listener. The copy-on-write set ignores
 * duplicate registrations and iterates over a snapshot.
 */
package com.belletec.sdk.pay.core.unity

import com.belletec.sdk.pay.core.unity.listener.FunnySdkUnityListener
import java.util.concurrent.CopyOnWriteArraySet

object FunnyPayUnityListenerManager {
    private val listeners = CopyOnWriteArraySet<FunnySdkUnityListener>()

    fun register(listener: FunnySdkUnityListener) {
        listeners.add(listener)
    }

    fun sendEventMessage(msg: String) {
        listeners.forEach { it.OnEventMessage(msg) }
    }
}
