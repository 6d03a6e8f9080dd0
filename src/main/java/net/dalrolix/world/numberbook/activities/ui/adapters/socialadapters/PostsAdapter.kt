package net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import org.json.JSONArray

/**
 * The feed of PostsFragment: UserProfileAdapter's post_card rows with the actions button shown. A tap
 * on the card reports isRow = true with an empty JSONObject; a tap on the actions button reports
 * isRow = false with the row's post, which PostsFragment keeps for its call, SMS, WhatsApp and save
 * actions.
 */
open class PostsAdapter(mContext: Context, private val listener: ListItemClickListener, myCustomFont: Typeface?, postArray: JSONArray) :
    UserProfileAdapter(mContext, listener, myCustomFont, postArray) {

    interface ListItemClickListener : UserProfileAdapter.ListItemClickListener

    override fun onBindViewHolder(holder: UserProfileAdapter.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.imgActions!!.visibility = View.VISIBLE
        holder.imgActions!!.setOnClickListener {
            listener.onItemClick(false, holder.adapterPosition, postArray!!.getJSONObject(holder.adapterPosition))
        }
    }
}
