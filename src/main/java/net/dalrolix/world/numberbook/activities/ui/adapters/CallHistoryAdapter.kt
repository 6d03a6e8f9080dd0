/*
 * Binds a list of CallHistoryModel items to call_history_custom_row rows, one row per element and
 * in list order. The adapter keeps the list it was given rather than a copy, so callers that
 * change that list must notify the adapter for rows to update. The row count always equals the
 * list's current size.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.cydelia.dalilk.R

/**
 * The looked-up calls: name, number, incoming or outgoing ("in"/"out" in the table) and time.
 */
class CallHistoryAdapter(mContext: Context, results: ArrayList<CallHistoryModel>) : RecyclerView.Adapter<CallHistoryAdapter.ViewHolder>() {

    /**
     * Assigned in init and used in onBindViewHolder to resolve the incoming/outgoing strings.
     */
    internal var mContext: Context
    internal var results: ArrayList<CallHistoryModel>
    /**
     * Built from the constructor parameter when the adapter is created, and reused for every row.
     */
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)


    init {
        this.mContext = mContext
        this.results = results
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.call_history_custom_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = results[position]
        holder.tvName.text = item.name
        holder.tvNumber.text = item.phoneNumber
        // Only an exact "out" shows call_out. Any other value, including null, "OUT" or an empty
        // string, shows call_in.
        holder.tvType.text = mContext.getString(if (item.type == "out") R.string.call_out else R.string.call_in)
        holder.tvTime.text = item.time
    }

    override fun getItemCount(): Int {
        // Read on each call, so it follows any later change to the list.
        return results.size
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvName: TextView = itemView.findViewById(R.id.tv_call_name)
        internal var tvNumber: TextView = itemView.findViewById(R.id.tv_call_number)
        internal var tvType: TextView = itemView.findViewById(R.id.tv_call_type)
        internal var tvTime: TextView = itemView.findViewById(R.id.tv_call_time)
    }
}
