package net.dalrolix.world.numberbook.activities.ui

import android.content.Context
import net.dalrolix.world.numberbook.activities.ui.utils.PreferenceHelper

/**
 * Remembers whether the welcome slides have been shown; true until WelcomeActivity sets it false.
 */
class PreferenceManager(context: Context) {

    private val preferenceHelper = PreferenceHelper(context)

    var isFirstTimeLaunch: Boolean
        get() = preferenceHelper.getBoolean(IS_FIRST_TIME_LAUNCH, true)
        set(value) = preferenceHelper.setBoolean(IS_FIRST_TIME_LAUNCH, value)

    companion object {
        private const val IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"
    }
}
