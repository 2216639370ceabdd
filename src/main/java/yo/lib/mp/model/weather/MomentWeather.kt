package yo.lib.mp.model.weather

/**
 * The weather at one moment, as the landscape shows it. The weather model fills it in.
 */
class MomentWeather {
    val sky = Sky()

    /**
     * True only when the sky's precipitation is marked as rain.
     */
    fun isRaining(): Boolean = sky.precipitation.isRain

    class Sky {
        val precipitation = Precipitation()
    }

    class Precipitation {
        var isRain = false
    }
}
