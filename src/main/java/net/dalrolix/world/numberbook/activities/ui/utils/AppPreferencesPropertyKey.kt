package net.dalrolix.world.numberbook.activities.ui.utils

/**
 * Names of the app's private preferences file and of its keys.
 */
object AppPreferencesPropertyKey {
    const val PROPERTY_APP_PREFERENCES_NAME = "app_preferences"
    const val PROPERTY_DISPLAYED_RESULT_NUM_POSITION = "displayed_result_num_position"
}
