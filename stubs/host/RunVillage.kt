// Stand-in for the host program (the app and its engine are not rebuilt): the engine's part of showing the village,
// and no more. It makes a landscape context and its view on a screen of a plain size, has the program offer its
// village, loads it with LandscapeClassLoadTask, then ticks it frame by frame for the given simulated seconds (600
// when none are given) with the actors' debug log on, printing each of their lines after the simulated time.
package host

import app.actor.VillageLandscape
import context.LandscapeContext
import core.AppContext
import core.DebugFlags
import core.Logger
import core.Threads
import java.util.Locale
import landscape.LandscapeClassLoadTask
import scene.LandscapeView

private const val FRAME_MS = 20L

fun main(args: Array<String>) {
    val seconds = args.firstOrNull()?.toLong() ?: 600L
    DebugFlags.enabled = true
    DebugFlags.isDebug = true
    DebugFlags.verbose = true
    val start = AppContext.now()
    Logger.printer = { println(String.format(Locale.ROOT, "%8.2f %s", (AppContext.now() - start) / 1000.0, it)) }
    val view = LandscapeView(LandscapeContext())
    loadVillage(view)
    repeat((seconds * 1000 / FRAME_MS).toInt()) { view.host().tick(FRAME_MS) }
}

/** Shows the village in [view] on a 1280x720 stage: the program offers it, LandscapeClassLoadTask loads it. */
fun loadVillage(view: LandscapeView): VillageLandscape {
    val context = view.getContext()
    view.host().requireStage().setSize(1280f, 720f)
    VillageLandscape.offer(context)
    val load = LandscapeClassLoadTask(context, LandscapeClassLoadTask.VILLAGE_ID)
    load.start()
    Threads.mainThread().runPending()
    check(load.isSuccess) { "The village did not load: ${load.error}" }
    return load.getStage() as VillageLandscape
}
