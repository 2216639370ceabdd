package net.zendezo

/** Works on the body that a request brought. */
fun interface DataProcessor {
    fun process(data: ByteArray)
}

/**
 * The settings of one HTTP request and the status line of its response, which a DownloadGroup hands to the
 * ResponseTask that it runs.
 */
interface HttpExchange {
    /**
     * Each entry is added as a request header.
     */
    var headers: Map<String, String>?

    /** Sends the "manual: true" header: the user asked for the request himself. */
    var manual: Boolean

    /** Query parameters added to the URL. */
    fun getRequestParams(): Map<String, String>?

    fun setRequestParams(params: Map<String, String>?)

    fun getProcessor(): DataProcessor?

    fun setProcessor(processor: DataProcessor?)

    /**
     * Zero until a response has arrived.
     */
    fun getStatusCode(): Int

    fun setStatusCode(code: Int)

    fun getStatusText(): String?

    fun setStatusText(text: String?)

    /**
     * A plain holder. DownloadGroup and ResponseTask delegate to one each.
     */
    class Values : HttpExchange {
        override var headers: Map<String, String>? = null
        override var manual = false
        private var requestParams: Map<String, String>? = null
        private var processor: DataProcessor? = null
        // The status is set on okhttp's thread and read on others.
        @Volatile private var statusCode = 0
        @Volatile private var statusText: String? = null

        override fun getRequestParams() = requestParams

        override fun setRequestParams(params: Map<String, String>?) {
            requestParams = params
        }

        override fun getProcessor() = processor

        override fun setProcessor(processor: DataProcessor?) {
            this.processor = processor
        }

        override fun getStatusCode() = statusCode

        override fun setStatusCode(code: Int) {
            statusCode = code
        }

        override fun getStatusText() = statusText

        override fun setStatusText(text: String?) {
            statusText = text
        }
    }
}
