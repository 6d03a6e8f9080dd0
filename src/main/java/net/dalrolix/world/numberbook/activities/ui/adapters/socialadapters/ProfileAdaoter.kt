package net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters

import android.content.Context
import android.graphics.Typeface
import org.json.JSONArray

/**
 * The user's own posts in ProfileFragment: the same post_card rows and clicks as PostsAdapter; the
 * actions button's post goes to ProfileFragment's edit and delete sheet.
 */
class ProfileAdaoter(mContext: Context, mOnClickListener: ListItemClickListener, myCustomFont: Typeface?, postArray: JSONArray) :
    PostsAdapter(mContext, mOnClickListener, myCustomFont, postArray) {

    interface ListItemClickListener : PostsAdapter.ListItemClickListener
}
