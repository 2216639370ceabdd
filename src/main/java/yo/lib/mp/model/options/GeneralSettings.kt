package yo.lib.mp.model.options

import yo.lib.mp.model.YoModel

/** Counters the app keeps in YoModel.settings, beside the JSON options. */
object GeneralSettings {
    /** How many activity sessions the app has had; offers are scheduled in these units. */
    var activitySessionCount: Long
        get() = YoModel.settings.getLong("activitySessionCount", 0L)
        set(value) = YoModel.settings.setLong("activitySessionCount", value)
}
