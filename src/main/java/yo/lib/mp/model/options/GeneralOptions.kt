/*
 * Keeps the app-wide "general" options: flags, GMT timestamps, counters and per-offer launch
 * schedules, held in one singleton node that reads itself from JSON and writes itself back. Most
 * properties are observable delegates whose callback calls invalidate() after every assignment,
 * even when the value is unchanged, so loading in doReadJson also fires invalidate once per
 * property. doReadJson and doWriteJson map each property to a fixed key, while offer schedules and
 * seen feature ids are flattened into keys built from their ids and parsed back by the prefix and
 * postfix helpers. Child nodes are attached in init and handle their own keys; isImmersiveMode
 * lives in YoModel.settings instead of this node's JSON.
 */
package yo.lib.mp.model.options

import core.AppContext
import display.DisplayInfo
import kotlin.properties.Delegates
import kotlin.properties.Delegates.observable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long
import common.Platform
import rs.lib.mp.json.JsonUtil as JsonUtils
import y6.TimeUtil as TimeUtils
import yo.lib.mp.model.YoModel

object GeneralOptions : OptionsNode("general") {
    /**
     * Schedule for one offer. scheduleNextLaunchOffer sets launchCount to the session count plus
     * the delta in use, and launchDelta is the step used for the following schedule. Entries made
     * through requestOfferInfo start with the per-id default delta, not 0.
     */
    class OfferInfo {
        var launchCount: Long = 0L
        var launchDelta: Long = 0L

    }

	const val ID_SALE = "sale"
	const val ID_PHOTO_LANDSCAPE = "photoLandscape"
	const val ID_ONGOING_NOTIFICATION_MISSING: String = "temperatureNotificationMissing"
    const val RADAR_TRIAL_DAYS_LEFT: Int = 5
	const val TO_SHOW_EXIT_CONFIRMATION: Boolean = true
	/**
	 * Nullable and read and written with the OrNull helpers, unlike the non-null flags below;
	 * assigning it does not call invalidate().
	 */
	var toShowDeviceTimeZoneForHome: Boolean? = null
	const val IS_IMMERSIVE_MODE: Boolean = false
	const val TO_SHOW_EXTERNAL_STORAGE_ALERT: Boolean = true
	const val TO_ANIMATE_PHOTO_LANDSCAPES: Boolean = true
	private val toShowIceInPhotoLandscapesDefault: Boolean = true
	/**
	 * The explicit choice for water; while it is null, toShowWaterInPhotoLandscapes falls back to
	 * toShowWaterInPhotoLandscapesAuto.
	 */
	private var userToShowWaterInPhotoLandscapes: Boolean? = null
	/**
	 * The fallback value is not persisted and does not invalidate. init sets it to false on
	 * Android below SDK 21, and glAutoDetectShowWaterOnPhotoLandscapes can replace it later.
	 */
	var toShowWaterInPhotoLandscapesAuto: Boolean = true
	val backgroundLocationDisabledGuide: ReminderGuide = ReminderGuide("backgroundLocationDisabledGuide")
	val alarmNotificationDisabledGuide: ReminderGuide = ReminderGuide("alarmNotificationDisabledGuide")
	val authoredLandscapesAndroidQMigrationGuide: ReminderGuide = ReminderGuide("authoredLandscapesAndroidQMigrationGuide")
	val paymentIsBackSoonRuGuide: ReminderGuide = ReminderGuide("paymentIsBackSoonRu")
	val seenLandscapes = SeenLandscapes
	val parallax = Parallax
	val haveFun = Fun
	val appUpdate = AppUpdate
    /**
     * Keyed by offer id. The LinkedHashMap keeps first-request order, so doWriteJson writes offer
     * keys in that order.
     */
    private val offerMap: MutableMap<String, OfferInfo> = LinkedHashMap()
    /**
     * As a set, it ignores duplicate ids. Each id is written as "featureSeen_<id>" = true.
     */
    private val seenFeatureIds: MutableSet<String> = LinkedHashSet()

