/*
 * Lets the user turn the incoming and outgoing options on or off and choose a toast position, and
 * stores each choice as a string through MyPreferenceManager. onCreate binds the views, registers
 * this activity as the listener of both switches and then calls setValues to show the stored
 * state. onCheckedChanged saves each switch change at once and shows or hides the position label
 * and radio group, which are hidden only when both flags are "false". The position itself is saved
 * in onBackPressed from whichever radio button is checked.
 */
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
 * Acts as the OnCheckedChangeListener for both switches, and onCheckedChanged tells them apart by
 * reference.
 */
class SettingsActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    /**
     * These view fields stay null until onCreate binds them. setValues and onCheckedChanged
     * dereference them with !!, so both must run after that binding.
     */
    var toolbar: Toolbar? = null
    var allowIncoming: Switch? = null
    var allowOutgoing: Switch? = null
    var radioGroup: RadioGroup? = null
    var tvPositionLabel: TextView? = null
    private fun initAddView() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000001"
        val adContainer = findViewById<LinearLayout>(R.id.rel_layout_result_add)
        adContainer.addView(adView)
        val adRequest = AdRequest.Builder().build()
        try {
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A stored "true" or "" checks a switch. Any other value, such as "false", leaves the switch
     * as the layout set it.
     */
    private fun setValues() {
        val incomingStatus =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.isIncomingAllowed)
        val outgoingStatus =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.isoutgoingAllowed)
        val toastPosition =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.toastPosition)
        if (incomingStatus == "true" || incomingStatus == "") {
            allowIncoming!!.isChecked = true
        }
        if (outgoingStatus == "true" || outgoingStatus == "") {
            allowOutgoing!!.isChecked = true
        }
        // The position controls are hidden only when both flags are exactly "false". Example:
        // incoming "" and outgoing "false" keeps them visible and selects a position below.
        if (incomingStatus == "false" && outgoingStatus == "false") {
            tvPositionLabel!!.visibility = View.INVISIBLE
            findViewById<View>(R.id.radio_position).visibility = View.INVISIBLE
            return
        } else {
            // An unknown or empty toastPosition falls back to center, so a button is checked
            // whenever the controls are shown.
            when (toastPosition) {
                "bottom" -> findViewById<RadioButton>(R.id.bottom).isChecked = true
                "top" -> findViewById<RadioButton>(R.id.top).isChecked = true
                "center" -> findViewById<RadioButton>(R.id.center).isChecked = true
                else -> findViewById<RadioButton>(R.id.center).isChecked = true
            }
        }
    }

    /**
     * If no button is checked, checkedRadioButtonId is -1, no branch matches and the stored
     * position stays as it was. This happens, for example, when setValues returned early because
     * both flags were "false".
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
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val recentUpgradedPackage =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        if (MyPreferenceManager.getFromSharedPreferences(
                this@SettingsActivity,
                Constants.PACKAGE_ID
            ) == "1"
        ) {
            if (recentUpgradedPackage == "") {
            }
        }
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar must run first, or supportActionBar is null and the !! throws.
        supportActionBar!!.title = getString(R.string.settings)
        allowIncoming = findViewById<Switch>(R.id.settings_allow_icoming)
        allowOutgoing = findViewById<Switch>(R.id.settings_allow_outgoing)
        radioGroup = findViewById<RadioGroup>(R.id.radio_position)
        tvPositionLabel = findViewById<TextView>(R.id.textView18)
        // Listeners are attached before setValues(). The isChecked = true calls there fire
        // onCheckedChanged, which writes "true" back and turns an empty value into a stored one.
        allowOutgoing!!.setOnCheckedChangeListener(this)
        allowIncoming!!.setOnCheckedChangeListener(this)
        // setValues runs last because it reads the views bound above.
        setValues()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Checking either switch saves "true" and shows the controls. Unchecking saves "false" and
        // hides them only if the other flag is already stored as "false".
        if (buttonView === allowIncoming) {
            if (isChecked) {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isIncomingAllowed,
                    "true"
                )
                tvPositionLabel!!.visibility = View.VISIBLE
                radioGroup!!.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isIncomingAllowed,
                    "false"
                )
                // The other flag is read back from storage, not from its switch. Example: with
                // outgoing stored as "false", turning incoming off leaves both "false", so the
                // label and group become INVISIBLE and keep their layout space.
                val outgoingStatus =
                    MyPreferenceManager.getFromSharedPreferences(this, Constants.isoutgoingAllowed)
                if (outgoingStatus == "false") {
                    tvPositionLabel!!.visibility = View.INVISIBLE
                    findViewById<View>(R.id.radio_position).visibility = View.INVISIBLE
                }
            }
        } else if (buttonView === allowOutgoing) {
            if (isChecked) {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isoutgoingAllowed,
                    "true"
                )
                tvPositionLabel!!.visibility = View.VISIBLE
                radioGroup!!.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(
                    this,
                    Constants.isoutgoingAllowed,
                    "false"
                )
                val incomingStatus =
                    MyPreferenceManager.getFromSharedPreferences(this, Constants.isIncomingAllowed)
                if (incomingStatus == "false") {
                    tvPositionLabel!!.visibility = View.INVISIBLE
                    radioGroup!!.visibility = View.INVISIBLE
                }
            }
        }
    }
}
