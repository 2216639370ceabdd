/*
 * Holds one store purchase read from a JSON object's "subscription" entry and can write it back
 * into a map. parseSubscription takes the signature and the nested "purchase" element, fills the
 * fields through readPurchase, and keeps that element's text. writeToJson puts that text back as
 * parsed JSON when it exists, and otherwise rebuilds a purchase object from orderId, productId,
 * purchaseId and purchaseState. Equality compares the parsed purchase fields, while the hash and
 * string form come from the stored text.
 */
package billing.store

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class Purchase {
	lateinit var orderId: String
	lateinit var sku: String

	/**
	 * Text of the "purchase" element from parseSubscription; when set, writeToJson writes it back
	 * in place of the individual fields.
	 */
	private var json: String? = null
	private var signature: String? = null
	private var packageName: String? = null

	/**
	 * Stays -1 when the input has no purchaseState.
	 */
	private var purchaseState = -1

	/**
	 * Read from "token", falling back to "purchaseToken".
	 */
	private var token: String? = null
	private var purchaseId: String? = null
	private var autoRenewing = true


    private fun readPurchase(subscription: JsonElement?) {
        // error() throws IllegalStateException, so a purchase element missing orderId or productId
        // fails parsing here.
        orderId = JsonUtil.getString(subscription, "orderId") ?: error("Required value was null.")
        sku = JsonUtil.getString(subscription, "productId") ?: error("Required value was null.")
        packageName = JsonUtil.getString(subscription, "packageName")
        purchaseState = JsonUtil.getInt(subscription, "purchaseState", -1)
        token = JsonUtil.getString(subscription, "token") ?: JsonUtil.getString(subscription, "purchaseToken")
        purchaseId = JsonUtil.getString(subscription, "purchaseId")
        // An absent autoRenewing reads as false, overriding the field's initial true.
        autoRenewing = JsonUtil.getBoolean(subscription, "autoRenewing", false)
    }

    fun parseSubscription(json: JsonObject?) {
        val mainElement = JsonUtil.getElement(json, "subscription")
        signature = JsonUtil.getString(mainElement, "signature")
        val p = JsonUtil.getElement(mainElement, "purchase")
        // Without a "purchase" element, readPurchase is skipped and the fields keep their earlier
        // values.
        if (p != null) readPurchase(p)
        this.json = JsonUtil.stringify(p)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Purchase) return false
        // signature, packageName and the stored text are not compared.
        return (sku == other.sku
            && orderId == other.orderId
            && autoRenewing == other.autoRenewing
            && purchaseState == other.purchaseState
            && token == other.token
            && purchaseId == other.purchaseId)
    }

    fun writeToJson(parent: MutableMap<String, Any?>) {
        val subscription = JsonUtil.getOrCreateMap(parent, "subscription")
        JsonUtil.setString(subscription, "signature", signature)
        if (json != null) {
            subscription["purchase"] = JsonUtil.parse(json!!)
        } else {
            val purchase = JsonUtil.getOrCreateMap(subscription, "purchase")
            // This branch reads the lateinit orderId and sku, so both must have been assigned
            // before writeToJson runs.
            JsonUtil.setString(purchase, "orderId", orderId)
            JsonUtil.setString(purchase, "productId", sku)
            JsonUtil.setString(purchase, "purchaseId", purchaseId)
            JsonUtil.setInt(purchase, "purchaseState", purchaseState)
        }
    }

    override fun hashCode(): Int = json?.hashCode() ?: 0

    override fun toString(): String {
        return "Purchase. Json: $json"
    }
}
