// Working replacement of the engine's seeded random numbers: the same seed gives the same sequence.
package randomizer

import kotlin.random.Random

class Randomizer(seed: Int) {
    private val random = Random(seed)

    /** 0 (included) to [bound] (excluded). */
    fun nextInt(bound: Int): Int = random.nextInt(bound)
}
