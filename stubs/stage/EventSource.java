// Stand-in for the engine's event source (the engine is not rebuilt): something whose events arrive on a thread,
// which callers post to. Java, so that Kotlin callers may use both source.threadController and
// source.getThreadController().
package stage;

import rs.lib.mp.thread.ThreadController;

public interface EventSource {
    ThreadController getThreadController();
}
