// Working replacement of the engine's multiplatform context: the display density (pixels per
// density-independent unit), the display's own by default.
package core

import display.DisplayInfo

class MpContext(val density: Float = DisplayInfo.metrics()?.density ?: 1f)