	/**
	 * Like most properties here, its observable callback ignores the old and new values and calls
	 * invalidate() on every assignment.
	 */
	var isTutorialComplete: Boolean by observable(false) {
		_, _, _ -> invalidate()
	}

	var isTutorialInspectorComplete: Boolean by observable(false) {
			_, _, _ -> invalidate()
	}

	var isTutorialSwipeDownComplete: Boolean by observable(false) {
			_, _, _ -> invalidate()
	}

	var isTutorialSwipeDownCancelled: Boolean by observable(false) {
			_, _, _ -> invalidate()
	}

	var wasHudSwipedDown: Boolean by observable(false) {
		_, _, _ -> invalidate()
	}

	var wasHudSwipedUp: Boolean by observable(false) {
		_, _, _ -> invalidate()
	}

    var isNotificationPermissionRequested: Boolean by observable(false) {
            _, _, _ -> invalidate()
    }

    var isRuSubscriptionOffered: Boolean by observable(false) {
            _, _, _ -> invalidate()
    }

	var wasPhotoLandscapeMade: Boolean by observable(false) {
		_, _, _ -> invalidate()
	}

	@JvmStatic
	var wasAnyLandscapeSelected: Boolean by Delegates.observable(false) {
		_, _, _ -> invalidate()
	}

	@JvmStatic
	var wasLandscapeButtonTapped: Boolean by Delegates.observable(false) {
		_, _, _ -> invalidate()
	}

	var landscapeButtonTapTimestamp: Long by Delegates.observable(0L) {
		_, _, _ -> invalidate()
	}

	var toShowExternalStorageAlert: Boolean by Delegates.observable(TO_SHOW_EXTERNAL_STORAGE_ALERT) {
		_, _, _ -> invalidate()
	}

	var toAnimatePhotoLandscapes: Boolean by Delegates.observable(TO_ANIMATE_PHOTO_LANDSCAPES) {
		_, _, _ -> invalidate()
	}

	var toShowIceInPhotoLandscapes: Boolean by Delegates.observable(toShowIceInPhotoLandscapesDefault) {
		_, _, _ -> invalidate()
	}

	/**
	 * Plain field: it is not read or written in JSON and does not invalidate.
	 */
	var isStatusBarVisible: Boolean = true

	var gmtCorrectionMinutes: Int by Delegates.observable(0) {
		_, _, _ -> invalidate()
	}

	var rateClickedGmt: Long by Delegates.observable(0L) {
		_, _, _ -> invalidate()
	}

	/**
	 * Kept as a string, as stored under "installVersionCode"; installVersionCode parses it to an
	 * Int.
	 */
	var installVersion: String? by Delegates.observable(null) {
		_, _, _ -> invalidate()
	}

	var radarLastUseTimestamp: Long by Delegates.observable(0L) {
		_, _, _ -> invalidate()
	}

	var radarTrialDaysLeft: Int by observable(RADAR_TRIAL_DAYS_LEFT) {
			_, _, _ -> invalidate()
	}

	var werePhotoLandscapesUpgradedForYoWindow_2_4: Boolean by Delegates.observable(false) {
		_, _, _ -> invalidate()
	}

	var wereRegionsUpgradedForYoWindow_2_7: Boolean by Delegates.observable(false) {
		_, _, _ -> invalidate()
	}

	@JvmStatic
	var seenLandscapeButtonMoved_2_35: Boolean by Delegates.observable(false) {
			_, _, _ -> invalidate()
	}

	var toShowExitConfirmation: Boolean by Delegates.observable(TO_SHOW_EXIT_CONFIRMATION) {
		_, _, _ -> invalidate()
	}

	var toSkipPostSplashInterstitial: Boolean by Delegates.observable(false) {
		_, _, _ -> invalidate()
	}

