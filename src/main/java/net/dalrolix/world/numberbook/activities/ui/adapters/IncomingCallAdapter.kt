/*
 * Shows one icomming_call_dialog row for each element of a JSONArray in a RecyclerView, with the
 * row count taken from the array length.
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

class IncomingCallAdapter(mContext: Context, namesList: JSONArray) : RecyclerView.Adapter<IncomingCallAdapter.ViewHolder>() {

    internal var mContext: Context
    internal var namesList: JSONArray
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)


    init {
        this.mContext = mContext
        this.namesList = namesList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.icomming_call_dialog, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element is read as an Int and passed to setText(Int), which treats it as a string
        // resource ID; a non-numeric element makes getInt throw a JSONException.
        holder.tvName.setText(namesList.getInt(position))
    }

    override fun getItemCount(): Int {

        return namesList.length()
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The view is looked up once per holder and reused each time the holder is rebound.
         */
        internal var tvName: TextView = itemView.findViewById(R.id.caller_names)

        override fun onClick(view: View) {

        }


    }
}
