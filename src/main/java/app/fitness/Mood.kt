package app.fitness

import scene.LandscapeView

/**
 * The grandpa's mood, read from the landscape view's weather and world. Its level (0 to 3) is 0 in rain, 3 under a
 * clear sky (weather type 0), 2 under a cloudy one (1) and 1 in any greyer weather. Its intensity (0 to 1) is his
 * liveliness: it starts at the level's own value, drifts back towards it as time advances, and rises by what
 * [increase] adds.
 */
class Mood(private val view: LandscapeView) {
    /**
     * Reads the weather at construction, so the view's context and world must exist by then.
     */
    private var intensity = baseIntensity()

    fun reset() {
        intensity = baseIntensity()
    }

    /** [dt] seconds pass: the intensity moves a hundredth of the way to the level's value each second. */
    fun advance(dt: Float) {
        // With the level's value at 0.8, intensity 0.2 and dt 1, intensity rises by 0.006 to
        // 0.206. A dt of 100 or more jumps straight to the level's value, and a negative dt
        // changes nothing.
        intensity += (baseIntensity() - intensity) * (dt / DRIFT_SECONDS).coerceIn(0f, 1f)
    }

    fun getLevel(): Int = when {
        view.getContext().getWeather().sky.precipitation.isRain -> 0
        view.getWorld().weatherType == 0 -> 3
        view.getWorld().weatherType == 1 -> 2
        else -> 1
    }

    fun getIntensity(): Float = intensity

    fun setIntensity(value: Float) {
        // Every write is clamped, so increase can never push the intensity past 1 or below 0.
        intensity = value.coerceIn(0f, 1f)
    }

    fun increase(value: Float) = setIntensity(intensity + value)

    /** How calm he is: 1 when not lively at all. */
    fun getWeight(): Float = 1f - intensity

    /** Lively enough to run. */
    fun isReady(): Boolean = intensity >= READY_INTENSITY

    fun isGood(): Boolean = getLevel() >= 2

    fun isEnergetic(): Boolean = intensity >= ENERGETIC_INTENSITY

    /** The home-out clip: 2 (sad) at level 0, 1 (happy) in a good mood, else 0. */
    fun getVariant(): Int = if (getLevel() == 0) 2 else if (isGood()) 1 else 0

    /**
     * Level 0 gives 0.2, 1 gives 0.4, 2 gives 0.6 and 3 gives 0.8. The weather is read anew on
     * each call.
     */
    private fun baseIntensity(): Float = 0.2f + 0.2f * getLevel()

    companion object {
        private const val DRIFT_SECONDS = 100f
        private const val READY_INTENSITY = 0.5f
        private const val ENERGETIC_INTENSITY = 0.75f
    }
}
