package net.zendezo

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import telemetry.Analytics

/**
 * Reports each download to analytics: the host, the task's name, whether the user started it, and the code
 * that made the task (the first frame of its construction stack outside the constructors).
 */
object DownloadAnalytics {
    fun trackDownload(url: String, constructionStack: Throwable?, name: String?, manual: Boolean) {
        // Constructor frames are named <init> and skipped, so the origin is the code that called
        // the constructor.
        val origin = constructionStack?.stackTrace?.firstOrNull { it.methodName != "<init>" }
        Analytics.logEvent("download_start", mapOf(
            "host" to (url.toHttpUrlOrNull()?.host ?: url),
            "name" to (name ?: ""),
            "manual" to manual.toString(),
            "origin" to (origin?.let { it.className + "." + it.methodName } ?: "")
        ))
    }
}
