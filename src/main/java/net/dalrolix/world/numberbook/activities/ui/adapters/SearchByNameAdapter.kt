/*
 * Shows search results from a JSON array of contacts in a RecyclerView, with native ad rows mixed
 * in between the entries. Each entry object is read for its contName and phoneNo strings, and a
 * layout position is mapped back to an array index by skipping the ad rows before it. Tapping a
 * row hands the displayed number to the onItemClick listener. The row's menu icon opens a popup
 * that dials, texts, or adds or edits the number in the device contacts. The adapter holds one
 * popup at a time for all rows, and every outgoing action puts a plus sign in front of the number.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.google.android.ads.nativetemplates.TemplateView

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.AdUtils
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

class SearchByNameAdapter(internal var mContext: Context, internal var namesList: JSONArray, var rowClickListener: onItemClick) : RecyclerView.Adapter<SearchByNameAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Shared by every row: opening a menu dismisses any earlier one, and each popup's dismiss
     * listener sets this back to null.
     */
    private var popupMenu: PopupMenu? = null
    private var callPermissions = arrayOf(android.Manifest.permission.CALL_PHONE)
    private var PERMISSION_REQUEST_CODE = 1

    /**
     * Both values are read once, when the adapter is built, so a later preference change does not
     * affect the ad rows of this adapter.
     */
    var recentPackage: String = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.recentUpgradedPackage)
    var loggedPackage: String = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID)

    override fun getItemCount(): Int {
        // The entries plus their ad rows: one at 1 once there are two entries, then one every 8.
        return if (namesList.length() < 2) namesList.length() else namesList.length() + 1 + (namesList.length() - 1) / 8
    }

    // Ad rows sit at position 1 and at every ninth position after the first row.
    override fun getItemViewType(position: Int): Int {
        return if (position == 1 || (position % 9 == 0 && position != 0)) {
            TYPE_AD
        } else TYPE_ITEM
    }

    /**
     * Position 0 is the only item row with no ad row before it, so its position is used as the
     * array index unchanged.
     */
    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.search_by_name_custom_row, parent, false)
            return ViewHolder(view, viewType)
        } else {
            view = mInflater.inflate(R.layout.between_rows_add, parent, false)
            return ViewHolder(view, viewType)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.type == TYPE_ITEM) {
            val obj: JSONObject
            // Position 0 reads entry 0; later rows skip the ad rows before them (1, 9, 18, ...),
            // so position 2 reads entry 1 and position 10 reads entry 8.
            if (isPositionHeader(position)) {
                obj = namesList[position] as JSONObject
            } else {
                obj = namesList[position - 1 - position / 9] as JSONObject
            }
            holder.tvName!!.text = obj.getString("contName")
            holder.tvNumber!!.text = obj.getString("phoneNo")
        } else {
            // An ad is loaded only when loggedPackage is "1" and recentPackage is empty; otherwise
            // the ad frame is set to GONE so the row takes no space.
            if (loggedPackage.equals("1") && recentPackage.equals("")) {
                AdUtils.refreshAd(holder.ad_frame!!, mContext, Constants.googleNative)
            } else {
                holder.ad_frame!!.visibility = View.GONE
            }
        }
    }

    interface onItemClick {
        fun onRowClicked(number: String)
    }

    /**
     * A holder is built for one view type. Item holders get the text views and click listeners,
     * and ad holders get only ad_frame, so the other fields stay null; onBindViewHolder checks
     * type before using them.
     */
    inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvName: TextView? = null
        internal var tvNumber: TextView? = null
        internal var imgMenu: ImageView? = null
        internal var ad_frame: TemplateView?= null
        internal var type: Int = 0

        init {
            if (viewType == TYPE_ITEM) {
                type = TYPE_ITEM
                tvName = itemView.findViewById(R.id.tv_name)
                tvNumber = itemView.findViewById(R.id.tv_number)
                imgMenu = itemView.findViewById(R.id.popupMenu)
                imgMenu!!.setOnClickListener(this)

                // The whole row reports the number as shown, without the plus sign that the menu
                // actions add.
                itemView.setOnClickListener { rowClickListener.onRowClicked(tvNumber!!.text.toString()) }
            } else {
                type = TYPE_AD
                ad_frame = itemView.findViewById(R.id.template_ad)
            }
        }

        override fun onClick(view: View) {

            if (view == imgMenu) {
                if (popupMenu != null) {
                    popupMenu!!.dismiss()
                }
                // Dismissing the previous popup first keeps at most one popup open across all
                // rows.
                popupMenu = PopupMenu(view.context, view)
                createMenu(popupMenu!!.menu)

                popupMenu!!.setOnDismissListener { popupMenu = null }
                popupMenu!!.show()
            }
        }

        private fun createMenu(menu: Menu) {
            var menuItem = menu.add(mContext.getString(R.string.item_menu_call))
            menuItem.setOnMenuItemClickListener {
                call(tvNumber!!.text.toString())
                true
            }

            menuItem = menu.add(mContext.getString(R.string.item_menu_sms))
            menuItem.setOnMenuItemClickListener {
                sendSMS(tvNumber?.text.toString())
                true
            }
            // The contact entries are offered only when both contact permissions are granted;
            // without them, the menu holds just call and SMS.
            if (Utils.hasPermissions(
                    mContext,
                    *arrayOf(
                        android.Manifest.permission.READ_CONTACTS,
                        android.Manifest.permission.WRITE_CONTACTS
                    )
                )
            ) {
                // The lookup uses the number with a leading plus, so a row showing 123 is checked
                // as +123. The result picks the edit entry or the add entry.
                if (Utils.contactExists(mContext, "+${tvNumber!!.text}")) {
                    menuItem = menu.add(mContext.getString(R.string.item_menu_edit_to_contacts))
                    menuItem.setOnMenuItemClickListener {
                        val intent = Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel: +${tvNumber!!.text}"))
                        // Asks the contacts app to create a contact without first prompting when
                        // no match is found, with the row's name filled in.
                        intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true)
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, tvName!!.text.toString())
                        mContext.startActivity(intent)
                        true
                    }
                } else {
                    menuItem = menu.add(mContext.getString(R.string.item_menu_add_to_contacts))
                    menuItem.setOnMenuItemClickListener {
                        addToContacts(tvNumber!!.text.toString())

                        true
                    }
                }
            }

        }
    }


    /**
     * If CALL_PHONE is missing, a permission request is sent, which needs mContext to be an
     * Activity. The dialer still opens straight away without waiting for the answer, because
     * ACTION_DIAL only fills in the number for the user to place the call.
     */
    fun call(number: String) {
        if (!Utils.hasPermissions(mContext, *callPermissions)) {
            Utils.requestPermissions(mContext as Activity, PERMISSION_REQUEST_CODE, *callPermissions)

        }

        try {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:+$number")
            mContext.startActivity(callIntent)
        } catch (e: ActivityNotFoundException) {
            // If no dialer app can handle the intent, a long toast shows the exception message.
            Toast.makeText(mContext, "Error in your phone call" + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Opens the messaging app with the number and an empty body; any failure to start it is
     * ignored, with no feedback to the user.
     */
    fun sendSMS(number: String) {
        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.type = "vnd.android-dir/mms-sms"
        sendIntent.putExtra("address", "+$number")
        sendIntent.putExtra("sms_body", "")
        try {
            mContext.startActivity(sendIntent)
        } catch (e: Exception) {

        }
    }

    fun addToContacts(number: String) {
        addAsContactConfirmed(mContext, "+$number")
    }

    /**
     * Opens the contacts app's insert screen with the phone filled in. The caller passes the
     * number already prefixed, and no exception from startActivity is caught here.
     */
    fun addAsContactConfirmed(context: Context, phone: String) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        context.startActivity(intent)
    }

    companion object {

        /**
         * These view type ids are returned by getItemViewType and compared in onCreateViewHolder
         * and in the holder's init.
         */
        private val TYPE_ITEM = 1
        private val TYPE_AD = 2
    }

}
