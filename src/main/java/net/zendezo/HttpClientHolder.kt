package net.zendezo

import okhttp3.OkHttpClient

/** The one OkHttpClient that every request goes through, made on first use. */
object HttpClientHolder {
    /**
     * Kotlin's lazy is synchronized by default, so racing first calls still make only one client.
     */
    private val sharedClient by lazy { OkHttpClient() }

    fun getClient(): OkHttpClient = sharedClient
}
