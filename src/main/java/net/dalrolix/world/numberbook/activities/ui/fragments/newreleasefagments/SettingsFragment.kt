/*
 * Shows a settings screen that loads call toggles, toast position and language from shared
 * preferences into switches and radio buttons, then writes changes back. onCreateView decides
 * whether to show a native ad, binds the views, attaches listeners and finally calls setValues to
 * restore state. Switch changes are saved at once through onCheckedChanged, which also shows or
 * hides the position options. Language clicks save and open MainScreen, while onStop saves the
 * chosen position and language. Values written here are the strings "true"/"false",
 * "top"/"bottom"/"center" and "ar"/"en".
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.ads.nativetemplates.TemplateView

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.utils.AdUtils
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class SettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    var layout: LinearLayout? = null
    var adFrame: TemplateView? = null
    /**
     * Both switches share this fragment as their listener, and onCheckedChanged tells them apart
     * by reference.
     */
    var allowIncoming: Switch? = null
    var allowOutgoing: Switch? = null
    /**
     * Holds the top, bottom and center buttons; its checked id is read in onStop to store the
     * toast position.
     */
    var radioGroup: RadioGroup? = null
    var langRadioGroup: RadioGroup? = null
    var top: RadioButton? = null
    var bottom: RadioButton? = null
    var center: RadioButton? = null
    var rbArabic: RadioButton? = null
    var rbEnglish: RadioButton? = null
    var tvPositionLabel: TextView? = null
    var tvShow: TextView? = null
    /**
     * Needs every widget field bound first, since each access uses !!. It only ever sets widgets
     * to checked, so a stored "false" leaves a switch as the layout inflated it.
     */
    private fun setValues(v: View) {
        val isIncomingAllowed: String =
            MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.isIncomingAllowed)
        val isOutgoingAllowed: String =
            MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.isoutgoingAllowed)
        val toastPosition: String = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.toastPosition)
        val language: String = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.lang)
        // An unset preference counts as allowed
        if (isIncomingAllowed == "true" || isIncomingAllowed == "") {
            allowIncoming!!.isChecked = true
        }
        if (isOutgoingAllowed == "true" || isOutgoingAllowed == "") {
            allowOutgoing!!.isChecked = true
        }
        // Any other value, such as an unset one, checks neither button and keeps the layout's
        // default.
        if (language == "ar") {
            rbArabic!!.isChecked = true
        }
        else if (language == "en") {
            rbEnglish!!.isChecked = true
        }
        // Both values must be exactly "false" to hide the options: incoming "" with outgoing
        // "false" keeps them visible, since unset counts as allowed.
        if (isIncomingAllowed == "false" && isOutgoingAllowed == "false") {
            tvPositionLabel!!.visibility = View.INVISIBLE
            radioGroup!!.visibility = View.INVISIBLE

        }else{

            // The toast position is restored only in this branch; its options are hidden when both
            // switches are off.
            // Each matched position returns early. Only an unset or unrecognised value reaches the
            // center default below.
            when (toastPosition) {
                "top" -> {
                    top!!.isChecked = true
                    return
                }

                "bottom" -> {
                    bottom!!.isChecked = true
                    return
                }

                "center" -> {
                    center!!.isChecked = true
                    return
                }
            }

            center!!.isChecked = true

        }
    }

    /**
     * Turning either switch on always shows the position options. Turning one off hides them only
     * when the other's stored value is "false". For example, incoming off while outgoing is stored
     * as "true" leaves them shown.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == allowIncoming) {
            if (isChecked) {
                MyPreferenceManager.saveToSharedPreferences(
                    activity!!,
                    Constants.isIncomingAllowed,
                    "true"
                )
                tvPositionLabel!!.visibility = View.VISIBLE
                radioGroup!!.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(
                    activity!!,
                    Constants.isIncomingAllowed,
                    "false"
                )
                // Checks the other switch's saved preference, not its widget, so both must have
                // been written as "false" to hide the options.
                if (MyPreferenceManager.getFromSharedPreferences(
                        activity!!,
                        Constants.isoutgoingAllowed
                    ) == "false"
                ) {
                    tvPositionLabel!!.visibility = View.INVISIBLE
                    radioGroup!!.visibility = View.INVISIBLE
                }
            }
        } else if (buttonView == allowOutgoing) {
            if (isChecked) {
                MyPreferenceManager.saveToSharedPreferences(
                    activity!!,
                    Constants.isoutgoingAllowed,
                    "true"
                )
                tvPositionLabel!!.visibility = View.VISIBLE
                radioGroup!!.visibility = View.VISIBLE
            } else {
                MyPreferenceManager.saveToSharedPreferences(
                    activity!!,
                    Constants.isoutgoingAllowed,
                    "false"
                )
                if (MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.isIncomingAllowed) == "false"
                ) {
                    tvPositionLabel!!.visibility = View.INVISIBLE
                    radioGroup!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        App.getApp().initAppLanguage(activity!!)
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        layout = view.findViewById(R.id.ll_settings)
        adFrame = view.findViewById(R.id.myTemplate)
        val recentUpgradedPackage: String = MyPreferenceManager.getFromSharedPreferences(
            activity!!, Constants.recentUpgradedPackage
        )
        val packageId: String = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.PACKAGE_ID)
        // The ad loads only when PACKAGE_ID is "1" and recentUpgradedPackage is empty. Otherwise
        // the frame is set to GONE, so it takes no space.
        if (packageId == "1" && recentUpgradedPackage == "") {
            AdUtils.refreshAd(adFrame!!, activity!!, Constants.googleNative)
        } else {
            adFrame!!.visibility = View.GONE
        }
        allowIncoming = view.findViewById(R.id.settings_allow_icoming)
        allowOutgoing = view.findViewById(R.id.settings_allow_outgoing)
        radioGroup = view.findViewById(R.id.r_g)
        langRadioGroup = view.findViewById(R.id.r_g_lang)
        // Listeners are attached before setValues runs. Any switch it checks fires
        // onCheckedChanged, which stores "true" even where the preference was unset.
        allowOutgoing!!.setOnCheckedChangeListener(this)
        allowIncoming!!.setOnCheckedChangeListener(this)
        top = view.findViewById(R.id.top)
        bottom = view.findViewById(R.id.bottom)
        center = view.findViewById(R.id.center)


        rbArabic = view.findViewById(R.id.ar)
        // This is a click listener, not a checked-change one, so setValues checking the button
        // does not save or relaunch. Only a user tap does.
        rbArabic!!.setOnClickListener {
            MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.lang, "ar")
            startActivity(Intent(activity, MainScreen::class.java))

        }
        rbEnglish = view.findViewById(R.id.en)
        rbEnglish!!.setOnClickListener {
            MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.lang, "en")
            startActivity(Intent(activity, MainScreen::class.java))

        }
        // Must be bound before setValues, because the switch listeners fired during setValues
        // change this label's visibility through !!.
        tvPositionLabel =view.findViewById(R.id.textView18)
        setValues(view)
        return view
    }

    /**
     * If no position button is checked, checkedRadioButtonId matches none of the cases and nothing
     * is written. A hidden group still has its selection saved.
     */
    override fun onStop() {
        when (radioGroup!!.checkedRadioButtonId) {
            R.id.top -> MyPreferenceManager.saveToSharedPreferences(
                activity!!,
                Constants.toastPosition,
                "top"
            )
            R.id.bottom -> MyPreferenceManager.saveToSharedPreferences(
                activity!!,
                Constants.toastPosition,
                "bottom"
            )
            R.id.center -> MyPreferenceManager.saveToSharedPreferences(
                activity!!,
                Constants.toastPosition,
                "center"
            )
        }
        // Saves the selected language again. This matches what the click handlers already stored
        // unless the selection came only from the layout default.
        when (langRadioGroup!!.checkedRadioButtonId) {
            R.id.ar ->     MyPreferenceManager.saveToSharedPreferences( activity!!, Constants.lang, "ar")
            R.id.en ->  MyPreferenceManager.saveToSharedPreferences( activity!!, Constants.lang, "en")
        }

        // The superclass call comes last, after both preferences are written while activity is
        // still attached.
        super.onStop()
    }
}
