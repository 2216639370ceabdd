package yo.lib.mp.model

import android.content.Context
import android.content.SharedPreferences
import common.Platform
import rs.lib.mp.event.Signal
import yo.lib.mp.model.ad.YoAdvertisingAccess

/** The app's model: what the options and the rest of the program ask of it. */
object YoModel {
    /** Locked landscapes stay locked until they are paid for. */
    val isLandscapeLockingEnabled: Boolean = true

    val settings = Settings()

    val licenseManager = LicenseManager()
    val billingModel = BillingModel()
    val remoteConfig = RemoteConfig()
    val locationManager = LocationManager()

    /** Ads can be shown once the program has handed in its ad service. */
    fun isAdsAvailable(): Boolean = YoAdvertisingAccess.isAdvertisingSet

    /**
     * What the user's licence allows. No store is connected, so it answers unpaid: free, no no-ads purchase,
     * no trial, no sale; only a call of update() changes that, and each call tells onChange.
     */
    class LicenseManager {
        val onChange = Signal()
        var isFree = true
            private set
        var isNoAdsPurchased = false
            private set
        var isTrial = false
            private set
        var isSaleMode = false
            private set
        var discountPercent = 0
            private set
        var canUnlockForPeople = false
            private set

        /** Takes the licence state the store reports; each fact left out is the unpaid one. */
        fun update(
            isFree: Boolean = true,
            isNoAdsPurchased: Boolean = false,
            isTrial: Boolean = false,
            isSaleMode: Boolean = false,
            discountPercent: Int = 0,
            canUnlockForPeople: Boolean = false,
        ) {
            // Every fact is overwritten, so a caller must pass all the ones it knows each time.
            this.isFree = isFree
            this.isNoAdsPurchased = isNoAdsPurchased
            this.isTrial = isTrial
            this.isSaleMode = isSaleMode
            this.discountPercent = discountPercent
            this.canUnlockForPeople = canUnlockForPeople
            // Dispatched on every call, even when nothing changed.
            onChange.dispatch(null)
        }
    }

    /** The store's purchase history; no store is connected, so there is none. */
    class BillingModel {
        /**
         * Always false.
         */
        val hasUserTriedIntroductorySubscription = false
    }

    /** Settings the app's server pushes; onChange is told when they change. */
    class RemoteConfig {
        val onChange = Signal()
    }

    /** The user's location; onChange is told when it changes. */
    class LocationManager {
        val onChange = Signal()
    }

    /** Key-value settings, stored in the app's shared preferences so they last to the next start. */
    class Settings {
        private val prefs: SharedPreferences
            get() = Platform.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

        /**
         * apply writes to disk in the background. The new value is readable at once.
         */
        fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

        fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

        fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    }
}
