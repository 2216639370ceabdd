// Stand-in for the ad SDK, which is not rebuilt: no network call and no real ad. Every load is answered on
// the main thread a little later (a post to its controller): by default loaded, with a plain placeholder ad.
// Only a test's own call makes the loads fail with a given code (failLoads) or get no answer (silenceLoads).
package ads

import core.AppContext
import core.Threads
import m5.RewardedAd

open class Advertising(val providerId: String = "standIn") {
    private var failureCode: Int? = null
    private var isSilent = false

    val defaultBannerSize = BannerSize(320, 50)

    fun getAdaptiveBannerSize(windowWidth: Int): BannerSize = BannerSize(windowWidth, defaultBannerSize.height)

    /** From now on every load fails with [errorCode]. */
    fun failLoads(errorCode: Int) {
        failureCode = errorCode
        isSilent = false
    }

    /** From now on no load gets an answer. */
    fun silenceLoads() {
        isSilent = true
    }

    /** Back to the default: every load ends loaded. */
    fun answerLoaded() {
        failureCode = null
        isSilent = false
    }

    fun createBanner(size: BannerSize, listener: AdListener) = BannerAd(this, listener)

    open fun createInterstitial(id: String, listener: AdListener) = Interstitial(this, id, listener)

    fun loadInterstitial(interstitial: Interstitial) = interstitial.load()

    fun createNativeAdLoader(
        context: AppContext,
        adUnitId: String,
        loadedListener: NativeAd.OnNativeAdLoadedListener,
        adListener: AdListener,
    ) = AdLoader(this, loadedListener, adListener)

    fun createRewardedAd(id: String) = RewardedAd(this)

    /** Posts the answer to one load: [loaded], or [failed] with the failure code; nothing while silenced. */
    internal fun answer(loaded: () -> Unit, failed: (Int) -> Unit) {
        if (isSilent) return
        val code = failureCode
        Threads.mainThread().post { if (code == null) loaded() else failed(code) }
    }

    internal companion object {
        const val FAILURE_MESSAGE = "stand-in failure"
    }
}
