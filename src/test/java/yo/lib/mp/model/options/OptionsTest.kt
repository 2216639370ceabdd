/*
 * Tests how DebugOptions and GeneralOptions read and write their JSON sections, named by each
 * node's name, and which defaults they use for absent or malformed keys. It also checks that a
 * change that alters a value gets written to OptionsNode.optionsFile once the main looper is
 * idled, while a change that alters nothing leaves the file alone. Further tests follow offer
 * scheduling, rate timing, water auto-detection, and loading back what was stored. setUp resets
 * both nodes with readJson(null), lets that reset's write run, and then deletes the file, so a
 * test can check whether its own change wrote one.
 */
package yo.lib.mp.model.options

import android.os.Looper
import common.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point
import y6.TimeUtil
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    @Before
    fun setUp() {
        Platform.setContext(RuntimeEnvironment.getApplication())
        GeneralOptions.readJson(null)
        DebugOptions.readJson(null)
        idle()
        OptionsNode.optionsFile().delete()
    }

    @After
    fun tearDown() = idle()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun read(node: OptionsNode, text: String) = node.readJson(JsonUtil.parse(text) as JsonObject)

    /**
     * writeJson adds the node's object to the root under the node's name, and this returns just
     * that object.
     */
    private fun written(node: OptionsNode): JsonObject {
        val root = LinkedHashMap<String, JsonElement>()
        node.writeJson(root)
        return root[node.name] as JsonObject
    }

    @Test
    fun debugOptionsReadAndWriteTheirSection() {
        read(DebugOptions, """{"debug":{"panel":true,"on":true,"yoserverName":"s1","minHoursToFillScreen":20,
            "parallax":{"enabled":true,"quality":2,"focus":0.5,"radius":{"x":10,"y":5},"speedRps":1.5}}}""")
        assertTrue(DebugOptions.isPanelVisible && DebugOptions.isDebugMode && DebugOptions.Parallax.isEnabled)
        assertEquals("s1", DebugOptions.yoServerName)
        assertEquals(Point(10f, 5f), DebugOptions.Parallax.radius)
        // Keys absent from the input are written with their defaults, and the radius numbers are
        // written as 10.0 and 5.0.
        assertEquals(JsonUtil.parse("""{"panel":true,"on":true,"yoserverName":"s1","minHoursToFillScreen":20,
            "parallax":{"panel":false,"enabled":true,"quality":2,"focus":0.5,"radius":{"x":10.0,"y":5.0},
            "radiusLock":false,"speedVisible":false,"speedRps":1.5}}"""), written(DebugOptions))
    }

    @Test
    fun debugMissingKeysReadTheirDefaultsAndNanComesBack() {
        read(DebugOptions, """{"debug":{"parallax":{"radius":{"x":1,"y":2}}}}""")
        // A quality that is not a number reads as -1, and the absent minHoursToFillScreen reads as
        // 15.
        read(DebugOptions, """{"debug":{"parallax":{"quality":"high"}}}""")
        assertEquals(-1, DebugOptions.Parallax.quality)
        assertEquals(15, DebugOptions.minHoursToFillScreen)
        // a missing radius keeps the one read before
        assertEquals(Point(1f, 2f), DebugOptions.Parallax.radius)
        val text = JsonObject(mapOf("debug" to written(DebugOptions))).toString()
        // The focus was never given, so it holds NaN, and the written text carries NaN as a bare
        // token.
        assertTrue(text.contains("\"focus\":NaN"))
        DebugOptions.Parallax.focus = 0.25f
        read(DebugOptions, text)
        // Reading that text back restores NaN over the 0.25 that was set.
        assertTrue(DebugOptions.Parallax.focus.isNaN())
    }

    @Test
    fun debugChangeIsReportedOnlyWhenTheValueDiffers() {
        DebugOptions.minHoursToFillScreen = 15
        idle()
        // 15 is already the value after setUp, so nothing changes and no file is written.
        assertFalse(OptionsNode.optionsFile().exists())
        DebugOptions.Parallax.quality = 3
        idle()
        assertTrue(OptionsNode.optionsFile().exists())
    }

    @Test
    fun generalOptionsReadAndWriteTheirSectionAndChildren() {
        read(GeneralOptions, """{"general":{"tutorialComplete":true,"rateSeenGmt":"2024-05-01T10:00:00Z",
            "photoLandscapeOfferLaunchCount":12,"photoLandscapeOfferLaunchDelta":10,"featureSeen_radar":true,
            "showWaterInPhotoLandscapes":false,"selectedLandscapes":{"village":true},"parallax":{"enabled":false},
            "fun":{"enabled":false},"appUpdate":{"lastOfferVersionCode":900},
            "backgroundLocationDisabledGuide":{"show":false,"countdown":3}}}""")
        assertTrue(GeneralOptions.isTutorialComplete && GeneralOptions.wasFeatureSeen("radar"))
        assertEquals(12L, GeneralOptions.getNextOfferLaunchCount(GeneralOptions.ID_PHOTO_LANDSCAPE))
        assertFalse(GeneralOptions.toShowWaterInPhotoLandscapes)
        assertTrue(GeneralOptions.SeenLandscapes.wasNativeLandscapeSeen("village"))
        assertFalse(GeneralOptions.Parallax.isEnabled || GeneralOptions.Fun.isEnabled)
        assertEquals(900L, GeneralOptions.AppUpdate.lastOfferVersionCode)
        // an absent guide section reads its defaults
        assertTrue(GeneralOptions.alarmNotificationDisabledGuide.toShow)
        val w = written(GeneralOptions)
        assertEquals(JsonPrimitive("2024-05-01T10:00:00Z"), w["rateSeenGmt"])
        assertEquals(JsonPrimitive(10L), w["photoLandscapeOfferLaunchDelta"])
        assertEquals(JsonPrimitive(true), w["featureSeen_radar"])
        assertEquals(JsonPrimitive(false), w["showWaterInPhotoLandscapes"])
        // tutorialInspectorComplete, which was never set, is left out of the output.
        assertNull(w["tutorialInspectorComplete"])
        assertEquals(JsonUtil.parse("""{"village":true}"""), w["selectedLandscapes"])
        assertEquals(JsonUtil.parse("""{"lastOfferVersionCode":900}"""), w["appUpdate"])
        assertEquals(JsonUtil.parse("""{"show":false,"countdown":3}"""), w["backgroundLocationDisabledGuide"])
        assertEquals(JsonObject(emptyMap()), w["alarmNotificationDisabledGuide"])
    }

    @Test
    fun offersAreScheduledFurtherApartAndWritten() {
        GeneralSettings.activitySessionCount = 7
        GeneralOptions.resetNextOfferLaunch(GeneralOptions.ID_SALE)
        GeneralOptions.scheduleNextLaunchOffer(GeneralOptions.ID_SALE)
        // Scheduling adds the current delta to the session count, 7 + 2 = 9, and doubles the delta
        // to 4.
        assertEquals(9L, GeneralOptions.getNextOfferLaunchCount(GeneralOptions.ID_SALE))
        GeneralSettings.activitySessionCount = 9
        GeneralOptions.scheduleNextLaunchOffer(GeneralOptions.ID_SALE)
        val w = written(GeneralOptions)
        // The second schedule gives 9 + 4 = 13 and stores the doubled delta, 8.
        assertEquals(JsonPrimitive(13L), w["saleOfferLaunchCount"])
        assertEquals(JsonPrimitive(8L), w["saleOfferLaunchDelta"])
        GeneralOptions.resetNextOfferLaunch(GeneralOptions.ID_SALE)
        GeneralOptions.readJson(JsonObject(mapOf("general" to w)))
        assertEquals(13L, GeneralOptions.getNextOfferLaunchCount(GeneralOptions.ID_SALE))
        GeneralOptions.resetNextOfferLaunch(GeneralOptions.ID_PHOTO_LANDSCAPE)
        // After a reset, the photo landscape offer has a delta of 10, whereas the common delta is
        // 2.
        assertEquals(10L, GeneralOptions.getOfferLaunchDelta(GeneralOptions.ID_PHOTO_LANDSCAPE))
        // an id never scheduled is due at once, with the common delta
        assertEquals(0L, GeneralOptions.getNextOfferLaunchCount("never"))
        assertEquals(2L, GeneralOptions.getOfferLaunchDelta("never"))
        // an offer given a launch count but no delta is scheduled with the default delta
        GeneralOptions.setNextOfferLaunchCount("counted", 5L)
        GeneralOptions.scheduleNextLaunchOffer("counted")
        // Sessions still stand at 9, so 9 + 2 = 11, using the default delta.
        assertEquals(11L, GeneralOptions.getNextOfferLaunchCount("counted"))
    }

    @Test
    fun aFeatureSeenIsWrittenAndStoredOnce() {
        GeneralOptions.markFeatureSeen("compass")
        assertEquals(JsonPrimitive(true), written(GeneralOptions)["featureSeen_compass"])
        idle()
        OptionsNode.optionsFile().delete()
        GeneralOptions.markFeatureSeen("compass")
        idle()
        // Marking a feature already seen changes nothing, so no file is written.
        assertFalse(OptionsNode.optionsFile().exists())
    }

    @Test
    fun rateIsRequiredAfterAYearAndAClickExpiresAfterADay() {
        val hour = 3600_000L
        val now = TimeUtil.nowGmt()
        assertTrue(GeneralOptions.isRateRequired)
        assertFalse(GeneralOptions.isRateClickedExpired())
        GeneralOptions.rateClickedGmt = now - 25 * hour
        // A click 25 hours ago is more than a day old and counts as expired; one an hour ago does
        // not.
        assertTrue(GeneralOptions.isRateClickedExpired())
        GeneralOptions.rateClickedGmt = now - hour
        assertFalse(GeneralOptions.isRateClickedExpired())
        // with no seen time the click time decides
        assertFalse(GeneralOptions.isRateRequired)
        GeneralOptions.rateSeenGmt = now - 400 * 24 * hour
        // A seen time 400 days back makes a rate required again.
        assertTrue(GeneralOptions.isRateRequired)
    }

    @Test
    fun waterFollowsItsAutoValueUntilTheUserChoosesOtherwise() {
        GeneralOptions.toShowWaterInPhotoLandscapesAuto = false
        GeneralOptions.glAutoDetectShowWaterOnPhotoLandscapes()
        // Detection finishes only once the main looper runs, so until then the value stays false.
        assertFalse(GeneralOptions.toShowWaterInPhotoLandscapes)
        idle()
        assertTrue(GeneralOptions.toShowWaterInPhotoLandscapes)
        // the value that auto-detection gives stores no choice
        GeneralOptions.toShowWaterInPhotoLandscapes = true
        // A value equal to the auto one is no choice of the user's and writes no key.
        assertNull(written(GeneralOptions)["showWaterInPhotoLandscapes"])
        GeneralOptions.toShowWaterInPhotoLandscapes = false
        GeneralOptions.toShowWaterInPhotoLandscapesAuto = true
        // The user's false outlasts a later change of the auto value to true.
        assertFalse(GeneralOptions.toShowWaterInPhotoLandscapes)
    }

    @Test
    @Config(qualifiers = "w500dp-h800dp-xhdpi")
    fun aLargeLowDensityPhoneScreenShowsNoWater() {
        GeneralOptions.toShowWaterInPhotoLandscapesAuto = true
        GeneralOptions.glAutoDetectShowWaterOnPhotoLandscapes()
        idle()
        assertFalse(GeneralOptions.toShowWaterInPhotoLandscapes)
    }

    @Test
    fun immersiveModeIsKeptInTheSettings() {
        read(GeneralOptions, """{"general":{"immersiveMode":true}}""")
        // The value is stored in YoModel.settings, not in the general section, so it is written to
        // neither.
        assertTrue(YoModel.settings.getBoolean("immersiveMode", false))
        // an absent key leaves the setting as it is
        GeneralOptions.readJson(null)
        assertTrue(GeneralOptions.isImmersiveMode)
        assertNull(written(GeneralOptions)["immersiveMode"])
    }

    @Test
    fun invalidatedOptionsAreStoredForTheNextStart() {
        GeneralOptions.isTutorialComplete = true
        // Both changes differ from the defaults, so idling writes them to the options file.
        DebugOptions.Parallax.quality = 3
        idle()
        GeneralOptions.isTutorialComplete = false
        DebugOptions.Parallax.quality = -1
        // load reads the file back over the in-memory values changed just before.
        GeneralOptions.load()
        DebugOptions.load()
        assertTrue(GeneralOptions.isTutorialComplete)
        assertEquals(3, DebugOptions.Parallax.quality)
        // with no options file yet, a start reads the defaults
        OptionsNode.optionsFile().delete()
        GeneralOptions.load()
        assertFalse(GeneralOptions.isTutorialComplete)
    }
}
