// Stand-in for the ad SDK's load error (not rebuilt): the failure code.
package ads

class AdError {
    var errorCode = 0
}
