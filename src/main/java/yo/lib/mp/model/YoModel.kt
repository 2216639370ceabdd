package yo.lib.mp.model

import android.content.Context
import android.content.SharedPreferences
import common.Platform

/** The app's model: what the options and the rest of the program ask of it. */
object YoModel {
    /** Locked landscapes stay locked until they are paid for. */
    val isLandscapeLockingEnabled: Boolean = true

    val settings = Settings()

    /** Key-value settings, stored in the app's shared preferences so they last to the next start. */
    class Settings {
        private val prefs: SharedPreferences
            get() = Platform.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

        fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

        fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

        fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    }
}
