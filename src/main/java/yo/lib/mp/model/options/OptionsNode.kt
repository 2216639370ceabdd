package yo.lib.mp.model.options

import common.Platform
import core.AppContext
import java.io.File
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A node of the persisted options: its own JSON section [name] inside its parent's, holding the sections
 * of its children. A change calls invalidate(); the root then stores its section in the options file on the
 * main thread, once for all the changes made before that runs. The program's start reads each root back
 * with load().
 */
abstract class OptionsNode(val name: String) {
    private var parentNode: OptionsNode? = null
    private val children = ArrayList<OptionsNode>()
    /**
     * Set while a save is posted, so many changes before it runs give one write.
     */
    private var isSaveScheduled = false

    fun addChild(child: OptionsNode) {
        child.parentNode = this
        children.add(child)
    }

    /**
     * Reports a change. Without an Android context (a plain JVM) there is no files folder, and the options
     * stay in memory.
     */
    fun invalidate() {
        // Only a root saves; a child passes the change up until it reaches one.
        val parent = parentNode
        if (parent != null) {
            parent.invalidate()
            return
        }
        if (isSaveScheduled || !Platform.isAndroid) return
        isSaveScheduled = true
        // The save is posted, not run here, so every change made before it runs is written
        // together.
        AppContext.getMainThread().post { save() }
    }

    fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        // Values that are equal by equals() schedule no save.
        if (oldValue != newValue) invalidate()
    }

    /** Reads this node's section of [parent] (null when absent, which reads the defaults), children too. */
    fun readJson(parent: JsonObject?) {
        val json = JsonUtil.getObject(parent, name)
        doReadJson(json)
        children.forEach { it.readJson(json) }
    }

    /** Writes this node's section into [parent], children too. */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val map = JsonUtil.putObject(parent, name)
        doWriteJson(map)
        children.forEach { it.writeJson(map) }
    }

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    /** Reads this root's section from the options file, as the last save left it. */
    fun load() {
        readJson(readFile())
    }

    /** Replaces this root's section in the options file; the other roots' sections stay. */
    private fun save() {
        // Cleared before writing, so a change made after this point posts a new save.
        isSaveScheduled = false
        // Starts from the whole file, so the other roots' sections survive. A missing file, or one
        // that is not an object, starts empty.
        val all = LinkedHashMap<String, JsonElement>(readFile() ?: emptyMap())
        writeJson(all)
        optionsFile().writeText(JsonObject(all).toString())
    }

    companion object {
        /** The options file in the app's files folder. */
        @JvmStatic
        fun optionsFile(): File = File(Platform.getContext().filesDir, "options.json")

        private fun readFile(): JsonObject? {
            val file = optionsFile()
            // Content that parses to anything but a JSON object counts as absent, and readers get
            // their defaults.
            return if (file.exists()) JsonUtil.parse(file.readText()) as? JsonObject else null
        }
    }
}
