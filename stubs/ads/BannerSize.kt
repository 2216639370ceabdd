// Stand-in for the ad SDK's banner size (not rebuilt), in density-independent units.
package ads

data class BannerSize(val width: Int, val height: Int)
