// Working replacement of the engine's ad load error: the ad SDK's failure code as an RsError.
package rs.lib.mp.ad

import rs.lib.mp.RsError

class AdLoadError(val code: Int) : RsError("adLoadError", "Ad load failed, code $code")
