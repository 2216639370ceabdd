// Stand-in for the ad SDK's load result (not rebuilt): the failure code, NO_ERROR unless a load failed.
package m5

class AdLoadResult {
    var errorCode = NO_ERROR

    companion object {
        const val NO_ERROR = -1
    }
}
