package net.dalrolix.world.numberbook.activities.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of the app's activities. Each screen that needs the stored language applies it
 * itself through App.initAppLanguage.
 */
open class BaseActivity : AppCompatActivity()
