/*
 * Holds a landscape view's water settings, mainly an optional mask rectangle. It tells the owning
 * LandscapeViewInfo about each change through invalidate. The maskRect setter and setContent check
 * the calling thread and throw once seal() has been called. readJson and writeJson move the
 * rectangle to and from JSON as one comma-separated string of x, y, width and height.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import core.AppContext

import rs.lib.mp.json.JsonUtil as JsonUtils
import rs.lib.mp.pixi.Rect
import rs.lib.mp.thread.ThreadController

class WaterInfo(val landscapeViewInfo: LandscapeViewInfo) {
    lateinit var config: WaterConfig

    /**
     * Once true, the maskRect setter and setContent throw IllegalStateException, and assertThread
     * stops checking.
     */
    private var isSealed: Boolean = false

    var maskRect: Rect? = null
        set(value) {
            assertThread()
            assertSeal()
            field = value
            // Every assignment, including null or the same value, invalidates the owning view
            // info.
            invalidate()
        }

    private var threadController: ThreadController

    init {
        // The controller is captured once here, so later checks compare against the thread setup
        // that existed at construction.
        threadController = AppContext.threadControllerOrNull() ?: AppContext.defaultThreadController()
    }

    private fun assertSeal() {
        if (isSealed) throw IllegalStateException("sealed")
    }

    private fun assertThread() {
        if (isSealed) return
        // With no app thread controller registered, thread checks are skipped entirely.
        if (AppContext.threadControllerOrNull() == null) return
        threadController.checkThread()
    }

    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        // The copy is built unsealed around the given view info, so it stays editable even if this
        // one is sealed.
        val info = WaterInfo(landscapeViewInfoCopy)
        info.setContent(this)
        return info
    }

    fun formatRect(r: Rect): String {
        return "${r.x}, ${r.y}, ${r.width}, ${r.height}"
    }

    fun invalidate() {
        landscapeViewInfo.invalidate()
    }

    /**
     * Fills the passed rect in place, or a new one when it is null, from regex groups 1 to 4 as
     * floats. It returns null for null input or a string that does not fully match.
     */
    fun parseRect(rect: Rect?, s: String?): Rect? {
        if (s == null) return null
        val r = rect ?: Rect()

        val m = RECT_REGEXP.matchEntire(s) ?: return null
        r.x = m.groupValues[1].toFloat()
        r.y = m.groupValues[2].toFloat()
        r.width = m.groupValues[3].toFloat()
        r.height = m.groupValues[4].toFloat()
        return r
    }

    fun readJson(node: JsonObject) {
        // Goes through the setter, so it fails on a sealed instance; a missing or unparsable key
        // clears the mask.
        maskRect = parseRect(null, JsonUtils.getString(node, "maskRect"))
    }

    fun seal() {
        isSealed = true
    }

    fun setContent(ob: WaterInfo) {
        assertThread()
        assertSeal()
        val obMaskRect = ob.maskRect
        if (obMaskRect == null) {
            maskRect = null
        } else {
            (maskRect ?: Rect().also { maskRect = it }).copyFrom(obMaskRect)
            invalidate()
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // When the mask is null, the key is omitted rather than written as null.
        maskRect?.let { JsonUtils.put(map, "maskRect", formatRect(it)) }
    }
}
