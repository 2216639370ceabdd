/*
 * Tests WaterInfo's maskRect, which is read from and written to JSON as text of four
 * comma-separated numbers. Each change to the rect is reported through the onChange event of the
 * LandscapeViewInfo it belongs to. The tests also cover copy, setContent and seal. copy makes a
 * new rect, setContent copies values into the rect already held, and seal turns both writes into
 * IllegalStateException.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Rect

class WaterInfoTest {
    /**
     * The one-element array is a mutable counter that the listener lambda can increment and the
     * test can read afterwards.
     */
    private fun changes(view: LandscapeViewInfo): IntArray {
        val count = IntArray(1)
        view.onChange.add { _: Any? -> count[0]++ }
        return count
    }

    @Test
    fun maskRectIsReadWrittenAndReachesItsView() {
        val view = LandscapeViewInfo()
        val changed = changes(view)
        val water = WaterInfo(view)
        water.readJson(JsonUtil.parse("""{"maskRect":"10.0, 20.0, 300.0, 40.0"}""") as JsonObject)
        assertEquals(Rect(10f, 20f, 300f, 40f), water.maskRect)
        // Reading a rect reports exactly one change on its view.
        assertEquals(1, changed[0])
        val map = LinkedHashMap<String, JsonElement>()
        water.writeJson(map)
        assertEquals(JsonPrimitive("10.0, 20.0, 300.0, 40.0"), map["maskRect"])
    }

    @Test
    fun rectTextRoundTripsAndTwoNumbersAreNoRect() {
        val water = WaterInfo(LandscapeViewInfo())
        val r = Rect(-2.5f, 0.001f, 1e10f, 3f)
        // Formatting and parsing must keep negatives, small fractions and 1e10 exactly.
        assertEquals(r, water.parseRect(null, water.formatRect(r)))
        val kept = Rect(1f, 2f, 3f, 4f)
        // Text with two numbers yields null and leaves the rect passed in unchanged.
        assertNull(water.parseRect(kept, "10, 20"))
        assertEquals(Rect(1f, 2f, 3f, 4f), kept)
        // An object without maskRect clears the rect, and a null rect writes no key at all.
        water.readJson(JsonObject(emptyMap()))
        assertNull(water.maskRect)
        val map = LinkedHashMap<String, JsonElement>()
        water.writeJson(map)
        assertTrue(map.isEmpty())
    }

    @Test
    fun copyAndSetContentCopyIntoTheHeldRect() {
        val water = WaterInfo(LandscapeViewInfo())
        water.maskRect = Rect(1f, 2f, 3f, 4f)
        val copy = water.copy(LandscapeViewInfo())
        assertEquals(water.maskRect, copy.maskRect)
        // copy gives the new info its own Rect instance, so later changes to one do not reach the
        // other.
        assertNotSame(water.maskRect, copy.maskRect)
        val held = copy.maskRect
        val view = LandscapeViewInfo()
        val source = WaterInfo(view).also { it.maskRect = Rect(5f, 6f, 7f, 8f) }
        val copyChanged = changes(copy.landscapeViewInfo)
        // setContent copies the source's values into the Rect already held rather than replacing
        // it, and reports one change on the copy's view.
        copy.setContent(source)
        assertSame(held, copy.maskRect)
        assertEquals(Rect(5f, 6f, 7f, 8f), held)
        assertEquals(1, copyChanged[0])
    }

    @Test
    fun aSealedInfoRefusesWrites() {
        val water = WaterInfo(LandscapeViewInfo())
        water.maskRect = Rect(1f, 2f, 3f, 4f)
        water.seal()
        val other = WaterInfo(LandscapeViewInfo()).also { it.maskRect = Rect() }
        for (write in listOf({ water.maskRect = null }, { water.setContent(other) })) {
            try {
                write()
                // AssertionError is not an IllegalStateException, so it is not caught here and
                // fails the test if a write went through.
                throw AssertionError("a write after seal went through")
            } catch (e: IllegalStateException) {
            }
        }
        assertEquals(Rect(1f, 2f, 3f, 4f), water.maskRect)
    }
}
