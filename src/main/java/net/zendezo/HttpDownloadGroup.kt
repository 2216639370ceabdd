/*
 * Sets up a download group that holds a single GroupDownloadTask for the group's URL, with the
 * group's headers, manual flag, request params and processor copied onto it. On response, the task
 * copies the status and the whole body into the group, then processes the group's data.
 */
package net.zendezo

import okhttp3.Response

class HttpDownloadGroup(url:String): DownloadGroup(url) {
    override fun doInit() {
        add(GroupDownloadTask(this, this.url).also {
            it.headers = this.headers
            it.manual = this.manual
            it.setRequestParams(this.getRequestParams())
            it.setProcessor(this.getProcessor())
        })
    }

    class GroupDownloadTask(private val host:DownloadGroup, url: String): ResponseTask(url) {
        override fun onResponse(response: Response) {
            host.setStatusCode(getStatusCode())
            host.setStatusText(getStatusText())

            val stream = response.body?.byteStream()
            val data = stream?.readBytes()
            host.setData(data)

            // Data is read back from the group, so a missing body leaves it null and processing is
            // skipped.
            val result = host.getData()
            if(result != null) getProcessor()?.process(result)
        }
    }
}
