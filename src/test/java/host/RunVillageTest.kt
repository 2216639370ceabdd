package host

import app.actor.TestVillage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

class RunVillageTest {
    /**
     * Kept so that restore can put back the real stream after the capture.
     */
    private val out = System.out

    @After
    fun restore() {
        System.setOut(out)
        TestVillage.restore()
    }

    @Test
    fun theStartLoadsTheVillageAndPrintsTheGrandpasScenesThePeckingChickensAndTheHorsePassing() {
        val printed = ByteArrayOutputStream()
        // Autoflush makes every printed line reach the buffer before it is read.
        System.setOut(PrintStream(printed, true))
        main(arrayOf("600"))
        val lines = printed.toString().lines()
        // The load-time line must be the first one printed.
        assertTrue(lines.first().contains("I \"Village\" landscape load time: "))
        // The grandpa leaves home for a scene, goes home at its end and after an idle leaves for the next one.
        val grandpa = lines.filter { it.contains("===grandpa.setState(") }
        // At least two scenes ending shows the loop of going out, returning home, idling and going
        // out again.
        assertTrue(grandpa.count { it.contains("(HOME_OUT, ") } >= 2 && grandpa.count { it.contains("(END, ") } >= 2)
        assertTrue(lines.any { it.contains("===chicken.setState(PECK, ") })
        assertTrue(lines.any { it.contains("===horse.setState(MOVE, ") })
    }
}
