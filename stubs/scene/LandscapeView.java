// Stand-in for the engine's landscape view and its host (the engine and the renderer are not rebuilt): the
// landscape it shows, its context, its projector and thread, and the host with the stage that touches arrive on.
// The host's tick moves the app clock on, dispatches the context's tick signal and then runs what was posted to the
// view's thread. It also holds the world (clock, time state, weather type), the light and the Spine loader. Java, so
// that Kotlin callers may use both view.context and view.getContext().
package scene;

import context.LandscapeContext;
import core.AppContext;
import core.Threads;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.spine.SpineManager;
import rs.lib.mp.thread.ThreadController;
import stage.EventSource;

public class LandscapeView implements EventSource {
    private final LandscapeContext context;
    private final Projector projector = new Projector(() -> host().requireStage().getWidth() / 2f);
    private final Host host = new Host();
    private final World world = new World();
    private final LightModel lightModel = new LightModel();
    private final SpineManager spineManager = new SpineManager();
    private Landscape landscape;

    public LandscapeView(LandscapeContext context) {
        this.context = context;
        context.setView(this);
    }

    public LandscapeContext getContext() { return context; }
    public Projector getProjector() { return projector; }
    @Override
    public ThreadController getThreadController() { return Threads.mainThread(); }
    public ThreadController getThread() { return getThreadController(); }
    public World getWorld() { return world; }
    public LightModel getLightModel() { return lightModel; }
    public Light getLight() { return lightModel.getLight(); }
    public SpineManager getSpineManager() { return spineManager; }
    public Landscape getLandscape() { return landscape; }
    public void setLandscape(Landscape landscape) { this.landscape = landscape; }
    public Host host() { return host; }
    /** The display object the view shows the landscape in: the host's stage. */
    public Container getView() { return host.requireStage(); }

    public class Host {
        private final Stage stage = new Stage();

        public LandscapeContext getContext() { return context; }
        public Stage requireStage() { return stage; }

        /** One frame of the host: [deltaMs] milliseconds pass. */
        public void tick(long deltaMs) {
            AppContext.advance(deltaMs);
            context.tickSignal.dispatch(new DeltaEvent(deltaMs));
            getThreadController().runPending();
        }
    }
}
