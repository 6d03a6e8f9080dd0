/*
 * Shows the signed-in user's profile fields read from shared preferences and passes the same
 * values on to the profile editor. onCreate only sets the layout. Every preference read, and the
 * edit listener, happens in onResume, so the screen has no fields of its own. Preferences are its
 * only source and the editor's extras are rebuilt from them on each tap.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

/**
 * The signed-in user's profile as stored in preferences; edit opens CompleteProfileActivity
 * prefilled, as PremiumActivatedActivity does.
 */
class NormalUserProfile : AppCompatActivity() {
    /**
     * Only the layout is set here; reading the values here instead of in onResume would leave
     * stale text after editing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_normal_profile)
    }

    /**
     * Filled on every resume, so values saved by the profile editor show on return.
     */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.tv_name).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.NORMAL_USER_NAME)
        // This is the key LoginActivity writes the international number to, e.g. "201001234567".
        findViewById<TextView>(R.id.tv_mobile).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NUMBER_byNumber)
        findViewById<TextView>(R.id.tv_email).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberEmail)
        findViewById<TextView>(R.id.tv_job).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberJob)
        findViewById<TextView>(R.id.tv_company).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberCompany)
        findViewById<TextView>(R.id.tv_address).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberAddress)
        findViewById<TextView>(R.id.tv_desc).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberDescription)
        // The listener is set again on every resume, replacing the previous one, so one tap starts
        // one editor.
        findViewById<TextView>(R.id.tv_edit_profile).setOnClickListener {
            val intent = Intent(this, CompleteProfileActivity::class.java)
            // The id comes from byNumberId, the same key SearchByName and SearchByNumber send as
            // mobUserId, not from the DATABASE_ID key LoginActivity saves.
            intent.putExtra("id", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId))
            intent.putExtra("name", MyPreferenceManager.getFromSharedPreferences(this, Constants.NORMAL_USER_NAME))
            // Gender is passed to the editor although this screen does not display it.
            intent.putExtra("gender", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberGender))
            intent.putExtra("email", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberEmail))
            intent.putExtra("job", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberJob))
            intent.putExtra("company", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberCompany))
            intent.putExtra("address", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberAddress))
            intent.putExtra("description", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberDescription))
            // The string "1" marks the editor as opened for editing rather than first completion.
            intent.putExtra("edit", "1")
            startActivity(intent)
        }
    }
}
