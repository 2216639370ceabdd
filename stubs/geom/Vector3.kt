// Working replacement of the engine's 3D vector (a colour's r, g, b as x, y, z).
package geom

class Vector3(val x: Float, val y: Float, val z: Float) {
    constructor(value: Float) : this(value, value, value)

    fun times(f: Float): Vector3 = Vector3(x * f, y * f, z * f)
}
