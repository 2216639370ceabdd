package yo.lib.mp.model.ad

import m5.Advertising

/**
 * advertising must be assigned before first read. Reading it earlier throws
 * UninitializedPropertyAccessException.
 */
object YoAdvertisingAccess {
    @JvmStatic
    lateinit var advertising: Advertising
}
