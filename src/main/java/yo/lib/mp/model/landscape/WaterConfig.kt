package yo.lib.mp.model.landscape

/** The water settings of a landscape view, which its WaterInfo carries. */
class WaterConfig
