package net.zendezo

import rs.lib.mp.task.CompositeTask

/**
 * A download from [url] made of child tasks, which take the group's request settings and give it the status
 * and the data of the response. It finishes when its children have.
 */
open class DownloadGroup(val url: String) : CompositeTask(), HttpExchange by HttpExchange.Values() {
    /**
     * A child may set the data on another thread than the one that reads it.
     */
    @Volatile
    private var data: ByteArray? = null

    fun getData(): ByteArray? = data

    fun setData(data: ByteArray?) {
        this.data = data
    }
}
