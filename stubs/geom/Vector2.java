// Working replacement of the engine's 2D vector, in Java so that Kotlin callers may use both v.x and v.getX().
// add, sub, mul, normalized and interpolate return new vectors; normalize, rotate and limit change this one and
// return it.
package geom;

public class Vector2 {
    private float x;
    private float y;

    public Vector2(float value) { this(value, value); }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2 zero() { return new Vector2(0f); }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public Vector2 add(Vector2 v) { return new Vector2(x + v.x, y + v.y); }
    public Vector2 sub(Vector2 v) { return new Vector2(x - v.x, y - v.y); }
    public Vector2 mul(float f) { return new Vector2(x * f, y * f); }
    public float dot(Vector2 v) { return x * v.x + y * v.y; }
    public float lengthSquared() { return x * x + y * y; }
    public float length() { return (float) Math.sqrt(lengthSquared()); }
    public Vector2 normalized() { return new Vector2(x, y).normalize(); }

    public Vector2 normalize() {
        float length = length();
        if (length > 0f) {
            x /= length;
            y /= length;
        }
        return this;
    }

    /** Turns this vector by [degrees], counter-clockwise for a y axis that points up. */
    public Vector2 rotate(float degrees) {
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float rx = x * cos - y * sin;
        y = x * sin + y * cos;
        x = rx;
        return this;
    }

    /** Shortens this vector to [max] when it is longer. */
    public Vector2 limit(float max) {
        float length = length();
        if (length > max) {
            x *= max / length;
            y *= max / length;
        }
        return this;
    }

    /** The angle between this vector and the horizontal axis, in radians from 0 to PI / 2; callers take the side
     *  and the up or down from the signs of x and y. */
    public float getAngle() { return (float) Math.atan2(Math.abs(y), Math.abs(x)); }

    public Vector2 interpolate(Vector2 to, float t) { return new Vector2(x + (to.x - x) * t, y + (to.y - y) * t); }
}