	var lastTemperatureLeapCheckGmt: Long by Delegates.observable(0L) {
		_, _, _ -> invalidate()
	}

	var lastRainCheckGmt: Long by Delegates.observable(0L) {
		_, _, _ -> invalidate()
	}

	var storageYoWindowFolder: String? by Delegates.observable(null) {
			_, _, _ -> invalidate()
	}

	var lastSaleDate: Long by Delegates.observable(0L) {
			_, _, _ -> invalidate()
	}

	var rateSeenGmt: Long by Delegates.observable(0L) {
			_, _, _ -> invalidate()
	}

    var wasRandomLandscapeOfferSeen: Boolean by Delegates.observable(false) {
    		_, _, _ -> invalidate()
    }

	var wasOpenAnyLandscapeSeen: Boolean by Delegates.observable(false) {
			_, _, _ -> invalidate()
	}

	/**
	 * Decides the water fallback from the platform first, then attaches the child nodes, each an
	 * OptionsNode with its own name.
	 */
	init {
		toShowWaterInPhotoLandscapesAuto = true
		if (Platform.isAndroid && Platform.sdkVersion < 21) {
			toShowWaterInPhotoLandscapesAuto = false
		}
		addChild(seenLandscapes)
		addChild(parallax)
		addChild(haveFun)
		addChild(appUpdate)
		addChild(backgroundLocationDisabledGuide)
		addChild(alarmNotificationDisabledGuide)
		addChild(authoredLandscapesAndroidQMigrationGuide)
		addChild(paymentIsBackSoonRuGuide)
	}

	/**
	 * Returns the part of name before postfix, or null if name does not end with it. For example,
	 * "saleOfferLaunchCount" with "OfferLaunchCount" gives "sale", and a name equal to the postfix
	 * gives an empty id.
	 */
	private fun findIdForPostfix(name: String, postfix: String): String? {
		if (name.endsWith(postfix)) {
			return name.substring(0, name.length - postfix.length)
		}
		return null
	}

	/**
	 * Returns the part after prefix, or null. For example, "featureSeen_radar" with "featureSeen_"
	 * gives "radar".
	 */
	private fun findIdForPrefix(name: String, prefix: String): String? {
		if (name.startsWith(prefix)) {
			return name.substring(prefix.length)
		}
		return null
	}

	private fun getDefaultOfferLaunchDelta(id: String): Long {
		return if (id == ID_PHOTO_LANDSCAPE) 10L else 2L
	}

