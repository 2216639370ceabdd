// Stand-in for the engine's landscape context (the engine is not rebuilt): the weather the landscape shows and
// the signal the host's ticks arrive on (a DeltaEvent each). Java, so that Kotlin callers may use both
// context.weather and context.getWeather().
package context;

import rs.lib.mp.event.Signal;
import yo.lib.mp.model.weather.MomentWeather;

public class LandscapeContext {
    public final Signal tickSignal = new Signal();
    private final MomentWeather weather = new MomentWeather();

    public MomentWeather getWeather() { return weather; }
}
