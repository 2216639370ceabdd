package yo.lib.mp.model.options

import yo.lib.mp.model.YoModel

/** Counters the app keeps in YoModel.settings, beside the JSON options. */
object GeneralSettings {
    /** How many activity sessions the app has had; offers are scheduled in these units. */
    var activitySessionCount: Long
        get() = YoModel.settings.getLong("activitySessionCount", 0L)
        set(value) = YoModel.settings.setLong("activitySessionCount", value)

    /** The counter of the last name given to a landscape the user made (LandscapeUtils.findLandscapeName). */
    var savedAuthorLandscapeCounter: Int
        get() = YoModel.settings.getLong("savedAuthorLandscapeCounter", 0L).toInt()
        set(value) = YoModel.settings.setLong("savedAuthorLandscapeCounter", value.toLong())
}
