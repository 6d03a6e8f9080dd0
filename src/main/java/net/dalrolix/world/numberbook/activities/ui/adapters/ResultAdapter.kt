/*
 * Shows one row per entry of a JSONArray of objects, displaying each entry's "name". The array is
 * kept as given and read on every bind, without copying into a list. The row count is the array's
 * length at each call.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.cydelia.dalilk.R

import org.json.JSONArray

/**
 * One row per entry of a normal result's names array, showing the entry's "name".
 */
class ResultAdapter(mContext: Context, namesList: JSONArray) : RecyclerView.Adapter<ResultAdapter.ViewHolder>() {

    internal var mContext: Context
    /**
     * Kept as passed; changes to this array appear only after the adapter is notified.
     */
    internal var namesList: JSONArray
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)


    init {
        this.mContext = mContext
        this.namesList = namesList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.result_custom_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getJSONObject and getString throw JSONException if the entry is not an object or has no
        // "name", so every entry must carry one.
        holder.tvName.text = namesList.getJSONObject(position).getString("name")
    }

    override fun getItemCount(): Int {
        // The count is read from the array each time, with no cached value.
        return namesList.length()
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvName: TextView = itemView.findViewById(R.id.tv_result_name)
    }
}
