/*
 * Mutable landscape flags and an optional id, defaulting to false and null.
 */
package app.valdero

public data class ValdeRoResult(
    @JvmField public var newLandscape: Boolean = false,
    @JvmField public var landscapeUpdated: Boolean = false,
    @JvmField public var landscapeId: String? = null,
) {
}
