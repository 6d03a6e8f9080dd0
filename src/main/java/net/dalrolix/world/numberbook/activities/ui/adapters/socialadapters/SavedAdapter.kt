/*
 * Lists saved posts and lets each one be removed. The adapter keeps the given SavedPostsModel list
 * and opens its own DatabaseHandler when constructed. Each bind parses the row's stored JSON text
 * again for name, time and text. A remove tap runs in three steps: delete the row from the
 * database by id, drop it from the list, then notify the RecyclerView at the same index. That
 * keeps the table, the list and the screen in step.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.SavedPostsModel
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * Lists the posts saved from the feed. Each row shows the author, time and text read from the
 * post's stored JSON; its remove button deletes the post from the saved_posts table and the list.
 */
class SavedAdapter(mContext: Context, results: ArrayList<SavedPostsModel>) : RecyclerView.Adapter<SavedAdapter.ViewHolder>() {

    /**
     * Used for inflation and for the no_name fallback text.
     */
    internal var mContext: Context
    /**
     * The same list the caller passed; removals in the click handler change it directly.
     */
    internal var results: ArrayList<SavedPostsModel>
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    // Sqlite database handler
    var db: DatabaseHandler? = null


    init {
        this.mContext = mContext
        this.results = results
        // One handler is opened per adapter instance and shared by all rows' remove buttons.
        db = DatabaseHandler(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.saved_post_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The saved row keeps the post as the JSON text PostsFragment stored.
        val post = JSONObject(results[position].poststringJSON!!)
        // The !! throws on a null JSON string, and JSONObject throws on invalid text. A missing
        // fullName shows no_name, while optString shows "" for a missing sendDate or msgText.
        holder.tvName.text = if (post.has("fullName")) post.getString("fullName") else mContext.getString(R.string.no_name)
        holder.tvTime.text = post.optString("sendDate")
        holder.tvPost.text = post.optString("msgText")
    }

    override fun getItemCount(): Int {
        return results.size
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvName: TextView = itemView.findViewById(R.id.tv_saved_name)
        internal var tvTime: TextView = itemView.findViewById(R.id.tv_saved_time)
        internal var tvPost: TextView = itemView.findViewById(R.id.tv_saved_text)
        internal var btnRemove: Button = itemView.findViewById(R.id.btn_remove_saved)

        init {
            // The listener is attached once per holder; the row it acts on is looked up at click
            // time, so recycled holders act on their current row.
            btnRemove.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            // NO_POSITION occurs while the row is being removed or laid out, so a second tap
            // during removal does nothing.
            if (position == RecyclerView.NO_POSITION) return
            // The database delete runs first, then the list removal at the same index. Removing
            // index 2 of 5 leaves 4 items, the former index 3 moves to 2, and notifyItemRemoved(2)
            // shifts the later rows to match.
            db!!.deletePost(results[position].id!!)
            results.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
