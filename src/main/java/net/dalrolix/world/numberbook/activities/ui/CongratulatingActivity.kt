/*
 * Shows a congratulation screen and uses a "firstTime" flag in the default shared preferences so
 * that later visits jump straight to the user search activity. The search button also sets the
 * flag, opens search and closes this screen.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button

import net.cydelia.dalilk.R

class CongratulatingActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(clickedBtn: View?) {
        // Only the search button is handled; clicks on the earn-points button do nothing.
        if (clickedBtn!!.id == R.id.btn_search_for_caller){
                    PreferenceManager.getDefaultSharedPreferences(this@CongratulatingActivity).edit().putString("firstTime","first").apply()
                    startActivity(Intent(this@CongratulatingActivity, SoecialUserSearchActivity::class.java))

            finish()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_congratulating)
        // From the second visit on, search opens at once, but the layout and listeners below are
        // still set up.
        if (PreferenceManager.getDefaultSharedPreferences(this@CongratulatingActivity).getString("firstTime","")=="first"){
            startActivity(Intent(this@CongratulatingActivity, SoecialUserSearchActivity::class.java))

        }else   PreferenceManager.getDefaultSharedPreferences(this@CongratulatingActivity).edit().putString("firstTime","first").apply()
        val btnSearch = findViewById<Button>(R.id.btn_search_for_caller)
        btnSearch.setOnClickListener(this)
        val btnEarn = findViewById<Button>(R.id.btn_earn_points)
        btnEarn.setOnClickListener(this)
    }

    /**
     * Finishing on stop keeps this screen off the back stack once the user leaves it.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }
}
