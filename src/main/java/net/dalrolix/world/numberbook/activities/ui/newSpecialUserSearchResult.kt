/*
 * Shows the details of one looked-up phone number, taken from intent extras, and records the
 * lookup in the local search history through DatabaseHandler. It also offers actions on that
 * number: dial, add to contacts, SMS, WhatsApp, email, and a block/unblock toggle backed by the
 * contacts that DatabaseHandler.getall returns. onCreate reads the extras, fills the text views,
 * and sets the block button label from the stored list. onClick then dispatches on the tapped
 * view's id. The block toggle builds a UserModel from the name, datetime, code and cname fields
 * that onCreate assigns, so those fields must be set before any click.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.facebook.ads.AdSize
import com.google.android.gms.ads.AdView
import com.sdsmdg.tastytoast.TastyToast
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.dalilk.R

class newSpecialUserSearchResult : BaseActivity(), View.OnClickListener {
    internal var callPermissions = arrayOf(Manifest.permission.CALL_PHONE)
    internal val PERMISSION_REQUEST_CODE = 200
    internal var toolbar: Toolbar? = null
    internal var imgBlock: ImageView? = null
    internal var imgAddToContacts: ImageView? = null
    internal var imgMessage: ImageView? = null
    internal var imgCall: ImageView? = null
    internal var imgWhatsapp: ImageView? = null
    /**
     * calendar, dateFormat and datetime are filled once in onCreate, so the search record and any
     * block entry made later on this screen carry the time the screen opened, not the time of the
     * click.
     */
    var calendar: Calendar? = null
    var dateFormat: SimpleDateFormat? = null
    var datetime: String? = null
    var db: DatabaseHandler? = null
    var photos: String? = null
    var name: String? = null
    /**
     * code and cname come straight from the extras and are non-null-asserted into every UserModel,
     * so a missing "code" or "cname" extra makes both the search record and the block toggle
     * throw.
     */
    var code: String? = null
    var cname: String? = null
    private var adView: AdView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_premium_user_search_result)
        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        // The banner ad is added only when the stored PACKAGE_ID is "1" and recentUpgradedPackage
        // is empty; otherwise the ad container keeps its layout visibility.
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID) == "1" && recentUpgradedPackage == "") {
            initAddView()
        }
        calendar = Calendar.getInstance()
        // The format uses a 12-hour clock with an AM/PM marker and the device's default locale, so
        // the stored text varies with language settings.
        dateFormat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
        datetime = dateFormat!!.format(calendar!!.time)

        // intent.extras is non-null-asserted, so the activity throws if it is started without
        // extras; a missing "name" or "number" extra fails at the addToSearchedDatabase call
        // below.
        name = intent.extras!!.getString("name")
        val number = intent.extras!!.getString("number")

        val job = intent.extras!!.getString("job")
        val email = intent.extras!!.getString("email")
        val gender = intent.extras!!.getString("gender")
        val address = intent.extras!!.getString("address")
        val company = intent.extras!!.getString("company")
        val description = intent.extras!!.getString("description")
        code = intent.extras!!.getString("code")
        cname = intent.extras!!.getString("cname")
        // This call must follow the assignments of datetime, code and cname above, because
        // addToSearchedDatabase non-null-asserts all three.
        addToSearchedDatabase(number!!, name!!)
        findViewById<TextView>(R.id.tv_mobile).text = number
        if (gender == "M") {
        } else if (gender == "F") {
        }
        photos = intent.extras!!.getString("photos")
        intent.extras!!.getString("id")

        val imgProfile = findViewById<CircleImageView>(R.id.img_special_result)

        imgProfile.setImageResource(R.drawable.ic_special_profile_avater)
        // The sender marks absent values with the literal string "null", which is replaced by
        // "unknown"; a real null extra is not equal to "null", so it is set as the text directly.
        findViewById<TextView>(R.id.tv_country).text = if (cname != "null") cname else "unknown"
        findViewById<TextView>(R.id.tv_address).text = if (address != "null") address else "unknown"
        findViewById<TextView>(R.id.tv_company).text = if (company != "null") company else "unknown"
        findViewById<TextView>(R.id.tv_job).text = if (job != "null") job else "unknown"

        // The name may arrive wrapped as a JSON array, e.g. ["name"]
        findViewById<TextView>(R.id.tv_name).text = if (name != "null") name!!.replace("[\"", "").replace("\"]", "") else "unknown"
        findViewById<TextView>(R.id.tv_email).text = if (email != "null") email else "unknown"
        findViewById<TextView>(R.id.tv_desc).text = if (description != "null") description else "unknown"

        imgAddToContacts = findViewById<ImageView>(R.id.img_new_add)
        imgBlock = findViewById<ImageView>(R.id.img_new_block)
        imgMessage = findViewById<ImageView>(R.id.img_new_message)
        imgCall = findViewById<ImageView>(R.id.img_new_call)
        imgWhatsapp = findViewById<ImageView>(R.id.img_new_whatsapp)

        imgWhatsapp?.setOnClickListener(this)
        imgCall?.setOnClickListener(this)
        imgMessage?.setOnClickListener(this)
        imgBlock?.setOnClickListener(this)
        imgAddToContacts?.setOnClickListener(this)

        // Every contact returned by getall is reduced to its phoneNumber and compared with the
        // displayed number as text, so a stored "+" prefix or different spacing would not match.
        db = DatabaseHandler(this)
        val contacts = db!!.getall()!!
        val numbers = contacts.map { u -> u.phoneNumber }

        // When the number is already stored, the button starts out as the unblock action, matching
        // the branch that onClick's block case will take.
        if (numbers.contains(findViewById<TextView>(R.id.tv_mobile)?.text?.toString())) {
            findViewById<Button>(R.id.btn_block).text = getString(R.string.unblock_this_user)
        }
        // When no email was sent, the field already holds "unknown", which is not empty, so the
        // listener is attached in that case too.
        if (findViewById<TextView>(R.id.tv_email).text.toString().isNotEmpty()) {
            findViewById<RelativeLayout>(R.id.email_cont).setOnClickListener {
                sendEmail(findViewById<TextView>(R.id.tv_email).text.toString())
            }
        }
        findViewById<Button>(R.id.btn_block).setOnClickListener(this)


    }

    /**
     * Each handled tap plays the fade_in animation on the tapped view before its action starts.
     */
    override fun onClick(v: View) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        when (v.id) {
            R.id.img_new_call -> {
                v.startAnimation(animation)
                try {
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data =
                            Uri.parse("tel:+" + findViewById<TextView>(R.id.tv_mobile)?.text)
                    startActivity(callIntent)
                } catch (activityException: ActivityNotFoundException) {
                    Toast.makeText(
                            this,
                            "Error in your phone call" + activityException.message,
                            Toast.LENGTH_LONG
                    ).show()
                }
            }
            R.id.img_new_add -> {
                v.startAnimation(animation)
                // Utils.contactExists gets the "+"-prefixed number; its answer picks between the
                // two contact intents below.
                val contactExists =
                        Utils.contactExists(
                                this,
                                "+" + findViewById<TextView>(R.id.tv_mobile).text
                        )
                // When the check is true, SHOW_OR_CREATE_CONTACT with EXTRA_FORCE_CREATE opens a
                // new-contact form prefilled with the displayed name; otherwise
                // addAsContactConfirmed opens an insert form with only the phone number.
                if (contactExists) {
                    val intent = Intent(
                            ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                            Uri.parse("tel: +" + findViewById<TextView>(R.id.tv_mobile).text)
                    )
                    intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true)
                    intent.putExtra(
                            ContactsContract.Intents.Insert.NAME,
                            findViewById<TextView>(R.id.tv_name).text.toString()
                    )

                    startActivity(intent)
                } else {
                    addAsContactConfirmed(this, "+" + findViewById<TextView>(R.id.tv_mobile)?.text)
                }
            }
            R.id.img_new_message -> {
                v.startAnimation(animation)
                val smsIntent = Intent(Intent.ACTION_VIEW)
                // The legacy mms-sms MIME type with an "address" extra opens an SMS composer; if
                // no app handles it the exception is swallowed and the tap does nothing.
                smsIntent.type = "vnd.android-dir/mms-sms"
                smsIntent.putExtra("address", "+" + findViewById<TextView>(R.id.tv_mobile)?.text)
                smsIntent.putExtra("sms_body", "")
                try {
                    startActivity(smsIntent)
                } catch (ex: Exception) {
                }
            }


            R.id.img_new_whatsapp -> {
                v.startAnimation(animation)
                val pm = packageManager
                val msg = ""
                val waIntent = Intent(Intent.ACTION_VIEW)
                try {

                    // The message is empty, so URL-encoding it adds nothing after "&text="; the
                    // wa.me style link is restricted to the WhatsApp package below.
                    val url = "https://api.whatsapp.com/send?phone=+" + findViewById<TextView>(R.id.tv_mobile)?.text + "&text=" + URLEncoder.encode(msg, "UTF-8")
                    waIntent.setPackage("com.whatsapp")
                    waIntent.data = Uri.parse(url)

                    // resolveActivity returns null when WhatsApp is not installed, in which case
                    // nothing is started and the user gets no feedback.
                    val resolvedActivity = waIntent.resolveActivity(pm)
                    if (resolvedActivity != null)
                        startActivity(waIntent)

                } catch (e: Exception) {
                    e.printStackTrace()

                }

            }
            // Both the button and the block icon toggle the same state, and the list is re-read
            // from the database on each tap, so the stored data rather than the button's label
            // decides whether to block or unblock.
            R.id.btn_block, R.id.img_new_block -> {
                v.startAnimation(animation)
                val contacts = db!!.getall()!!
                val numbers = contacts.map { u -> u.phoneNumber }
                if (!numbers.contains(findViewById<TextView>(R.id.tv_mobile)?.text?.toString())) {
                    // The UserModel uses the raw name field, so a name that arrived wrapped as
                    // ["..."] is stored with its brackets here, unlike the search record.
                    db!!.addContact(
                            UserModel(
                                    if (name!!.isNotEmpty()) name!! else "",
                                    findViewById<TextView>(R.id.tv_mobile)?.text!!.toString(),
                                    datetime!!, code!!, cname!!
                            )
                    )
                    findViewById<Button>(R.id.btn_block).text =
                            getString(R.string.unblock_this_user)
                    TastyToast.makeText(
                            this@newSpecialUserSearchResult,
                            getString(R.string.blocked),
                            TastyToast.LENGTH_LONG,
                            TastyToast.SUCCESS
                    ).show()
                } else {
                    // Unblocking passes a UserModel built from the same values as blocking; which
                    // of its fields deleteContact matches on is decided inside DatabaseHandler.
                    db!!.deleteContact(
                            UserModel(
                                    if (name!!.isNotEmpty()) name!! else "",
                                    findViewById<TextView>(R.id.tv_mobile)?.text!!.toString(),
                                    datetime!!, code!!, cname!!
                            )
                    )
                    TastyToast.makeText(
                            this@newSpecialUserSearchResult,
                            getString(R.string.unblocked),
                            TastyToast.LENGTH_LONG,
                            TastyToast.SUCCESS
                    ).show()
                    findViewById<Button>(R.id.btn_block).text =
                            getString(R.string.block_this_user)
                }
            }

        }
    }

    /**
     * Strips the JSON-array wrapping from the name before saving, e.g. ["Sam"] becomes Sam; a name
     * without the wrapping is stored unchanged.
     */
    private fun addToSearchedDatabase(number: String, name: String) {
        // Creates its own DatabaseHandler because it runs in onCreate before db is assigned;
        // onCreate later replaces it with another instance.
        db = DatabaseHandler(this)
        db!!.addSearched(
                UserModel(
                        name.replace("[\"", "")
                                .replace("\"]", ""),
                        number, datetime!!, code!!, cname!!
                )
        )
    }

    /**
     * Only index 0 loads an image; the URL is imageRetrieveURL + id + "-" + photos + ".jpg", e.g.
     * id "12" and photos 3 give ".../12-3.jpg". Any other index shows the dialog with an empty
     * ImageView.
     */
    fun showPhotoDialog(index: Int, id: String, photos: Int) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.photo_enlarge, null)
        alertDialogBuilder.setView(dialogView)
        val img = dialogView.findViewById<ImageView>(R.id.img_large)
        when (index) {
            0 -> {
                // NO_CACHE and NO_STORE make Picasso skip its disk cache on read and not save the
                // response, so each opening downloads the photo again.
                Picasso.with(this).load(APIConstants.imageRetrieveURL + id + "-" + photos + ".jpg")
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(img)
            }
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()


    }

    /**
     * Runtime permission checks apply only above API 22, so on older devices this returns true
     * without checking; otherwise it returns false at the first permission that is not granted,
     * and true for an empty list.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkSelfPermission(
                            permission
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        return true
    }

    /**
     * Opens the system contact editor with only the phone number prefilled; the name is left for
     * the user to enter.
     */
    fun addAsContactConfirmed(context: Context, phone: String) {
        val addContactIntent = Intent(Intent.ACTION_INSERT)
        addContactIntent.type = ContactsContract.Contacts.CONTENT_TYPE
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        context.startActivity(addContactIntent)
    }

    /**
     * Sends an ACTION_SEND with the address in EXTRA_EMAIL, a fixed subject and an empty body.
     */
    fun sendEmail(email: String) {
        val recipients = arrayOf(email)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        val matches =
                packageManager.queryIntentActivities(intent, 0)
        // Prefer the first Gmail activity that can handle the intent
        var best: ResolveInfo? = null
        for (info in matches)
            // A match is a package ending in ".gm" or an activity class whose name contains
            // "gmail"; with no match the intent stays implicit and Android resolves it or shows a
            // chooser.
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail")) {
                best = info
                break
            }
        if (best != null)
            intent.setClassName(
                    best.activityInfo.packageName,
                    best.activityInfo.name
            )
        intent.putExtra(Intent.EXTRA_SUBJECT, " From dalilk ")
        intent.putExtra(Intent.EXTRA_TEXT, "")

        startActivity(intent)
    }

    /**
     * After the normal back handling finishes this screen, MainScreen is started, so back always
     * leads to the main screen rather than the previous activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        startActivity(Intent(this, MainScreen::class.java))
    }

    /**
     * Builds a Facebook Audience Network banner of height 50 and adds it to rel_layout_result_add,
     * which is made visible only here; errors thrown by loadAd are printed and the empty container
     * stays visible.
     */
    private fun initAddView() {
        val adView = com.facebook.ads.AdView(
                this, "YOUR_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50
        )
        val adContainer = findViewById<LinearLayout>(R.id.rel_layout_result_add)
        adContainer.visibility = View.VISIBLE
        adContainer.addView(adView)
        try {
            adView.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
