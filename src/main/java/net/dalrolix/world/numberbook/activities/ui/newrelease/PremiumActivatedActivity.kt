/*
 * Confirms premium activation and leads back into profile editing. The back button reads the
 * stored profile fields from shared preferences through MyPreferenceManager and copies each one
 * into a string extra. It then adds edit set to "1" and starts CompleteProfileActivity. The system
 * back key runs the default back handling and then opens MainScreen.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button

import net.dalrolix.world.numberbook.activities.ui.BaseActivity
import net.dalrolix.world.numberbook.activities.ui.CompleteProfileActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class PremiumActivatedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_activated)
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            val intent = Intent(this, CompleteProfileActivity::class.java)
            // Most fields come from the byNumber keys, but the name extra is read from
            // NORMAL_USER_NAME.
            intent.putExtra(
                "id",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId)
            )
            intent.putExtra(
                "name",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.NORMAL_USER_NAME)
            )
            intent.putExtra(
                "gender",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberGender)
            )
            // Logs the stored gender at error level on each tap by reading the preference a second
            // time.
            Log.e(
                "gender",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberGender)
            )
            intent.putExtra(
                "email",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberEmail)
            )
            intent.putExtra(
                "job",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberJob)
            )
            intent.putExtra(
                "company",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberCompany)
            )
            intent.putExtra("address", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberAddress))
            intent.putExtra(
                "description",
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberDescription)
            )
            // edit is sent as the string "1", not as a boolean extra.
            intent.putExtra(
                "edit",
                "1"
            )
            // Nothing finishes this activity here, so it stays on the back stack under
            // CompleteProfileActivity.
            startActivity(intent)

        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Starts MainScreen after the default back handling has run.
        startActivity(Intent(this, MainScreen::class.java))
    }
}
