package net.zendezo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import common.Platform
import core.Threads
import rs.lib.mp.event.Signal

/**
 * The device's internet connection as Android's ConnectivityManager reports it. [onChange] is dispatched on
 * the main thread each time [isConnected] changes. There is one instance for the program's Android context.
 */
class NetworkState private constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    val isConnected: Boolean
        get() = manager.activeNetworkInfo?.isConnected == true

    val onChange = Signal()

    /**
     * The first change is measured against the state when the instance was made.
     */
    private var lastConnected = isConnected

    init {
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Both callbacks can fire without any change in connectivity, for example when
            // switching networks. check compares before dispatching.
            override fun onAvailable(network: Network) = check()

            override fun onLost(network: Network) = check()
        })
    }

    // Android calls back on a thread of its own.
    private fun check() = Threads.mainThread().post {
        // Read when the post runs on the main thread, not when Android called back.
        val connected = isConnected
        if (connected != lastConnected) {
            lastConnected = connected
            onChange.dispatch(null)
        }
    }

    companion object {
        private var current: NetworkState? = null

        val instance: NetworkState
            /**
             * Synchronized, so racing callers never make two instances for one context.
             */
            @Synchronized get() {
                val context = Platform.getContext()
                // A new context, compared by identity, gets a new instance. The old one's callback
                // stays registered.
                return current?.takeIf { it.context === context } ?: NetworkState(context).also { current = it }
            }

        fun isConnected(): Boolean = instance.isConnected
    }
}