    @JvmStatic
    fun getNextOfferLaunchCount(id: String): Long {
        // Reads without creating an entry, so an unknown id gives 0 and leaves offerMap unchanged.
        return offerMap.get(id)?.launchCount ?: 0L
    }

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        // An id with no stored entry reports its default delta: 10 for ID_PHOTO_LANDSCAPE, 2 for
        // every other id.
        return offerMap.get(id)?.launchDelta ?: getDefaultOfferLaunchDelta(id)
    }

	/**
	 * Starts at false on Android below SDK 24 and true otherwise. Then, if the longer screen side
	 * is at least 1400 and the display density is known and below 3, it becomes false. A 1440x2560
	 * screen at density 2.75 gives false; the same screen at 3.0, or with null metrics, keeps the
	 * first value.
	 */
	private fun glIsSupportingHighGraphics(): Boolean {
		var supported: Boolean
        if (Platform.osName == "Android" && Platform.sdkVersion < 24) {
            supported = false
        } else {
            supported = true
        }
		if (Math.max(Platform.screenWidth, Platform.screenHeight) >= 1400) {
			val metrics = DisplayInfo.metrics()
			if (metrics != null && metrics.density < 3f) {
				supported = false
			}
		}
		return supported
	}

	@JvmStatic
	fun markFeatureSeen(featureId: String) {
		// The early return skips invalidate() when the id is already recorded.
		if (seenFeatureIds.contains(featureId)) return
		seenFeatureIds.add(featureId)
		invalidate()
	}

    /**
     * Reassigns every delegated property, so each one fires invalidate(). When o is null, the
     * offer and feature loop is skipped. That loop adds entries to offerMap and seenFeatureIds
     * without clearing them first, so entries absent from this JSON stay.
     */
    override fun doReadJson(o: JsonObject?) {
        isTutorialComplete = JsonUtils.getBoolean(o, "tutorialComplete", false)
        isTutorialInspectorComplete = JsonUtils.getBoolean(o, "tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = JsonUtils.getBoolean(o, "tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = JsonUtils.getBoolean(o, "tutorialSwipeDownCancelled", false)
        wasHudSwipedDown = JsonUtils.getBoolean(o, "wasHudSwipedDown", false)
        wasHudSwipedUp = JsonUtils.getBoolean(o, "wasHudSwipedUp", false)
        isNotificationPermissionRequested = JsonUtils.getBoolean(o, "isNotificationPermissionRequested", false)
        isRuSubscriptionOffered = JsonUtils.getBoolean(o, "isRuSubscriptionOffered", false)
        wasPhotoLandscapeMade = JsonUtils.getBoolean(o, "photoLandscapeMade", false)
        wasAnyLandscapeSelected = JsonUtils.getBoolean(o, "landscapeWasSelected", false)
        wasLandscapeButtonTapped = JsonUtils.getBoolean(o, "landscapeButtonTapped", false)
        // Most timestamps are stored as GMT strings and parsed with TimeUtils.parseGmt.
        // lastTemperatureLeapCheckGmt and lastRainCheckGmt are stored as plain longs.
        landscapeButtonTapTimestamp = TimeUtils.parseGmt(JsonUtils.getString(o, "landscapeButtonTapTimestamp"))
        toShowExternalStorageAlert = JsonUtils.getBoolean(o, "showExternalStorageAlert", TO_SHOW_EXTERNAL_STORAGE_ALERT)
        toAnimatePhotoLandscapes = JsonUtils.getBoolean(o, "animatePhotoLandscapes", TO_ANIMATE_PHOTO_LANDSCAPES)
        toShowIceInPhotoLandscapes = JsonUtils.getBoolean(o, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapesDefault)
        // Loads the raw choice, possibly null, not the effective value that includes the fallback.
        userToShowWaterInPhotoLandscapes = JsonUtils.getBooleanOrNull(o, "showWaterInPhotoLandscapes")
        toShowDeviceTimeZoneForHome = JsonUtils.getBooleanOrNull(o, "showDeviceTimeZoneForHome")
        gmtCorrectionMinutes = JsonUtils.getInt(o, "gmtCorrectionMinutes", 0)
        // Only touched when the key exists, so a missing key leaves the value already in
        // YoModel.settings.
        if (JsonUtils.hasKey(o, "immersiveMode")) {
            isImmersiveMode = JsonUtils.getBoolean(o, "immersiveMode", IS_IMMERSIVE_MODE)
        }
        rateClickedGmt = TimeUtils.parseGmt(JsonUtils.getString(o, "rateClickedGmt"))
        installVersion = JsonUtils.getString(o, "installVersionCode")
        radarLastUseTimestamp = TimeUtils.parseGmt(JsonUtils.getString(o, "radarLastUseTimestamp"))
        radarTrialDaysLeft = JsonUtils.getInt(o, "radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonUtils.getBoolean(o, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonUtils.getBoolean(o, "wereRegionsUpgradedForYoWindow_2_7", false)
        seenLandscapeButtonMoved_2_35 = JsonUtils.getBoolean(o, "wasLandscapeButtonMoved_2_35", false)
        toShowExitConfirmation = JsonUtils.getBoolean(o, "showExitConfirmation", TO_SHOW_EXIT_CONFIRMATION)
        toSkipPostSplashInterstitial = JsonUtils.getBoolean(o, "skipPsi", false)
        lastTemperatureLeapCheckGmt = JsonUtils.getLong(o, "lastTemperatureLeapCheckGmt", 0L)
        lastRainCheckGmt = JsonUtils.getLong(o, "last_rain_check_gmt", 0L)
        storageYoWindowFolder = JsonUtils.getString(o, "storageYoWindowFolder")
        lastSaleDate = TimeUtils.parseGmt(JsonUtils.getString(o, "lastSaleDate"))
        rateSeenGmt = TimeUtils.parseGmt(JsonUtils.getString(o, "rateSeenGmt"))
        wasRandomLandscapeOfferSeen = JsonUtils.getBoolean(o, "randomLandscapeOfferSeen", false)
        wasOpenAnyLandscapeSeen = JsonUtils.getBoolean(o, "openAnyLandscapeSeen", false)
        if (o != null) {
            // offer info and seen features are stored under keys built from their ids
            for ((key, value) in o.entries) {
                // Each key is tested against both postfixes and the prefix. Because
                // requestOfferInfo reuses an existing entry, the count and delta keys of one id
                // can arrive in any order.
                var offerInfo: OfferInfo
                val offerId = findIdForPostfix(key, "OfferLaunchCount")
                if (offerId != null) {
                    offerInfo = requestOfferInfo(offerId)
                    // The cast fails with ClassCastException on a non-primitive value, and .long
                    // throws on content that is not a whole number.
                    offerInfo.launchCount = (value as JsonPrimitive).long
                }
                val deltaOfferId = findIdForPostfix(key, "OfferLaunchDelta")
                if (deltaOfferId != null) {
                    offerInfo = requestOfferInfo(deltaOfferId)
                    offerInfo.launchDelta = (value as JsonPrimitive).long
                }
                // Any key with this prefix marks the feature seen; the stored value is not
                // checked.
                val featureId = findIdForPrefix(key, "featureSeen_")
                if (featureId != null) {
					seenFeatureIds.add(featureId)
                }
            }
        }
    }

	/**
	 * Every value read by doReadJson has a matching key here, so a write followed by a read
	 * restores the same state.
	 */
	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		JsonUtils.putBoolean(parent, "tutorialComplete", isTutorialComplete, false)
		JsonUtils.putBoolean(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
		JsonUtils.putBoolean(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
		JsonUtils.putBoolean(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
		JsonUtils.putBoolean(parent, "wasHudSwipedDown", wasHudSwipedDown, false)
		JsonUtils.putBoolean(parent, "wasHudSwipedUp", wasHudSwipedUp, false)
		JsonUtils.putBoolean(parent, "isNotificationPermissionRequested", isNotificationPermissionRequested, false)
        JsonUtils.putBoolean(parent, "isRuSubscriptionOffered", isRuSubscriptionOffered, false)
		JsonUtils.putBoolean(parent, "photoLandscapeMade", wasPhotoLandscapeMade, false)
		JsonUtils.putBoolean(parent, "landscapeWasSelected", wasAnyLandscapeSelected, false)
		JsonUtils.putBoolean(parent, "landscapeButtonTapped", wasLandscapeButtonTapped, false)
		// Formatted with TimeUtils.formatGmt, which mirrors the parseGmt call used in doReadJson.
		JsonUtils.putString(parent, "landscapeButtonTapTimestamp", TimeUtils.formatGmt(landscapeButtonTapTimestamp))
		JsonUtils.putBoolean(parent, "showExternalStorageAlert", toShowExternalStorageAlert, TO_SHOW_EXTERNAL_STORAGE_ALERT)
		JsonUtils.putBoolean(parent, "animatePhotoLandscapes", toAnimatePhotoLandscapes, TO_ANIMATE_PHOTO_LANDSCAPES)
		JsonUtils.putBoolean(parent, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapes, toShowIceInPhotoLandscapesDefault)
		JsonUtils.putBooleanOrNull(parent, "showWaterInPhotoLandscapes", userToShowWaterInPhotoLandscapes)
		JsonUtils.putBooleanOrNull(parent, "showDeviceTimeZoneForHome", toShowDeviceTimeZoneForHome)
		JsonUtils.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
		JsonUtils.putString(parent, "rateClickedGmt", TimeUtils.formatGmt(rateClickedGmt))
		JsonUtils.putString(parent, "installVersionCode", installVersion)
		JsonUtils.putString(parent, "radarLastUseTimestamp", TimeUtils.formatGmt(radarLastUseTimestamp))
		JsonUtils.putInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
		JsonUtils.putBooleanOrNull(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
		JsonUtils.putBooleanOrNull(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
		JsonUtils.putBooleanOrNull(parent, "wasLandscapeButtonMoved_2_35", seenLandscapeButtonMoved_2_35)
		JsonUtils.putBooleanOrNull(parent, "showExitConfirmation", toShowExitConfirmation)
		JsonUtils.putBooleanOrNull(parent, "skipPsi", toSkipPostSplashInterstitial)
		JsonUtils.putLong(parent, "lastTemperatureLeapCheckGmt", lastTemperatureLeapCheckGmt)
		JsonUtils.putLong(parent, "last_rain_check_gmt", lastRainCheckGmt)
		JsonUtils.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
		JsonUtils.putString(parent, "lastSaleDate", TimeUtils.formatGmt(lastSaleDate))
		JsonUtils.putString(parent, "rateSeenGmt", TimeUtils.formatGmt(rateSeenGmt))
		JsonUtils.putBooleanOrNull(parent, "randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
		JsonUtils.putBooleanOrNull(parent, "openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
        // Writes two keys per offer. Id "sale" gives "saleOfferLaunchCount" and
        // "saleOfferLaunchDelta", which findIdForPostfix splits back to "sale" on read.
        for (entry in offerMap.entries) {
            JsonUtils.putLong(parent, (entry.key + "OfferLaunchCount"), entry.value.launchCount)
            JsonUtils.putLong(parent, (entry.key + "OfferLaunchDelta"), entry.value.launchDelta)
        }
        for (key in seenFeatureIds) {
			JsonUtils.putBooleanOrNull(parent, "featureSeen_$key", true)
        }
	}

	/**
	 * True only when these four flags are all set; the swipe-down complete and cancelled flags are
	 * not part of the check.
	 */
	val areTutorialsComplete: Boolean
		get() {
			if (isTutorialComplete && isTutorialInspectorComplete && wasHudSwipedDown && wasHudSwipedUp) return true
			return false
		}

	/**
	 * Returns -1 when installVersion is null. A non-numeric string makes toInt() throw
	 * NumberFormatException.
	 */
	val installVersionCode: Int
		get() {
			val version = installVersion
			return if (version != null) version.toInt() else -1
		}

	val toShowUnlimitedVsFreeAlert: Boolean
		get() {
			return true
		}

	/**
	 * Returns early unless running on an Android phone. The check runs on the calling thread, but
	 * the assignment is posted to the main thread, so the new value appears after this returns. It
	 * does not call invalidate().
	 */
	fun glAutoDetectShowWaterOnPhotoLandscapes() {
		if (!Platform.isAndroid || !Platform.isPhone) return
		val toShow = glIsSupportingHighGraphics()
		val thread = AppContext.getMainThread()
		thread.post {
			toShowWaterInPhotoLandscapesAuto = toShow
		}
	}

	/**
	 * Backed by YoModel.settings under "immersiveMode" with default false; the setter also
	 * invalidates this node.
	 */
	var isImmersiveMode: Boolean
		get() {
			return YoModel.settings.getBoolean("immersiveMode", false)
		}
		set(value) {
			YoModel.settings.setBoolean("immersiveMode", value)
			invalidate()
		}

	/**
	 * Unset gives false. Otherwise it is true once more than 86,400,000 ms (24 hours) have passed
	 * since the click; a click 25 hours ago gives true.
	 */
	fun isRateClickedExpired(): Boolean {
		val timestamp = rateClickedGmt
		if (TimeUtils.isUnset(timestamp)) return false
		val dt = TimeUtils.nowGmt() - timestamp
		return dt > 24 * 60 * 60 * 1000
	}

	/**
	 * Uses rateSeenGmt, or rateClickedGmt when that is unset, and gives true if both are unset.
	 * Otherwise it is true once 365 days have passed. 365L forces Long arithmetic, since
	 * 31,536,000,000 ms exceeds Int range.
	 */
	val isRateRequired: Boolean
		get() {
			var timestamp = rateSeenGmt
			if (TimeUtils.isUnset(timestamp)) {
				timestamp = rateClickedGmt
			}
			if (TimeUtils.isUnset(timestamp)) return true
			return timestamp + 365L * 24 * 60 * 60 * 1000 < TimeUtils.nowGmt()
		}

	/**
	 * The getter returns the explicit choice if set, else the auto value.
	 */
	var toShowWaterInPhotoLandscapes: Boolean
		get() {
			var value = userToShowWaterInPhotoLandscapes
			if (value != null) return value
			return toShowWaterInPhotoLandscapesAuto
		}
		set(value) {
			if (toShowWaterInPhotoLandscapes != value) {
				userToShowWaterInPhotoLandscapes = value
				invalidate()
			}
		}

	/**
	 * The timestamp is refreshed, and invalidates, on every tap; the flag is only assigned on the
	 * first tap.
	 */
	fun landscapeButtonTapped() {
		landscapeButtonTapTimestamp = TimeUtils.nowGmt()
		if (wasLandscapeButtonTapped) {
			return
		}
		wasLandscapeButtonTapped = true
	}

    /**
     * Get-or-create: a new entry gets launchCount 0 and the default delta for its id, and is
     * stored before being returned.
     */
    private fun requestOfferInfo(id: String): OfferInfo {
        var offerInfo = offerMap.get(id)
        if (offerInfo == null) {
            offerInfo = OfferInfo().apply { launchDelta = getDefaultOfferLaunchDelta(id) }
            offerMap.put(id, offerInfo)
        }
        return offerInfo
    }

    @JvmStatic
    fun resetNextOfferLaunch(id: String) {
        // Each setter invalidates, so this fires invalidate() twice and creates the entry if it is
        // missing.
        setOfferLaunchDelta(id, getDefaultOfferLaunchDelta(id))
        setNextOfferLaunchCount(id, 0L)
    }

	/**
	 * Sets the next launch count to the current session count plus the delta in use, then
	 * multiplies the stored delta by k. For a fresh ID_PHOTO_LANDSCAPE at session 7 with k = 2,
	 * the count becomes 17 and the delta 20; a call at session 17 gives 37 and 40. Other ids step
	 * 2, 4, 8. With k = 1 the delta stays the same.
	 */
	fun scheduleNextLaunchOffer(id: String, k: Int = 2) {
		val launchCount = GeneralSettings.activitySessionCount
		val launchDelta = getOfferLaunchDelta(id)

		setOfferLaunchDelta(id, launchDelta * k)
		setNextOfferLaunchCount(id, launchCount + launchDelta)
	}

    @JvmStatic
    fun setNextOfferLaunchCount(id: String, count: Long) {
        requestOfferInfo(id).launchCount = count
        invalidate()
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, delta: Long) {
        requestOfferInfo(id).launchDelta = delta
        invalidate()
    }

	@JvmStatic
	fun wasFeatureSeen(featureId: String): Boolean {
		return seenFeatureIds.contains(featureId)
	}

	/**
	 * Each guide is its own node, named by its constructor argument, and stores a show flag, a
	 * countdown and a GMT timestamp. Missing keys read as show true, countdown 0 and the parse
	 * result of a missing string.
	 */
	class ReminderGuide(name: String) : OptionsNode(name) {
		companion object {
			const val COUNTDOWN = 0
			const val TO_SHOW: Boolean = true
		}

		var toShow: Boolean by Delegates.observable(TO_SHOW) {
			_, _, _ -> invalidate()
		}

		var timestamp: Long by Delegates.observable(0L) {
			_, _, _ -> invalidate()
		}
		var countdown: Int by Delegates.observable(COUNTDOWN) {
			_, _, _ -> invalidate()
		}

		override fun doReadJson(o: JsonObject?) {
			toShow = JsonUtils.getBoolean(o, "show", true)
			countdown = JsonUtils.getInt(o, "countdown", ReminderGuide.COUNTDOWN)
			timestamp = TimeUtils.parseGmt(JsonUtils.getString(o, "timestamp"))
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBoolean(parent, "show", toShow, true)
			JsonUtils.putInt(parent, "countdown", countdown, ReminderGuide.COUNTDOWN)
			JsonUtils.putString(parent, "timestamp", TimeUtils.formatGmt(timestamp))
		}
	}

	/**
	 * Node named "selectedLandscapes" in which each JSON key is a landscape id mapped to a
	 * boolean. Reading adds entries without clearing old ones.
	 */
	object SeenLandscapes : OptionsNode("selectedLandscapes") {

		val idToSelected: MutableMap<String, Boolean> = LinkedHashMap()

		override fun doReadJson(o: JsonObject?) {
            if (o == null) return
            for ((key, value) in o.entries) {
				// A non-primitive value throws ClassCastException, and a primitive that is not a
				// boolean makes .boolean throw.
				idToSelected[key] = (value as JsonPrimitive).boolean
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Calls the base write first, then adds one key per landscape id.
            super.doWriteJson(parent)
            for (entry in idToSelected.entries) {
				JsonUtils.putBooleanOrNull(parent, entry.key, entry.value)
            }
        }

		fun setNativeLandscapeSeen(id: String) {
			// Only the first marking of an id calls invalidate().
			if (idToSelected[id] == true) return
			idToSelected[id] = true
			invalidate()
		}

		fun wasNativeLandscapeSeen(id: String): Boolean {
			// Both a missing id and a stored false give false.
			val seen = idToSelected[id]
			return seen ?: false
		}
	}

	/**
	 * Parallax and Fun share this shape: one "enabled" flag that defaults to true when reading and
	 * is passed as the default when writing.
	 */
	object Parallax : OptionsNode("parallax") {
		const val IS_ENABLED = true

		var isEnabled: Boolean by Delegates.observable(IS_ENABLED) {
			_, _, _ -> invalidate()
		}

		override fun doReadJson(o: JsonObject?) {
			isEnabled = JsonUtils.getBoolean(o, "enabled", IS_ENABLED)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBoolean(parent, "enabled", isEnabled, IS_ENABLED)
		}
	}

	object Fun : OptionsNode("fun") {
		const val IS_ENABLED = true

		var isEnabled: Boolean by Delegates.observable(IS_ENABLED) {
			_, _, _ -> invalidate()
		}

		override fun doReadJson(o: JsonObject?) {
			isEnabled = JsonUtils.getBoolean(o, "enabled", IS_ENABLED)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBoolean(parent, "enabled", isEnabled, IS_ENABLED)
		}
	}

	/**
	 * Holds one version code, stored as a long under "lastOfferVersionCode" with 0 when missing.
	 */
	object AppUpdate : OptionsNode("appUpdate") {
		var lastOfferVersionCode: Long by Delegates.observable(0L) {
			_, _, _ -> invalidate()
		}

		override fun doReadJson(o: JsonObject?) {
			lastOfferVersionCode = JsonUtils.getLong(o, "lastOfferVersionCode", 0L)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
		}
	}

}
