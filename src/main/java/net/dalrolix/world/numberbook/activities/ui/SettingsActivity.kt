package net.dalrolix.world.numberbook.activities.ui

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

/**
 * Settings screen with two switches for incoming and outgoing toasts and a radio group for the
 * toast position. Each is stored as a string preference: "true"/"false" for the switches, and
 * "top"/"center"/"bottom" for the position.
 */
class SettingsActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    var toolbar: Toolbar? = null
    var allowIncoming: Switch? = null
    var allowOutcoing: Switch? = null
    var radioGroup: RadioGroup? = null
    var tv18: TextView? = null
    private fun initAddView() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000001"
        val frameLayout = findViewById<View>(R.id.rel_layout_result_add) as LinearLayout
        frameLayout.addView(adView)
        val adRequest = AdRequest.Builder().build()
        try {
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setValuse() {
        val tost_status =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.isIncomingAllowed)
        val tost_status2 =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.isoutgoingAllowed)
        val tost_position =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.toastPosition)
        // An empty value means the key was never saved, so it counts as allowed. On a first launch
        // both switches come up on.
        if (tost_status == "true" || tost_status == "") {
            allowIncoming!!.isChecked = true
        }
        if (tost_status2 == "true" || tost_status2 == "") {
            allowOutcoing!!.isChecked = true
        }
        // The label and the position group are hidden only when both switches are stored as
        // "false". The early return leaves no radio button checked.
        if (tost_status == "false" && tost_status2 == "false") {
            tv18!!.visibility = View.INVISIBLE
            findViewById<View>(R.id.radio_position).visibility = View.INVISIBLE
            return
        } else {
            // An unknown or empty stored position falls back to center.
            when (tost_position) {
                "bottom" -> (findViewById<View>(R.id.bottom) as RadioButton).isChecked = true
                "top" -> (findViewById<View>(R.id.top) as RadioButton).isChecked = true
                "center" -> (findViewById<View>(R.id.center) as RadioButton).isChecked = true
                else -> (findViewById<View>(R.id.center) as RadioButton).isChecked = true
            }
        }
    }

    /**
     * The position is saved only here, not when the radio selection changes. If no button is
     * checked (id -1), no branch matches and the old value stays.
     */
    public override fun onBackPressed() {
        when (radioGroup!!.checkedRadioButtonId) {
            R.id.bottom -> MyPreferenceManager.saveToSharedPreferences(
                this,
                Constants.toastPosition,
                "bottom"
            )
            R.id.center -> MyPreferenceManager.saveToSharedPreferences(
                this,
                Constants.toastPosition,
                "center"
            )
            R.id.top -> MyPreferenceManager.saveToSharedPreferences(
                this,
                Constants.toastPosition,
                "top"
            )
        }
        // Runs after the save so the position is written before the screen closes.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val package_extra =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        if (MyPreferenceManager.getFromSharedPreferences(
                this@SettingsActivity,
                Constants.PACKAGE_ID
            ) == "1"
        ) {
            if (package_extra == "") {
            }
        }
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.title = getString(R.string.settings)
        allowIncoming = findViewById<View>(R.id.settings_allow_icoming) as Switch
        allowOutcoing = findViewById<View>(R.id.settings_allow_outgoing) as Switch
        radioGroup = findViewById<View>(R.id.radio_position) as RadioGroup
        tv18 = findViewById<View>(R.id.textView18) as TextView
        // Listeners are attached before setValuse(). The isChecked = true calls there fire
        // onCheckedChanged, which writes "true" back and turns an empty value into a stored one.
        allowOutcoing!!.setOnCheckedChangeListener(this)
        allowIncoming!!.setOnCheckedChangeListener(this)
        setValuse()
    }

    /**
     * Both switches share this listener and are told apart by reference identity.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView === allowIncoming) {
            if (isChecked) {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isIncomingAllowed,
                    "true"
                )
                tv18!!.visibility = View.VISIBLE
                radioGroup!!.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isIncomingAllowed,
                    "false"
                )
                // The group is hidden only if the other switch is stored as exactly "false". An
                // empty value counts as on.
                val tost_status =
                    MyPreferenceManager.getFromSharedPreferences(this, Constants.isoutgoingAllowed)
                if (tost_status == "false") {
                    tv18!!.visibility = View.INVISIBLE
                    findViewById<View>(R.id.radio_position).visibility = View.INVISIBLE
                }
            }
        } else if (buttonView === allowOutcoing) {
            if (isChecked) {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isoutgoingAllowed,
                    "true"
                )
                tv18!!.visibility = View.VISIBLE
                radioGroup!!.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isoutgoingAllowed,
                    "false"
                )
                val tost_status2 =
                    MyPreferenceManager.getFromSharedPreferences(this, Constants.isIncomingAllowed)
                if (tost_status2 == "false") {
                    tv18!!.visibility = View.INVISIBLE
                    radioGroup!!.visibility = View.INVISIBLE
                }
            }
        }
    }
}
