/*
 * Shows a list of comments in a RecyclerView, each row holding the author's name, the text, the
 * send time and a delete button. Rows read `comments.result` by position. The delete button is
 * hidden when the row's `userId` is set and differs from the stored `byNumberId`. Tapping delete
 * encrypts a JSON body and sends it through `BusinessController`; only a decrypted reply with code
 * "200" removes the item and redraws the list. Tapping the name opens `UsersProfile` for that
 * author.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.models.CommentsModel
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.UsersProfile
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

class CommentsAdapter(mContext: Context, val comments: CommentsModel) :
    RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

    internal var mContext: Context = mContext
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    var db: DatabaseHandler? = null
    /**
     * Both values are read from shared preferences once, when the adapter is built, so later
     * preference changes are not seen here.
     */
    var recentPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.recentUpgradedPackage)
    var loggedPackage = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.PACKAGE_ID)

    private fun prepareDeleteComment(result: CommentsModel.Result?) {
        val params = JSONObject()
        // The `!!` throws `NullPointerException` for a null row, so callers must pass an existing
        // item.
        val userId = result!!.userId
        val token = MyPreferenceManager.getFromSharedPreferences(
            mContext,
            Constants.RTOKEN
        )
        val language = Locale.getDefault().language
        val cmntId = result.dbId
        params.put("cmntId", cmntId)
        // The body carries the signed-in id from preferences, not the comment author's id read
        // above.
        params.put("userId", MyPreferenceManager.getFromSharedPreferences(mContext, Constants.byNumberId))
        params.put("token", token)
        params.put("langId", "ar")
        Log.e("params", params.toString())
        // The comment itself travels with the request so the response handler drops that item,
        // wherever it sits in the list by then.
        sendDeleteRequest(DataEncryption.encrypt(params.toString()), result)
    }

    private fun sendDeleteRequest(body: String, result: CommentsModel.Result) {
        BusinessController.getInstance(mContext)
            .deleteComment(mContext, body, object : ApisCallback {

                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                    Log.e("response", DataEncryption.decrypt(responseData))
                    val decryptedResponse = DataEncryption.decrypt(responseData)
                    val jObject = JSONObject(decryptedResponse)
                    // A reply without a "code" key makes `getString` throw; any code other than
                    // "200" leaves the list unchanged.
                    val code = jObject.getString("code")
                    if (code == "200") {
                        Log.e("comment deleted", "comment deleted ")
                        comments.result.remove(result)
                        // Every visible row is rebound, so delete-button visibility is recomputed
                        // for the shifted positions.
                        notifyDataSetChanged()
                    }
                }

                override fun onServerError(commandType: CommandTypes, error: String) {
                    Log.e("comment", "error")
                }

            })
    }

    override fun getItemCount(): Int {
        return comments.result.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvName!!.text = comments.result[position].fullName
        holder.tvComment!!.text = comments.result[position].msgText
        holder.tvTime!!.text = comments.result[position].sendDate
        val myId = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.byNumberId)
        // Only the author of a comment may delete it; rows are recycled, so reset the button each time
        if (comments.result[position].userId != null && myId != comments.result[position].userId.toString()
        ) {
            holder.tvDelete!!.visibility = View.GONE
        } else {
            holder.tvDelete?.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // `attachToRoot` is false because RecyclerView adds the row to the parent itself.
        val view = mInflater.inflate(R.layout.comment_custom_row, parent, false)
        return ViewHolder(view, viewType)
    }

    /**
     * Declared `inner` so the click listeners can reach the adapter's `comments`, `mContext` and
     * `prepareDeleteComment`.
     */
    inner class ViewHolder(itemView: View, viewType: Int) :
        RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = itemView.findViewById(R.id.tv_name)
        var tvComment: TextView? = itemView.findViewById(R.id.tv_comment)
        var tvTime: TextView? = itemView.findViewById(R.id.tv_time)
        var tvDelete: TextView? = itemView.findViewById(R.id.tv_delete)

        init {

            tvDelete!!.setOnClickListener {

                // `adapterPosition` is read when the click happens, so the row's current item is
                // used rather than the one it held when the listener was set.
                val result = comments.result[adapterPosition]
                prepareDeleteComment(result)

            }
            tvName!!.setOnClickListener {
                // The profile screen gets the author's id under "id" and their display name under
                // "name".
                val intent = Intent(mContext, UsersProfile::class.java)
                val id = comments.result[adapterPosition].userId
                intent.putExtra("id", id)
                intent.putExtra("name", comments.result[adapterPosition].fullName)
                mContext.startActivity(intent)
            }
        }
    }
}
