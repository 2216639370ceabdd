package yo.lib.mp.model.landscape

/**
 * An optional sign, digits with an optional fraction or a bare fraction, and an optional exponent.
 */
private const val NUMBER = "[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?"

/** A rectangle as WaterInfo.formatRect writes it: "x, y, width, height", each group a decimal number. */
val RECT_REGEXP = Regex(List(4) { "\\s*($NUMBER)\\s*" }.joinToString(","))
