/*
 * Checks that Purchase.parseSubscription reads the purchase fields from a subscription object and
 * that writeToJson writes back the signature and the whole purchase object, unknown keys included.
 * It also checks that equality compares the parsed fields, whichever key holds the token, and that
 * a subscription without a purchase object leaves the fields unread.
 */
package billing.store

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import rs.lib.mp.json.JsonUtil

class PurchaseTest {
    /**
     * Wraps the given fields in a purchase object under a subscription whose signature is "sig".
     */
    private fun purchase(fields: String) = Purchase().also {
        it.parseSubscription(JsonUtil.parse("""{"subscription":{"signature":"sig","purchase":{$fields}}}""") as JsonObject)
    }

    private val fields = """"orderId":"GPA.1","productId":"app_sub","packageName":"yo.app","purchaseState":0,
        "purchaseId":"p1","autoRenewing":true,"extra":"kept""""

    @Test
    fun subscriptionIsParsedAndWrittenBackWhole() {
        val p = purchase("$fields,\"purchaseToken\":\"tok\"")
        assertEquals("GPA.1", p.orderId)
        assertEquals("app_sub", p.sku)
        val map = LinkedHashMap<String, Any?>()
        p.writeToJson(map)
        val subscription = map["subscription"] as Map<*, *>
        assertEquals("sig", subscription["signature"])
        assertEquals(JsonUtil.parse("{$fields,\"purchaseToken\":\"tok\"}"), subscription["purchase"])
    }

    @Test
    fun equalPurchasesShareTheirFieldsWhicheverTokenKeyHoldsTheToken() {
        val p = purchase("$fields,\"purchaseToken\":\"tok\"")
        assertEquals(p, purchase("$fields,\"token\":\"tok\""))
        // Both keys are present here and the purchase compares unequal, so the value under
        // "token", "other", is the one compared.
        assertNotEquals(p, purchase("$fields,\"token\":\"other\",\"purchaseToken\":\"tok\""))
    }

    @Test
    fun aSubscriptionWithoutPurchaseLeavesTheFieldsUnread() {
        val p = Purchase()
        p.parseSubscription(JsonUtil.parse("""{"subscription":{"signature":"sig"}}""") as JsonObject)
        // The purchase object is missing, so nothing is parsed and toString shows a null Json.
        assertEquals("Purchase. Json: null", p.toString())
    }
}
