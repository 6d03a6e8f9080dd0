/*
 * Displays the activity_new_complete_profile layout; the code sets no listeners and reads no
 * intent extras.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import net.cydelia.dalilk.R

class NewCompleteProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_complete_profile)
    }
}
