/*
 * Holds the shared Advertising instance; isAdvertisingSet tells whether it was assigned, without
 * throwing.
 */
package yo.lib.mp.model.ad

import ads.Advertising

object YoAdvertisingAccess {
    @JvmStatic
    lateinit var advertising: Advertising

    val isAdvertisingSet: Boolean
        get() = ::advertising.isInitialized
}
