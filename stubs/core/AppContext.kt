// Working replacement of the engine's app context: the app clock, which the host's ticks advance so that
// a run is repeatable, and the app's thread controllers. The class itself is a plain handle that the
// program passes around.
package core

import rs.lib.mp.thread.ThreadController

class AppContext {
    companion object {
        private var clockMs = 0L
        private var suffixCounter = 0L

        /** The seed that the actors' random choices start from. */
        private val randomSeed = 1L

        @JvmStatic
        fun currentTimeMillis(): Long = clockMs

        @JvmStatic
        fun current(): Long = clockMs

        @JvmStatic
        fun now(): Long = clockMs

        /** The host's tick: moves the app clock on by [ms]. */
        @JvmStatic
        fun advance(ms: Long) {
            clockMs += ms
        }

        @JvmStatic
        fun getRandomSeed(): Long = randomSeed

        @JvmStatic
        fun seed(): Long = randomSeed

        @JvmStatic
        fun getMainThread(): ThreadController = Threads.mainThread()

        /** The app's own thread controller, which a host program may register; none is registered here. */
        @JvmStatic
        fun threadControllerOrNull(): ThreadController? = null

        @JvmStatic
        fun defaultThreadController(): ThreadController = Threads.mainThread()

        /** A suffix no earlier call in this process gave, for temporary file names. */
        @JvmStatic
        @Synchronized
        fun uniqueSuffix(): String = System.currentTimeMillis().toString() + "_" + (++suffixCounter)
    }
}
