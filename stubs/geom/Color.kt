// Working replacement of the engine's colour: r, g, b (a Vector3) and alpha.
package geom

class Color(val rgb: Vector3, val alpha: Float) {
    constructor(r: Float, g: Float, b: Float, alpha: Float) : this(Vector3(r, g, b), alpha)
}
