// Working replacement of the engine's weighted pick: each value is drawn with the odds of its weight among all.
package randomizer

import kotlin.random.Random

class WeightedRandom<T>(vararg choices: Pair<Float, T>) {
    private val choices = choices.toList()

    fun pick(): T {
        var left = Random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in choices) {
            if (weight <= 0f) continue
            left -= weight
            if (left < 0f) return value
        }
        return choices.last { it.first > 0f }.second
    }
}
