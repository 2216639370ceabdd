package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The landscape storage in the folder the user picked; null when none is picked. */
fun YoStorage.getLandscapeStorage(): LandscapeStorage? = rootFolder()?.let { LandscapeStorage(it) }
