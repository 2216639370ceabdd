// Working replacement of the engine's 2D point: a value, equal when its coordinates are.
package rs.lib.mp.pixi

data class Point(var x: Float = 0f, var y: Float = 0f)
