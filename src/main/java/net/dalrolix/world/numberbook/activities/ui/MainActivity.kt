/*
 * Works as a splash screen: records the default search type, clears cached results once per week,
 * sets the app language, then after three seconds opens the main screen or the login screen
 * depending on a stored "logged" flag. The database handler has to be created before the cache
 * check runs.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log

import java.util.Calendar

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class MainActivity : BaseActivity() {
    var db: DatabaseHandler? = null

    // Clears the cached results whenever the week of the year changes
    fun checkcashTime() {
        Log.e("checking month", "checking month")
        val calendar = Calendar.getInstance()
        val week = calendar.get(Calendar.WEEK_OF_YEAR)
        // The week number is compared as text under the key "month"; for example, with "12" stored
        // and week 13 now, "13" is saved and the cache is deleted, and any change of week,
        // backward too, clears it.
        if (MyPreferenceManager.getFromSharedPreferences(ResultsService.context, "month") == week.toString()) {

        } else {

            Log.e("month", "not equal")
            MyPreferenceManager.saveToSharedPreferences(ResultsService.context, "month", week.toString())


            // db must already be assigned; onCreate creates it just before calling this method.
            db!!.deleteAllCash()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.d("Flavor", "dalilkflavor")
        MyPreferenceManager.saveToSharedPreferences(this@MainActivity, Constants.latestSearch, Constants.byNum)
        db = DatabaseHandler(this@MainActivity)
        checkcashTime()
        App.getApp().initAppLanguage(this@MainActivity)

        Handler().postDelayed(
                {
                    // Only the exact string "true" counts as logged in; a missing value defaults
                    // to "false" and leads to the login screen.
                    if (PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString("logged", "false") == "true") {
                        startActivity(Intent(this@MainActivity, MainScreen::class.java))
                    } else {
                        startActivity(Intent(this@MainActivity, LoginActivity::class.java))

                    }
                },
                3000) // 3 second
    }

}
