// Stand-in for the engine's landscape context (the engine is not rebuilt): the weather the landscape shows, the
// signal the host's ticks arrive on (a DeltaEvent each) and the game state. Java, so that Kotlin callers may use
// both context.weather and context.getWeather().
package context;

import rs.lib.mp.event.Signal;
import yo.lib.mp.model.weather.MomentWeather;

public class LandscapeContext {
    public final Signal tickSignal = new Signal();
    public final GameState gameState = new GameState();
    private final MomentWeather weather = new MomentWeather();

    public MomentWeather getWeather() { return weather; }
}
