/*
 * Shows phone contacts in a RecyclerView, with a native ad row at position 0 and at every ninth
 * position after it, and lets the user filter the list by text. getItemCount, getItemViewType and
 * onBindViewHolder share the same position arithmetic to map a row to an index in contacts, so
 * changing the ad spacing means changing all three together. The filter searches the unfiltered
 * contactList and replaces contacts with its result before refreshing. Each contact row has a
 * popup menu offering WhatsApp and a block or unblock action backed by DatabaseHandler, and ad
 * rows register their templates so destroyAds can release them.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.google.android.ads.nativetemplates.TemplateView
import com.libRG.CustomTextView
import com.sdsmdg.tastytoast.TastyToast

import java.net.URLEncoder

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.ContactsModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.AdUtils
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

/**
 * contacts is the list rows are bound from; the filter reassigns it, while contactList keeps the
 * reference passed in here.
 */
class ContactsAdapter
    (internal var mContext: Context,
     internal var name: ArrayList<String>,
     internal var nums: ArrayList<String>,
     internal var contacts: ArrayList<ContactsModel>
) : RecyclerView.Adapter<ContactsAdapter.ViewHolder>(), Filterable {

    // Read once in init from shared preferences; together with loggedPackage it decides in
    // onBindViewHolder whether ad rows load an ad, so a later change in preferences is not seen by
    // this adapter instance.
    var recentPackage: String
    var loggedPackage: String
    var contactListFiltered: List<ContactsModel>? = null
    private val mInflater: LayoutInflater
    private var colorsArray: IntArray
    var db: DatabaseHandler? = null
    private var popupMenu: PopupMenu? = null
    // Set in init to the same list as contacts and not reassigned in this class, so it stays the
    // full source the filter searches after contacts has been replaced by a filtered list.
    var contactList: ArrayList<ContactsModel>?


    init {
        recentPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.recentUpgradedPackage)
        loggedPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID)
        mInflater = LayoutInflater.from(mContext)
        // Row circle colors, picked by adapter position modulo this array's length.
        colorsArray = mContext.resources.getIntArray(R.array.rainbow)
        db = DatabaseHandler(mContext)
        contactList = contacts
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }


    // Looks up the number through the PhoneLookup filter URI and logs the display name and id of
    // each matching contact; the cursor is closed after the loop, and a null cursor skips
    // everything.
    private fun logContactMatches(number: String) {
        val cursor = mContext.contentResolver
            .query(
                Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(
                        number
                    )
                ), arrayOf(
                    ContactsContract.Contacts.DISPLAY_NAME
                    , ContactsContract.Contacts._ID
                )
                , null, null, null
            )

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val name = cursor
                    .getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                val contactId = cursor.getString(
                    cursor.getColumnIndexOrThrow(
                        ContactsContract.Contacts._ID
                    )
                )
                Log.d("Ads", "contactMatch name: $name")
                Log.d("Ads", "contactMatch id: $contactId")
            }
            cursor.close()
        }
    }

    // Opens the dialer rather than placing a call, with "+" prepended, so 201234567 becomes
    // tel:+201234567; if no app handles the intent, a toast shows the error message.
    fun call(number: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:+$number")
            mContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mContext, "Error in your phone call" + e.message, Toast.LENGTH_LONG)
                .show()
        }

    }

    // Builds the initials for the row circle: "John Smith" gives "JS", "Anna" gives "A", and an
    // empty name gives "". With a space, it takes the first character plus the one after the first
    // space; the loop stops before the last index, so "Ann " with only a trailing space returns
    // "".
    fun extractFirstLetters(name: String): String {
        if (!name.contains(" ")) {
            return if (name.isEmpty()) "" else name[0].toString()

        } else {
            val firstInitial = name[0].toString()
            val end = name.length - 1
            var counter = 0
            while (counter < end) {
                if (name[counter] == ' ') {
                    return firstInitial + name[counter + 1]
                }
                counter++
            }
            return ""
        }
    }


    // Android's Filter runs performFiltering on a worker thread and then publishResults on the UI
    // thread, so only publishResults touches the adapter's bound list.
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                val found: ArrayList<ContactsModel>
                if (charString.isEmpty()) {
                    // An empty query returns contactList itself, so clearing the search restores
                    // every contact.
                    found = contactList!!
                } else {
                    val filteredList = ArrayList<ContactsModel>()
                    // The name is compared in lower case, but the phone number is matched against
                    // the query as typed; for example "jo" matches "John", and "012" matches any
                    // number containing 012.
                    for (row in contactList!!) {
                        // here we are looking for name or phone number match
                        if (row.name!!.toString().toLowerCase()
                                .contains(charString.toLowerCase())
                            || row.phoneNumber!!.contains(charSequence!!)
                        ) {
                            filteredList.add(row)
                        }
                    }

                    found = filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = found
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Replaces the bound list; getItemCount and onBindViewHolder both read contacts,
                // so the ad layout is recomputed over the filtered size.
                contacts = filterResults!!.values as ArrayList<ContactsModel>
                notifyDataSetChanged()
            }
        }
    }

    // With fewer than 9 contacts only the leading ad is added, so 8 contacts give 9 rows and an
    // empty list still yields one row, the leading ad.
    override fun getItemCount(): Int {
        var count: Int
        // one ad row before every eight contacts (at 0, 9, 18, ...)
        if (contacts.size < 9) {
            count = contacts.size
        } else {
            // With 20 contacts this gives 20 + 19/8 = 22, plus 1 for the leading ad, so 23 rows.
            count = contacts.size + (contacts.size - 1) / 8
        }
        return ++count
    }


    // The returned value reaches onCreateViewHolder as type and chooses between the contact layout
    // and the ad layout.
    override fun getItemViewType(position: Int): Int {
        var type: Int
        // the first row and every ninth row after it hold an ad
        if (position == 0 || position % 9 == 0) {
            type = TYPE_AD
        } else
            type = TYPE_ITEM

        return type
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {
        // number of ad rows up to this position
        var adRowsBefore = 0
        // Converts the adapter position to a contacts index by subtracting the ad rows at or
        // before it: position 5 maps to index 4, position 10 to 10 - (10/9 + 1) = 8, and position
        // 19 to 19 - 3 = 16.
        if (position < 9) {
            adRowsBefore = 1
        } else {
            adRowsBefore = position / 9 + 1
        }

        if (viewHolder.type == TYPE_ITEM) {
            val model = contacts[position - adRowsBefore]
            viewHolder.tvContName!!.text = model.name
            viewHolder.tvContNumber!!.text = model.phoneNumber
            // The color index uses the adapter position, which counts ad rows, so position 10 with
            // a 7-color array uses color 3.
            viewHolder.tv_circle!!.setBackgroundColor(colorsArray[position % colorsArray.size])
            viewHolder.tv_circle!!.text = extractFirstLetters(model.name!!)
        } else {
            // An ad is loaded only when the stored package id is "1" and the recent-upgrade
            // preference equals ""; in every other case the ad frame is set to GONE.
            if (loggedPackage.equals("1") && recentPackage.equals(""))
                AdUtils.refreshAd(viewHolder.ad_frame!!, mContext, Constants.googleNative)
            else
                viewHolder.ad_frame!!.visibility = View.GONE
        }

    }


    public override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        type: Int
    ): ViewHolder {
        val viewHolder: ViewHolder
        // Any type other than TYPE_ITEM gets the ad layout, and the ViewHolder keeps the type so
        // onBindViewHolder can branch on it.
        if (type == TYPE_ITEM) {
            val view = mInflater.inflate(R.layout.contacts_custom_row, viewGroup, false)
            viewHolder = ViewHolder(view, type)
        } else {
            val view = mInflater.inflate(R.layout.between_rows_add, viewGroup, false)
            viewHolder = ViewHolder(view, type)
        }

        return viewHolder
    }

    // Builds a UserModel from the given values, with an empty third field, and passes it to
    // deleteSearched on the adapter's DatabaseHandler.
    fun removeFromDb(number: String, name: String, code: String, cname: String) {
        val model =
            UserModel(name, number, "", code, cname)
        db!!.deleteSearched(model)

    }

    // The templates of the ad rows created so far.
    private val adFrames = ArrayList<TemplateView>()

    // Releases the native ads shown in the ad rows.
    fun destroyAds() {
        // Calls destroyNativeAd on every template that ad ViewHolders have registered.
        for (adFrame in adFrames) adFrame.destroyNativeAd()
    }

    // Opens a messaging app via ACTION_VIEW with the MMS/SMS type, the number with "+" as the
    // address extra and an empty body; any exception from startActivity is caught and nothing is
    // shown.
    fun sendSMS(number: String) {
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.type = "vnd.android-dir/mms-sms"
        smsIntent.putExtra("address", "+$number")
        smsIntent.putExtra("sms_body", "")

        try {
            mContext.startActivity(smsIntent)
        } catch (e: Exception) {
        }

    }

    // Holds either a contact row or an ad row, depending on the type passed from
    // onCreateViewHolder; only the fields for that type are set, and the rest stay null.
    inner class ViewHolder(itemView: View, type: Int) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        internal var type: Int = 0
        internal var tvContNumber: TextView? = null
        internal var tvContName: TextView? = null
        internal var imgMenu: ImageView? = null
        internal var tv_circle: CustomTextView? = null
        internal var ad_frame: TemplateView? = null

        init {
            if (type == TYPE_ITEM) {
                this.type = TYPE_ITEM
                tvContNumber = itemView.findViewById(R.id.tv_cont_num)
                tvContName = itemView.findViewById(R.id.tv_cont_name)
                imgMenu = itemView.findViewById(R.id.img_menu)
                tv_circle = itemView.findViewById(R.id.circle_tv)
                // Only the menu icon is clickable, and onClick checks that the clicked view is
                // imgMenu.
                imgMenu!!.setOnClickListener(this)
            } else {
                this.type = TYPE_AD
                ad_frame = itemView.findViewById(R.id.ad_frame)
                // Registering here lets destroyAds reach every ad template this adapter has
                // inflated, including ones recycled off screen.
                adFrames.add(ad_frame!!)
            }

        }

        /**
         * Fills the popup with a WhatsApp item and either Block or Unblock; that choice is made
         * each time the menu opens, from the numbers currently stored in the database.
         */
        private fun createMenu(menu: Menu) {

            val whatsappItem = menu.add(mContext.getString(R.string.whatsapp))
            whatsappItem.setOnMenuItemClickListener {
                val packageManager = mContext.packageManager
                val sendIntent = Intent(Intent.ACTION_VIEW)
                try {
                    val text = ""

                    // The number comes from the row's TextView, so it is whatever onBindViewHolder
                    // last wrote there, with "+" prepended.
                    val phoneNumber = "+" + tvContNumber?.text

                    val url =
                        ("https://api.whatsapp.com/send?phone=" + phoneNumber + "&text="
                                + URLEncoder.encode(text, "UTF-8"))

                    sendIntent.setPackage("com.whatsapp")
                    sendIntent.data = Uri.parse(url)

                    // The intent is limited to the com.whatsapp package and is started only if an
                    // activity resolves, so nothing happens when that app is absent.
                    if (sendIntent.resolveActivity(packageManager) != null) {
                        mContext.startActivity(sendIntent)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Returning true marks the menu click as handled.
                true
            }
            // Compares the displayed number as a string against every stored phoneNumber; only an
            // exact match counts, so a stored number with different formatting is treated as not
            // blocked.
            val blocked = db!!.getall()!!.map { it.phoneNumber }
            if (!blocked.contains(tvContNumber?.text?.toString())) {
                val blockItem = menu.add(mContext.getString(R.string.block))
                blockItem.setOnMenuItemClickListener {
                    val name = if (tvContName!!.text.toString().length > 0)
                        tvContName!!.text.toString()
                    else
                        ""

                    // Both branches store the same model; only rows at adapter position 4 or later
                    // also show the success toast.
                    if (adapterPosition >= 4) {
                        db!!.addContact(UserModel(name, tvContNumber?.text!!.toString(), "", "", ""))
                        TastyToast.makeText(
                            mContext,
                            mContext.getString(R.string.blocked),
                            TastyToast.LENGTH_LONG,
                            TastyToast.SUCCESS
                        ).show()
                    } else
                        db!!.addContact(UserModel(name, tvContNumber?.text!!.toString(), "", "", ""))
                    true
                }
            } else {
                val unblockItem = menu.add(mContext.getString(R.string.unblock))
                unblockItem.setOnMenuItemClickListener {
                    val name = if (tvContName!!.text.toString().length > 0)
                        tvContName!!.text.toString()
                    else
                        ""
                    val number: String
                    // Both branches read the number the same way; the entry is removed by
                    // deleteContact using the row's name and number with empty other fields.
                    if (adapterPosition >= 4)
                        number = tvContNumber!!.text.toString()
                    else
                        number = tvContNumber!!.text.toString()
                    val model = UserModel(name, number, "", "", "")
                    db!!.deleteContact(model)
                    TastyToast.makeText(
                        mContext,
                        mContext.getString(R.string.unblocked),
                        TastyToast.LENGTH_LONG,
                        TastyToast.SUCCESS
                    ).show()
                    true
                }
            }

        }

        override fun onClick(v: View) {
            if (v === imgMenu) {
                // popupMenu is a single adapter field shared by all rows, so an open popup from
                // any row is dismissed before a new one is shown, and the dismiss listener clears
                // the field again.
                if (popupMenu != null) {
                    popupMenu!!.dismiss()
                }

                popupMenu = PopupMenu(v.context, v)
                createMenu(popupMenu!!.menu)
                popupMenu!!.setOnDismissListener { popupMenu = null }
                popupMenu!!.show()
            }
        }
    }

    interface ContactsAdapterListener {
        fun onContactSelected(contact: ContactsAdapter)
    }


    companion object {

        /**
         * View type values produced by getItemViewType and compared in onCreateViewHolder and
         * onBindViewHolder.
         */
        private val TYPE_ITEM = 1
        private val TYPE_AD = 2

    }
}
