// Stand-in for the engine's landscape view and its host (the engine and the renderer are not rebuilt): the
// landscape it shows, its context, its projector and thread, and the host with the stage that touches arrive on.
// The host's tick moves the app clock on and dispatches the context's tick signal. Java, so that Kotlin callers may
// use both view.context and view.getContext().
package scene;

import context.LandscapeContext;
import core.AppContext;
import core.Threads;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadController;

public class LandscapeView {
    private final LandscapeContext context;
    private final Projector projector = new Projector();
    private final Host host = new Host();
    private Landscape landscape;

    public LandscapeView(LandscapeContext context) {
        this.context = context;
        context.setView(this);
    }

    public LandscapeContext getContext() { return context; }
    public Projector getProjector() { return projector; }
    public ThreadController getThreadController() { return Threads.mainThread(); }
    public Landscape getLandscape() { return landscape; }
    public void setLandscape(Landscape landscape) { this.landscape = landscape; }
    public Host host() { return host; }

    public class Host {
        private final Stage stage = new Stage();

        public LandscapeContext getContext() { return context; }
        public Stage requireStage() { return stage; }

        /** One frame of the host: [deltaMs] milliseconds pass. */
        public void tick(long deltaMs) {
            AppContext.advance(deltaMs);
            context.tickSignal.dispatch(new DeltaEvent(deltaMs));
        }
    }
}
