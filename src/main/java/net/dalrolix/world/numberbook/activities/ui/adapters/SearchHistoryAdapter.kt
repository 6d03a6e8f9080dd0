/*
 * Shows the saved search history in a RecyclerView, with an ad row at every position divisible by
 * 9, and finds each entry by subtracting the number of ad rows before its position. Each entry row
 * has a popup menu to dial, text, add or edit a contact, remove the entry from history, and block
 * or unblock the number in the local database. Tapping a row shows a blocking progress dialog,
 * builds a JSON request from the entry, encrypts it and sends it through BusinessController. The
 * response callback decrypts the reply and opens a normal or special result screen, or the login
 * screen when the session is gone. The popup, the dialog and the last searched country code and
 * name are adapter fields shared by all holders and the callback.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.ads.nativetemplates.TemplateView
import com.libRG.CustomTextView
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.AdUtils
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

class SearchHistoryAdapter(mContext: Context, results: ArrayList<UserModel>) : RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder>() {

    // data is passed into the constructor
    private var results: ArrayList<UserModel>
    /**
     * Built from the constructor's context and used by onCreateViewHolder for both row layouts.
     */
    private val mInflater: LayoutInflater
    lateinit var context: Context
    /**
     * Both package values are read once at construction, so the ad decision in onBindViewHolder
     * keeps them for the adapter's lifetime. The row click handler reads the preferences again
     * instead.
     */
    var recentPackage: String
    var loggedPackage: String
    /**
     * One handler serves both the search history (deleteSearched) and the block list (getall,
     * addContact, deleteContact).
     */
    var db: DatabaseHandler?

    private var popupMenu: PopupMenu? = null
    private var PERMISSION_REQUEST_CODE: Int
    private var callPermissions: Array<String>
    /**
     * Shared by all rows. A row tap replaces it, and the network callbacks or the offline branch
     * dismiss it.
     */
    var progressDialog: MaterialDialog? = null
    /**
     * Colours are picked by row position, not by entry, so an entry's circle colour changes when
     * rows shift after a removal.
     */
    private lateinit var colorsArray: IntArray
    /**
     * Set by searchForNumber and read when the response arrives, so they hold the values of the
     * most recent search.
     */
    var ccode: String? = null
    var cname: String? = null

    init {
        this.results = results
        callPermissions = arrayOf("android.permission.CALL_PHONE")
        mInflater = LayoutInflater.from(mContext)
        PERMISSION_REQUEST_CODE = 1
        recentPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.recentUpgradedPackage)
        loggedPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID)
        colorsArray = mContext.resources.getIntArray(R.array.rainbow)
        context = mContext
        db = DatabaseHandler(mContext)
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        val viewHolder: ViewHolder
        // Any view type other than TYPE_ITEM gets the ad layout, which matches the two values
        // getItemViewType returns.
        if (viewType == TYPE_ITEM) {
            view =
                mInflater.inflate(R.layout.search_history_custom_row, parent, false)
            viewHolder = ViewHolder(view, viewType)
        } else {
            view = mInflater.inflate(R.layout.between_rows_add, parent, false)
            viewHolder = ViewHolder(view, viewType)
        }

        return viewHolder
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // number of ad rows before this position
        var skippedItem = 1
        // For positions below 9 the formula would also give 1, so both branches agree there.
        // Example: ads sit at 0, 9, 18 and 27, so position 28 gets 1 + 28 / 9 = 4 and shows
        // results[24].
        if (position >= 9) {
            skippedItem = 1 + position / 9
        }

        if (holder.type == TYPE_ITEM) {
            // Stored so the click and menu handlers can turn adapterPosition into the same results
            // index used here.
            holder.adRowsBefore = skippedItem
            holder.tvBlockedName!!.text = results[position - skippedItem]!!.name
            // Example: with a 7-colour array, positions 3 and 10 get the same colour.
            holder.tv_circle!!.setBackgroundColor(colorsArray[position % colorsArray.size])
            // Names must be non-null here because of the `!!`. An empty name gives an empty circle
            // label.
            holder.tv_circle!!.text = extractFirstLetters(results[position - skippedItem]!!.name!!)
            holder.tvBlockedNumber!!.text = results[position - skippedItem]!!.phoneNumber
            holder.tv_time!!.text = results[position - skippedItem]!!.time
        } else {

            // An ad is loaded only when the logged package is "1" and no recent upgrade is stored.
            // Otherwise the ad frame is hidden and the row takes no space.
            if (loggedPackage == "1" && recentPackage == "") {
                AdUtils.refreshAd(
                    holder.ad_frame!!,
                    context,
                    Constants.googleNative
                )
            } else {
                holder.ad_frame!!.visibility = View.GONE
            }
        }

    }

    // every ninth row is an ad row
    override fun getItemViewType(position: Int): Int {
        // Position 0 is always an ad, which is why every entry index is shifted by at least one.
        return if (position % 9 == 0) {
            TYPE_AD

        } else
            TYPE_ITEM
    }

    // total number of rows
    override fun getItemCount(): Int {
        // Rows are the entries plus the ad rows. With fewer than 9 entries only the ad at 0 is
        // added: 8 entries give 9 rows. Each further 8 entries add one more ad, plus the
        // leading one: 9 entries give 9 + 1 + 1 = 11 rows, with ads at 0 and 9 and results[8] at
        // 10; 17 entries give 20 rows, with results[16] at 19.
        var size = results.size
        if (size < 9) {
            size = results.size
        } else
            size = size + (results.size - 1) / 8

        return size + 1

    }

    // stores and recycles views as they are scrolled off screen
    @SuppressLint("WrongConstant")
    inner class ViewHolder(itemView: View, viewType: Int) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * These views are looked up only for entry rows and stay null in ad-row holders.
         */
        internal var tvBlockedNumber: TextView? = null
        internal var tvBlockedName: TextView? = null
        internal var tv_circle: CustomTextView? = null
        internal var tv_time: TextView? = null
        internal var linLayOut: LinearLayout? = null
        /**
         * The number of ad rows before this holder's position, used to turn adapterPosition into
         * an index in results.
         */
        var adRowsBefore = 1
        /**
         * Set only for ad rows. onBindViewHolder dereferences it for every non-item holder.
         */
        internal var ad_frame: TemplateView?
        internal var type: Int = 0

        init {
            ad_frame = null
            // While the holder is being constructed it is not bound yet, so adapterPosition is
            // RecyclerView.NO_POSITION (-1) and adRowsBefore comes out as 1 here. The real value is
            // written in onBindViewHolder.
            adRowsBefore = if (adapterPosition >= 9) {
                1 + adapterPosition / 9
            } else 1

            if (viewType == TYPE_ITEM) {
                type = TYPE_ITEM
                val imgMenu = itemView.findViewById<ImageView>(R.id.img_searched_icon_menu)
                imgMenu.setOnClickListener(this)
                tvBlockedNumber = itemView.findViewById<TextView>(R.id.tv_blocked_number)
                tvBlockedName = itemView.findViewById<TextView>(R.id.tv_blocked_name)
                tv_circle = itemView.findViewById<CustomTextView>(R.id.imageView6)
                tv_time = itemView.findViewById<TextView>(R.id.time)

                // Tapping the row itself starts a lookup. The menu icon is handled separately by
                // onClick.
                itemView.setOnClickListener { view ->

                    if (adapterPosition - adRowsBefore >= results.size) {
                        // Leaves without showing the dialog when the computed index is past the
                        // end of results.
                        return@setOnClickListener
                    }

                    // The dialog cannot be cancelled. It is closed by the success or server-error
                    // callbacks in sendSearchRequest, or by searchForNumber when offline.
                    progressDialog = MaterialDialog.Builder(context)
                        .content(R.string.please_wait)
                        .progress(true, 0)
                        .cancelable(false)
                        .show()

                    val recentUpgradedPackage =
                        MyPreferenceManager.getFromSharedPreferences(context, Constants.recentUpgradedPackage)

                    if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) == "1" && recentUpgradedPackage == "") {
                    }
                    // The number comes from the bound TextView, but the country code and name come
                    // from the model. Both must be non-null because of the `!!`.
                    val number = tvBlockedNumber!!.text.toString()
                    val code = results[adapterPosition - adRowsBefore]!!.code!!
                    val countryName = results[adapterPosition - adRowsBefore]!!.cname!!
                    searchForNumber(number, code, countryName)
                }
            } else {

                this.type = TYPE_AD
                ad_frame = itemView.findViewById(R.id.ad_frame)
            }


        }

        /**
         * Only one popup exists across the whole adapter, since popupMenu is an adapter field. Any
         * open popup is dismissed before a new one is built.
         */
        override fun onClick(view: View) {
            if (view.id == R.id.img_searched_icon_menu) {
                if (popupMenu != null) {
                    popupMenu!!.dismiss()
                }

                popupMenu = PopupMenu(view.context, view)
                createMenu(popupMenu!!.menu)

                // Clearing the field on dismissal keeps a later tap from dismissing a popup that
                // is already gone.
                popupMenu!!.setOnDismissListener { popupMenu = null }
                popupMenu!!.show()
            }
        }

        private fun createMenu(menu: Menu) {
            // When the index equals the list size, no items are added and the menu stays empty.
            if (adapterPosition - adRowsBefore == results.size) {
                return
            }

            // Call and SMS are always offered. The contact item depends on permissions, and block
            // or unblock depends on the block list.
            menu.add(context.getString(R.string.item_menu_call)).setOnMenuItemClickListener { item ->
                call(tvBlockedNumber!!.text.toString())
                true

            }

            menu.add(context.getString(R.string.item_menu_sms))
                .setOnMenuItemClickListener { item ->
                    sendSMS(tvBlockedNumber?.text.toString())
                    true

                }

            //check permissions first
            if (Utils.hasPermissions(
                    context,
                    android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS
                )
            ) {
                // The contact item is added only when both contact permissions are granted. It
                // reads "edit" when a contact with the "+"-prefixed number exists and "add"
                // otherwise.
                if (Utils.contactExists(context, "+" + tvBlockedNumber!!.text)) {
                    menu.add(context.getString(R.string.item_menu_edit_to_contacts))
                        .setOnMenuItemClickListener {
                            val findContactUri =
                                Uri.parse("tel: +" + tvBlockedNumber!!.text!!)
                            // Uses the contacts app's show-or-create action with a tel: URI. The
                            // force-create extra asks for a new-contact form, and "name" pre-fills
                            // it from the row.
                            val editContactIntent = Intent(
                                "com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                                findContactUri
                            )
                            editContactIntent.putExtra("com.android.contacts.action.FORCE_CREATE", true)
                            editContactIntent.putExtra("name", tvBlockedName!!.text.toString())
                            context.startActivity(editContactIntent)
                            true
                        }
                } else {
                    menu.add(context.getString(R.string.item_menu_add_to_contacts))
                        .setOnMenuItemClickListener { item ->
                            addToContacts(tvBlockedNumber!!.text.toString())
                            true

                        }
                }
            }


            // Removal deletes the matching history row from the database, then drops the entry
            // from the in-memory list. notifyDataSetChanged redraws every row because the ad
            // positions and indices after it shift.
            menu.add(context.getString(R.string.item_menu_remove))
                .setOnMenuItemClickListener { item ->
                    if (adapterPosition - adRowsBefore != results.size) {
                        removeFromDb(
                            tvBlockedNumber!!.text.toString(),
                            tvBlockedName!!.text.toString(),
                            results[adapterPosition - adRowsBefore]!!.time!!,
                            results[adapterPosition - adRowsBefore]!!.code!!,
                            results[adapterPosition - adRowsBefore]!!.cname!!
                        )


                    }
                    results.remove(results[adapterPosition - adRowsBefore])
                    notifyDataSetChanged()
                    true

                }

            // Reads the whole block list each time a menu is built and compares its phone numbers
            // with the displayed number text to choose between block and unblock.
            if (!db!!.getall()!!.map { model -> model.phoneNumber }
                    .contains(tvBlockedNumber?.text?.toString())) {
                menu.add(context.getString(R.string.block))
                    .setOnMenuItemClickListener { item ->
                        var tvName = ""
                        if (tvBlockedName!!.text.toString().isNotEmpty()) {
                            tvName = tvBlockedName!!.text.toString()
                        }
                        // Blocked entries are stored with an empty time. The name is the row's
                        // text, or empty when the row shows none.
                        db!!.addContact(
                            UserModel(
                                tvName, tvBlockedNumber?.text!!.toString(),
                                "", results[adapterPosition - adRowsBefore]!!.code!!,
                                results[adapterPosition - adRowsBefore]!!.cname!!
                            )
                        )
                        TastyToast.makeText(context, context.getString(R.string.blocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS)
                            .show()
                        true

                    }

            } else {
                menu.add(context.getString(R.string.unblock))
                    .setOnMenuItemClickListener { item ->
                        var tvName = ""
                        if (tvBlockedName!!.text.toString().isNotEmpty()) {
                            tvName = tvBlockedName!!.text.toString()
                        }
                        val userModel =
                            UserModel(
                                tvName, tvBlockedNumber?.text!!.toString(),
                                "", results[adapterPosition - adRowsBefore]!!.code!!,
                                results[adapterPosition - adRowsBefore]!!.cname!!
                            )
                        // Builds a model of the same shape as the one used for blocking and passes
                        // it to deleteContact.
                        db!!.deleteContact(userModel)
                        TastyToast.makeText(context, context.getString(R.string.unblocked), TastyToast.LENGTH_LONG, TastyToast.SUCCESS)
                            .show()
                        true

                    }
            }

        }
    }

    /**
     * Fills ccode and cname, builds the request body, and hands the encrypted body to
     * sendSearchRequest unless there is no network.
     */
    private fun searchForNumber(number : String,code:String,name:String)
    {
        ccode = code
        cname = name
        // The fallback applies only when the country name is null or empty. Example: code "SA"
        // with an empty name becomes ccode "966" and cname "sa". Other codes are left unchanged.
        if (cname.isNullOrEmpty()) {
            if (ccode == "EG") {
              ccode = "20"
              cname = "eg"
            } else if (ccode == "SA") {
                ccode = "966"
                cname = "sa"
            }
        }

        val token = MyPreferenceManager.getFromSharedPreferences(context, Constants.RTOKEN)
        val jo_send_object = JSONObject()
        // Users whose package is not "1" send their stored byNumberId, and package "1" sends an
        // empty id. byNumberId can be set to "1" by a "C" check in the response.
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) != "1") {
            jo_send_object.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId))

        } else {
            jo_send_object.put("mobUserId", "")

        }
        // The body uses the method's original name (lower-cased) and code. The EG/SA fallback
        // above changes only ccode and cname, which go into the result intents.
        jo_send_object.put("countryId", name.toLowerCase())
        jo_send_object.put("phoneNo", number)
        jo_send_object.put("token", token)
        jo_send_object.put("countryKey", code)


        val jsonObjectString = jo_send_object.toString()
        // The whole JSON text is encrypted and sent as one string. The response is decrypted the
        // same way in sendSearchRequest.
        val encryptedBody = DataEncryption.encrypt(jsonObjectString)
        // When offline, the progress dialog opened by the row tap is closed here, and no request
        // is sent.
        if (!Utils.haveNetworkConnection(context) && !Utils.haveNetworkConnection(context)) {
            progressDialog?.dismiss()

            TastyToast.makeText(context, context.getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        }
        sendSearchRequest(encryptedBody)
    }

    /**
     * The callback runs after the request completes. Each path dismisses the progress dialog
     * first, so it closes even when no screen opens.
     */
    private fun sendSearchRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(context).sendCallSearchData(context, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
                // The reply must decrypt to valid JSON. JSONObject, getString and getJSONObject
                // throw JSONException on bad text or missing keys, and nothing in this callback
                // catches it.
                val responseJson = JSONObject(DataEncryption.decrypt(responseData))
                val responseCode = responseJson.getString("code")
                if (responseCode == "200") {

                    val jo_result = responseJson.getJSONObject("result")
                    // The presence of a "packType" key in result picks the special-package path.
                    // Without it the normal contResult list is used.
                    if (!jo_result.has("packType")) {
                        Log.e("i got here", "normal")
                        val contResultJSON = jo_result.getJSONArray("contResult")
                        if (contResultJSON.length() > 0) {
                            // Only the first contResult element's "check" value is read. "C"
                            // stores "1" as byNumberId, which later requests send as mobUserId.
                            val check = contResultJSON.getJSONObject(0).get("check")
                            if (check == "F") {
                                Log.e("Don't", "Don't check")
                            } else if (check == "T") {
                            } else if (check == "C") {
                                Log.e("cancel", "cancel user")
                                MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                            }
                            val fullPhone = jo_result.getString("fullPhone")
                            val detailActivityIntent = Intent(context, NewResultActivity::class.java)
                            // The whole contResult array is passed on as one JSON string, together
                            // with the server's full phone number and the code and country from
                            // this search.
                            detailActivityIntent.putExtra("names", contResultJSON.toString())
                            detailActivityIntent.putExtra("number", fullPhone)
                            detailActivityIntent.putExtra("code", ccode)
                            detailActivityIntent.putExtra("cname", cname)

                            val recentUpgradedPackage =
                                MyPreferenceManager.getFromSharedPreferences(context, Constants.recentUpgradedPackage)
                            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) == "1"
                                && recentUpgradedPackage == "") {
                                context.startActivity(detailActivityIntent)
                            } else {
                                context.startActivity(detailActivityIntent)
                            }
                        } else {
                            // An empty contResult array opens no screen and only shows this toast.
                            TastyToast.makeText(context, context.getString(R.string.no_data_found), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                        }
                    } else {
                        Log.e("i got here", "special")
                        //special package
                        //get req params
                        val photo = jo_result.getString("photoStr")
                        Log.e("first index is ", photo.take(1))
                        val advertEmail = jo_result.getString("advEmail")
                        val jobTitle = jo_result.getString("jobTitle")

                        val contName = jo_result.getJSONArray("contName")
                        // An empty contName array ends the callback here. The dialog is already
                        // closed at this point.
                        if (contName.length() == 0) {
                            TastyToast.makeText(context, context.getString(R.string.no_data_found), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            return
                        }
                        val name = contName.toString()

                        val gender = jo_result.getString("advGender")
                        val id = jo_result.getString("userId")
                        val phone = jo_result.getString("fullPhone")
                        val address = jo_result.getString("address")
                        val company = jo_result.getString("company")
                        val check = jo_result.getString("check")
                        val description = jo_result.getString("description")
                        // As in the normal path, only "C" changes state, by storing "1" as
                        // byNumberId.
                        when (check) {
                            "F" -> Log.e("Don't", "Don't check")
                            "T" -> {
                            }
                            "C" -> {
                                MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                            }
                        }

                        val intent = Intent(context, newSpecialUserSearchResult::class.java)
                        intent.putExtra("name", contName.get(0).toString())

                        intent.putExtra("number", phone)
                        intent.putExtra("job", jobTitle)
                        intent.putExtra("email", advertEmail)
                        intent.putExtra("gender", gender)
                        intent.putExtra("photos", photo)
                        intent.putExtra("id", id)
                        intent.putExtra("address", address)
                        intent.putExtra("company", company)
                        intent.putExtra("code", ccode)
                        intent.putExtra("name", name)
                        intent.putExtra("cname", cname)
                        intent.putExtra("description", description)

                        val recentUpgradedPackage =
                            MyPreferenceManager.getFromSharedPreferences(context, Constants.recentUpgradedPackage)
                        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) == "1" && recentUpgradedPackage.isEmpty()) {
                            context.startActivity(intent)
                        } else {
                            context.startActivity(intent)
                        }
                    }
                } else if (responseCode == "4000" && responseJson.getString("result") == "No session") {
                    //go to login page
                    context.startActivity(Intent(context, LoginActivity::class.java))
                    // Reached only when code is "4000" and result is "No session". Any other code
                    // leaves just the dismissed dialog.
                    TastyToast.makeText(context, context.getString(R.string.login_again), TastyToast.LENGTH_LONG, TastyToast.INFO).show()
                }
            }

            // Server errors only close the dialog. No message is shown.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
            }
        })

    }

    fun addToContacts(number: String) {
        // Adds the "+" prefix before passing the number on to NewResultActivity.
        NewResultActivity.addAsContactConfirmed(context, "+$number")
    }

    fun call(number: String) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // A device without a dialer ends up in the catch block.
            val newCallIntent = Intent(Intent.ACTION_DIAL)
            newCallIntent.data = Uri.parse("tel:+$number")
            context.startActivity(newCallIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Error in your phone call" + e.message, Toast.LENGTH_LONG).show()
        }

    }

    fun sendSMS(number: String) {
        // Opens the messaging app with the "+"-prefixed number as the recipient and an empty body.
        // Any failure to start it is ignored silently.
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.type = "vnd.android-dir/mms-sms"
        smsIntent.putExtra("address", "+$number")
        smsIntent.putExtra("sms_body", "")
        try {
            context.startActivity(smsIntent)
        } catch (ignored: Exception) {

        }

    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * The time, code and country name come from the results entry, while the number and name come
     * from the row's text views.
     */
    fun removeFromDb(number: String, name: String, time: String, code: String, cname: String) {
        val model = UserModel(name, number, time, code, cname)
        db!!.deleteSearched(model)
    }


    fun extractFirstLetters(name: String): String {
        // This returns the first letter, plus the letter after the first space when there is one.
        // "Ali Hassan" gives "AH", "Ali" gives "A", and "Ali " gives "" because the trailing space
        // is never followed by a letter. An empty name gives "".
        return if (!name.contains(" ")) name.take(1)
        else {
            // A name with a space is never empty, so first() cannot fail here. The loop stops one
            // short of the end so that name[i + 1] stays in range.
            val firstInitial = name.first().toString()
            for (i in 0 until name.length - 1) {
                if (name[i] == ' ')
                    return firstInitial + name[i + 1]
            }
            ""
        }
    }

    companion object {
        /**
         * These are the only values getItemViewType returns. They are also stored in
         * ViewHolder.type to tell the two row kinds apart.
         */
        private const val TYPE_ITEM = 1
        private const val TYPE_AD = 2
    }
}
