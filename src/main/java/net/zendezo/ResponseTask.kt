package net.zendezo

import core.Threads
import i18n.Strings
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import java.io.IOException
import java.net.HttpURLConnection.HTTP_NO_CONTENT

/**
 * Performs a GET request of [url] through the shared client. On okhttp's thread it stores the status code and
 * text, then hands the response to [onResponse]; a 204 (No Content) response comes without a body. The task
 * finishes on the thread that started it: done after a 2xx response, else with a "loadError".
 */
abstract class ResponseTask(val url: String) : Task(), HttpExchange by HttpExchange.Values() {
    private var call: Call? = null

    abstract fun onResponse(response: Response)

    override fun doStart() {
        // Captured so the task finishes on the thread that started it, or the main thread when
        // none is current.
        val caller = ThreadController.current() ?: Threads.mainThread()
        val httpUrl = url.toHttpUrl().newBuilder()
        // The URL builder encodes each name and value.
        getRequestParams()?.forEach { (name, value) -> httpUrl.addQueryParameter(name, value) }
        val request = Request.Builder().url(httpUrl.build())
        headers?.forEach { (name, value) -> request.addHeader(name, value) }
        if (manual) request.addHeader("manual", "true")
        val call = HttpClientHolder.getClient().newCall(request.build())
        // Kept for doCancel.
        this.call = call
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) = finishOn(caller, e)

            override fun onResponse(call: Call, response: Response) {
                val error = try {
                    // use closes the response once onResponse returns, so onResponse must read the
                    // body before returning.
                    response.use {
                        setStatusCode(it.code)
                        setStatusText(it.message)
                        onResponse(if (it.code == HTTP_NO_CONTENT) it.newBuilder().body(null).build() else it)
                        // An error response is still handed to onResponse first, and then fails
                        // the task.
                        if (it.isSuccessful) null else IOException("Error response code ${it.code}")
                    }
                } catch (e: Exception) {
                    // An exception thrown by onResponse fails the task like an error response.
                    e
                }
                finishOn(caller, error)
            }
        })
    }

    override fun doCancel() {
        call?.cancel()
    }

    private fun finishOn(caller: ThreadController, e: Exception?) = caller.post {
        // Once the task was cancelled or finished, a late callback does nothing.
        if (isRunning) {
            if (e == null) done() else errorFinish(RsError("loadError", Strings.get("Network error"), "url=$url, $e"))
        }
    }
}
