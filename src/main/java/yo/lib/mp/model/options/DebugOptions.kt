/*
 * Holds debug settings as a tree of options nodes. DebugOptions owns flags, server names and a
 * fill-screen hour count, and its init adds the nested Parallax node as a child. Every property is
 * an observable delegate that passes the property, old value and new value to invalidateOnChange
 * on each assignment, including assignments made while reading JSON. doReadJson sets each field
 * from a JsonObject and uses a fallback when a key is missing. doWriteJson puts the same fields
 * back into a parent map under the same keys.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.properties.Delegates
import core.DebugFlags
import environment.Environment
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point
import yo.lib.mp.model.YoModel

object DebugOptions : OptionsNode("debug") {
    /**
     * Fallback for minHoursToFillScreen. It serves as the field's initial value and as the value
     * used when the key is missing on read.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN = 15

    /**
     * Child node for parallax settings. Its initial values (false, -1, NaN, null) match the
     * fallbacks in its doReadJson, so reading an empty object restores the starting state for
     * every field except radius.
     */
    object Parallax : OptionsNode("parallax") {
        /**
         * Kotlin's observable delegate runs its lambda after every set, even when the new value
         * equals the old one. So each assignment in doReadJson reaches invalidateOnChange.
         */
        var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var isEnabled by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var quality by Delegates.observable(-1) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var focus by Delegates.observable(Float.NaN) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var radius by Delegates.observable<Point?>(null) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var isRadiusLocked by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var isSpeedVisible by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
        var speedRps by Delegates.observable(Float.NaN) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonUtil.getBoolean(json, "panel", false)
            isEnabled = JsonUtil.getBoolean(json, "enabled", false)
            quality = JsonUtil.getInt(json, "quality", -1)
            focus = JsonUtil.getFloat(json, "focus", Float.NaN)

            // radius is set only when the nested object is present. With no "radius" key it keeps
            // the value it held before the read; it does not go back to null.
            var o = JsonUtil.getObject(json, "radius")
            if (o != null) {
                // Both coordinates are read with readFloat, which is called with no fallback
                // value, unlike the getFloat calls above.
                radius = Point(JsonUtil.readFloat(o, "x"), JsonUtil.readFloat(o, "y"))
            }

            isRadiusLocked = JsonUtil.getBoolean(json, "radiusLock", false)
            isSpeedVisible = JsonUtil.getBoolean(json, "speedVisible", false)
            speedRps = JsonUtil.getFloat(json, "speedRps", Float.NaN)
        }

        /**
         * Writes every parallax key except radius with no default check, so a value equal to its
         * fallback is still stored.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "panel", isPanelVisible)
            JsonUtil.putBoolean(parent, "enabled", isEnabled)
            JsonUtil.putInt(parent, "quality", quality)
            JsonUtil.putFloat(parent, "focus", focus)

            // Copied into a local so the null check can smart-cast, because Kotlin does not
            // smart-cast a delegated var. A null radius writes no "radius" key at all, and reading
            // that back leaves radius unchanged.
            var r = radius
            if (r != null) {
                var o = JsonUtil.putObject(parent, "radius")
                JsonUtil.putFloat(o, "x", r.x)
                JsonUtil.putFloat(o, "y", r.y)
            }
            JsonUtil.putBoolean(parent, "radiusLock", isRadiusLocked)
            JsonUtil.putBoolean(parent, "speedVisible", isSpeedVisible)
            JsonUtil.putFloat(parent, "speedRps", speedRps)
        }
    }

    @JvmField
    var parallax = Parallax

    var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var isVisibilityVisible by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var isNanoMonitorVisible by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var isTomorrowVisible by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var isA by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var isB by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var isC by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

    var isDebugMode by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    /**
     * The initial value reads YoModel.isLandscapeLockingEnabled once, when DebugOptions is first
     * initialized. A later change in YoModel reaches this field only through the fallback in
     * doReadJson.
     */
    var isLandscapesLockingDisabled by Delegates.observable(isLandscapeLockingDisabledDefault()) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

    var isSplashAdsDisabled by Delegates.observable(false) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var yoServerName by Delegates.observable<String?>(null) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var mapServerName by Delegates.observable<String?>(null) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

    var mapServerUrl by Delegates.observable<String?>(null) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var locationServiceId by Delegates.observable<String?>(null) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }
    var minHoursToFillScreen by Delegates.observable(MIN_HOURS_TO_FILL_SCREEN) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

    /**
     * parallax is declared above this block, so it is already assigned when addChild runs.
     * Property initializers and init blocks run in source order.
     */
    init {
        addChild(parallax)
    }

    private fun isLandscapeLockingDisabledDefault(): Boolean {
        return !YoModel.isLandscapeLockingEnabled
    }

    /**
     * Each key is read on its own, so stored JSON that lacks some keys resets only those fields to
     * their fallbacks.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonUtil.getBoolean(json, "panel", false)
        isVisibilityVisible = JsonUtil.getBoolean(json, "visibility", false)
        // The fallback is true only when the environment supports the nano monitor and
        // DebugFlags.isDebug is set. For example, a supported device in a non-debug build falls
        // back to false.
        isNanoMonitorVisible = JsonUtil.getBoolean(json, "nanoMonitor", Environment.isNanoMonitorSupported() && DebugFlags.isDebug)
        isTomorrowVisible = JsonUtil.getBoolean(json, "tomorrowVisible", false)
        isA = JsonUtil.getBoolean(json, "a", false)
        isB = JsonUtil.getBoolean(json, "b", false)
        isC = JsonUtil.getBoolean(json, "c", false)
        // The "on" key falls back to DebugFlags.isDebug, so a debug build starts in debug mode
        // unless a stored value says otherwise.
        isDebugMode = JsonUtil.getBoolean(json, "on", DebugFlags.isDebug)
        isLandscapesLockingDisabled = JsonUtil.getBoolean(json, "isLandscapesLockingDisabled", isLandscapeLockingDisabledDefault())
        isSplashAdsDisabled = JsonUtil.getBoolean(json, "isSplashAdsDisabled", false)
        // The key spelling "yoserverName" differs from the property name, and the write in
        // doWriteJson must use the same spelling. The string reads take no fallback argument.
        yoServerName = JsonUtil.getString(json, "yoserverName")
        mapServerName = JsonUtil.getString(json, "mapServerName")
        mapServerUrl = JsonUtil.getString(json, "mapServerUrl")

        locationServiceId = JsonUtil.getString(json, "locationServiceId")

        // With no key, the value becomes MIN_HOURS_TO_FILL_SCREEN, which is 15.
        minHoursToFillScreen = JsonUtil.getInt(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // nanoMonitor and on are left out when they hold the default that doReadJson falls back
        // to; the other keys are left out when false.
        JsonUtil.putBooleanWithDefault(parent, "panel", isPanelVisible, false)
        JsonUtil.putBooleanWithDefault(parent, "visibility", isVisibilityVisible, false)
        JsonUtil.putBooleanWithDefault(parent, "nanoMonitor", isNanoMonitorVisible, Environment.isNanoMonitorSupported() && DebugFlags.isDebug)
        JsonUtil.putBooleanWithDefault(parent, "tomorrowVisible", isTomorrowVisible, false)
        JsonUtil.putBooleanWithDefault(parent, "a", isA, false)
        JsonUtil.putBooleanWithDefault(parent, "b", isB, false)
        JsonUtil.putBooleanWithDefault(parent, "c", isC, false)
        JsonUtil.putBooleanWithDefault(parent, "on", isDebugMode, DebugFlags.isDebug)
        JsonUtil.putBooleanWithDefault(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtil.putBooleanWithDefault(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonUtil.putString(parent, "yoserverName", yoServerName)
        JsonUtil.putString(parent, "mapServerName", mapServerName)
        JsonUtil.putString(parent, "mapServerUrl", mapServerUrl)

        JsonUtil.putString(parent, "locationServiceId", locationServiceId)

        // Unlike the boolean flags, this is written every time, so the default 15 is stored too.
        JsonUtil.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }
}
