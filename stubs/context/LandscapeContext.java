// Stand-in for the engine's landscape context (the engine is not rebuilt): the weather the landscape shows,
// the signal the host's ticks arrive on (a DeltaEvent each), the game state, the registry of landscape classes,
// the view that shows the landscape and the owner (the screen) that holds it. Java, so that Kotlin callers may
// use both context.weather and context.getWeather().
package context;

import rs.lib.mp.event.Signal;
import scene.LandscapeView;
import yo.lib.mp.model.weather.MomentWeather;

public class LandscapeContext {
    public final Signal tickSignal = new Signal();
    public final GameState gameState = new GameState();
    private final MomentWeather weather = new MomentWeather();
    public final LandscapeRegistry landscapeRegistry = new LandscapeRegistry();
    public final Owner owner = new Owner();
    private LandscapeView view;

    public MomentWeather getWeather() { return weather; }

    /** The view made for this context; it hands itself in when it is made. */
    public LandscapeView getView() { return view; }
    public void setView(LandscapeView view) { this.view = view; }

    /** The screen that holds the landscape; once it is disposed, nothing more is set up for it. The host program,
     *  which closes its screens, is not part of this one, so here it is never disposed. */
    public static class Owner {
        public boolean isDisposed() { return false; }
    }
}
