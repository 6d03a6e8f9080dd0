/*
 * Shows blocked contacts in a RecyclerView with one native-ad row at adapter position 0, so the
 * contact at list index i sits at position i + 1. getItemViewType derives the view type from the
 * position, and onCreateViewHolder and the ViewHolder init use that type to pick the row layout
 * and its views. onBindViewHolder fills contact rows from results, and loads an ad only when the
 * stored package values allow it. Pressing a row's unblock button deletes the contact through
 * DatabaseHandler, removes it from the shared results list and redraws the whole list.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.libRG.CustomTextView
import com.google.android.ads.nativetemplates.TemplateView

import java.util.ArrayList

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.AdUtils
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.dalilk.R

class BlockedAdapter(mContext: Context, results: ArrayList<UserModel>) : RecyclerView.Adapter<BlockedAdapter.ViewHolder>() {

    companion object {
        private const val TYPE_ITEM = 1
        private const val TYPE_AD = 2
    }

    internal var mContext: Context
    internal var results: ArrayList<UserModel>
    /**
     * Both package values are read once, when the adapter is built, so later preference changes do
     * not affect ad loading for this adapter.
     */
    var recentPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.recentUpgradedPackage)
    var loggedPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID)
    private val colorsArray = mContext.resources.getIntArray(R.array.rainbow)
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)


    // Sqlite database handler
    var db: DatabaseHandler? = null


    init {
        this.mContext = mContext
        this.results = results
        db = DatabaseHandler(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == TYPE_ITEM) {
            val view: View = mInflater.inflate(R.layout.blocked_custom_row, parent, false)

            ViewHolder(view, viewType)
        } else {
            val view: View = mInflater.inflate(R.layout.between_rows_add, parent, false)
            ViewHolder(view, viewType)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.type == TYPE_ITEM) {
            // Position 0 is the ad row, so the contact at adapter position 1 is results[0].
            val item = results[position - 1]
            // Stored names may be wrapped in bracket and quote markers; stripping them turns ["Ann
            // Lee"] into Ann Lee, while item.name or phoneNumber being null makes !! throw.
            holder.tvBlockedName!!.text = item.name!!.replace("[\"", "").replace("\"]", "")
            holder.tvBlockedNumber!!.text = item.phoneNumber!!

            // blocked contact Colors
            // assign color for names initials
            holder.tv_circle!!.setBackgroundColor(colorsArray[(position - 1) % colorsArray.size])
            // The initials come from the cleaned name just set on the row, not from the raw
            // item.name.
            holder.tv_circle!!.text = extractFirstLetters(holder.tvBlockedName!!.text.toString())
        } else {
            // The ad loads only when the stored logged package equals "1" and no recent package is
            // stored; otherwise the ad row is bound with nothing loaded into it.
            if (!loggedPackage.equals("1") || !recentPackage.isNullOrEmpty())
                return
            AdUtils.refreshAd(holder.ad_frame as TemplateView, mContext, Constants.googleNative)
        }
    }

    override fun getItemCount(): Int {

        // The extra row is the ad header, so an empty results list still yields one row.
        return results.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position)) TYPE_AD else TYPE_ITEM
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }


    /**
     * Returns the first character plus the character after the first space, e.g. "Ann Lee" gives
     * "AL" and "Ann" gives "A". An empty name gives "".
     */
    fun extractFirstLetters(name: String): String {
        var initials = ""

        // A name whose only space is its last character, such as "Ann ", finds no letter after it
        // and returns "".
        if (name.contains(" ")) {
            // this could be whitespace in case the first name is blank
            val firstInitial = name.first()
            val end = name.length - 1
            if (end > 0) {
                var i = 0
                while (i < end) {
                    // The loop stops at the first space, so "Ann Lee Ray" gives "AL".
                    if (name.get(i) == ' ') {
                        val lastInitial = name.get(i + 1)
                        initials = firstInitial.toString() + lastInitial
                        break
                    }
                    i++
                }
            }
        } else {
            initials = name.take(1)
        }

        return initials
    }


    /**
     * type stores the view type so onBindViewHolder can branch on it; contact rows get their text
     * views and the unblock click listener, while ad rows get only ad_frame.
     */
    inner class ViewHolder internal constructor(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var type = 0
        internal var tvBlockedNumber: TextView? = null
        internal var btnUnblock: Button? = null
        internal var tvBlockedName: TextView? = null
        internal var tv_circle: CustomTextView? = null
        internal var ad_frame: FrameLayout? = null


        init {
            if (viewType == TYPE_ITEM) {
                type = TYPE_ITEM
                tvBlockedNumber = itemView.findViewById<TextView>(R.id.tv_blocked_number)
                btnUnblock = itemView.findViewById<Button>(R.id.btn_unblock)
                tvBlockedName = itemView.findViewById<TextView>(R.id.tv_blocked_name)
                tv_circle = itemView.findViewById(R.id.tv_custom)
                btnUnblock!!.setOnClickListener(this)
            } else {
                type = TYPE_AD
                ad_frame = itemView.findViewById(R.id.ad_frame)
            }

        }


        override fun onClick(view: View) {
            if (view === btnUnblock && adapterPosition != RecyclerView.NO_POSITION) {
                val index: Int
                // Removes the ad-row offset to get the results index; for example, position 3 maps
                // to results[2].
                index = if (adapterPosition == 0) adapterPosition else adapterPosition - 1
                // A new UserModel is built from the row's fields and passed to deleteContact; any
                // null field makes !! throw before the delete.
                val model = UserModel(results[index].name!!, results[index].phoneNumber!!,
                        results[index].time!!, results[index].code!!, results[index].cname!!)
                db!!.deleteContact(model)
                // results is the same list object the constructor received, so the caller's list
                // loses this entry too.
                results.remove(results[index])
                // This rebinds every row, including the ad row, which may reload the ad.
                notifyDataSetChanged()
                Toast.makeText(mContext, mContext.getString(R.string.unblocked), Toast.LENGTH_LONG).show()
            }
        }


    }
}
