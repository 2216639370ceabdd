// Stand-in for the ad SDK's consent controller (not rebuilt): the owners only hold it.
package m5

class GdprController
