// Working replacement of the engine's error: an id that the code tests, a message for the user and details
// for the log.
package rs.lib.mp

open class RsError(val id: String, message: String? = null, details: String? = null) : Exception(message) {
    private var detailText: String? = details

    fun setDetails(details: String?) {
        detailText = details
    }

    override fun toString(): String = "RsError(id=$id, message=$message, details=$detailText)"
}
