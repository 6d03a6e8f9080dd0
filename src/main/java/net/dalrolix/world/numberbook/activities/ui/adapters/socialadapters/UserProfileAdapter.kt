/*
 * Shows a list of posts, held as a JSONArray, as post_card rows in a RecyclerView and handles taps
 * on each row. onBindViewHolder copies one JSON object's fields into the row's views, and the
 * ViewHolder wires the row's click listeners. Tapping the name or time opens UsersProfile, and
 * tapping comment opens SinglePostActivity. A like tap first changes the view and that post's
 * entry in postArray, so later rebinds show the new state. It then builds a JSON payload from
 * stored preferences, passes it through DataEncryption.encrypt and sends it through
 * BusinessController, whose callbacks here only log the reply.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelia.dollarprice.apis_connections.CommandTypes
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SinglePostActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.UsersProfile
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R
import org.json.JSONArray
import org.json.JSONObject
import org.michaelbel.bottomsheet.BottomSheet
import java.util.Locale

/**
 * The constructor parameters are only copied into the fields by init; the font and postArray can
 * be replaced later through their public vars.
 */
open class UserProfileAdapter(mContext: Context, mOnClickListener: ListItemClickListener, myCustomFont: Typeface?, postArray: JSONArray) : RecyclerView.Adapter<UserProfileAdapter.ViewHolder>() {

    /**
     * Applied to the post text on every bind; a null value leaves the view with a null typeface.
     */
    var myCustomFont: Typeface? = null
    internal var mContext: Context
    private val mInflater: LayoutInflater
    private var builder: BottomSheet.Builder? = null
    private var colorsArray: IntArray? = null
    /**
     * Each element is read by dbId, userId, fullName, msgText, sendDate, lickCnts, cmntCnt and
     * userLikeFlag. Binding throws if the array is null or a key other than fullName is missing.
     * Like taps change this array in place.
     */
    var postArray: JSONArray?
    private var mOnClickListener: ListItemClickListener?

    var db: DatabaseHandler?


    interface ListItemClickListener {
        // In this adapter the only call comes from a whole-row tap and passes true, the adapter
        // position and a new empty JSONObject.
        fun onItemClick(isRow: Boolean, position: Int, jsonObject: JSONObject)
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }



    /**
     * mContext is assigned first because both the inflater and DatabaseHandler are built from it.
     */
    init {
        this.mContext = mContext
        this.mInflater = LayoutInflater.from(mContext)

        db = DatabaseHandler(this.mContext)
        this.myCustomFont = myCustomFont
        this.postArray = postArray
        this.mOnClickListener = mOnClickListener
    }

    /**
     * The argument must already be encrypted. The reply is decrypted twice, once for the log and
     * once for parsing, and only a "code" of "200" is logged as a success. Either way postArray
     * and the views keep the state the tap set.
     */
    private fun makeDisLikeRequest(data: String) {
        BusinessController.getInstance(mContext).disLike(mContext, data, object : ApisCallback {
            override fun onServerError(commandType: CommandTypes, error: String) {
                Log.e("like added", "Like not added")
            }

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                var decryptedData = DataEncryption.decrypt(responseData)
                // org.json throws JSONException here if the decrypted text is not a JSON object or
                // if it has no "code" key.
                var jsonData = JSONObject(decryptedData)
                var code = jsonData.getString("code")
                if (code == "200") {
                    Log.e("like added", "Like added to ")

                }

            }

        })
    }

    /**
     * This works like makeDisLikeRequest but calls addLike. A failed call only logs, so the post's
     * local liked state is kept.
     */
    private fun makeLikeRequest(data: String) {
        BusinessController.getInstance(mContext).addLike(mContext, data, object : ApisCallback {
            override fun onServerError(commandType: CommandTypes, error: String) {
                Log.e("like added", "Like not added")
            }

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                var decryptedData = DataEncryption.decrypt(responseData)
                var jsonData = JSONObject(decryptedData)
                var code = jsonData.getString("code")
                if (code == "200") {
                    Log.e("like added", "Like added to ")

                }

            }

        })
    }

    /**
     * Builds the payload from the saved token and user id and the device language code, such as
     * "en". msgId is the post's dbId read as a string.
     */
    private fun prepareAddLikeRequest(position: Int) {
        var rToken = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.RTOKEN)
        var userId = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.byNumberId)
        var language = Locale.getDefault().language
        var id = postArray!!.getJSONObject(position).getString("dbId")

        var item = JSONObject()
        item.put("msgId", id)
        item.put("userId", userId)
        item.put("token", rToken)
        item.put("langId", language)
        var data = item.toString()
        makeLikeRequest(DataEncryption.encrypt(data))
    }

    private fun prepareDisLikeRequest(position: Int) {

        var userId = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.byNumberId)
        var rToken = MyPreferenceManager.getFromSharedPreferences(mContext, Constants.RTOKEN)
        var language = Locale.getDefault().language
        // get keeps dbId's original JSON type, so a numeric id is sent as a number, while the like
        // path sends it as a string.
        var id = postArray!!.getJSONObject(position).get("dbId")

        var item = JSONObject()
        item.put("msgId", id)
        item.put("userId", userId)
        item.put("token", rToken)
        item.put("langId", language)
        var data = item.toString()
        makeDisLikeRequest(DataEncryption.encrypt(data))
    }


    override fun getItemCount(): Int {
        return postArray!!.length()
    }


    /**
     * Sets every view on each bind, because a recycled holder still shows the values of its
     * previous row.
     */
    override fun onBindViewHolder(holder: UserProfileAdapter.ViewHolder, position: Int) {
        holder.tvPost!!.typeface = myCustomFont


        var item = postArray!!.getJSONObject(position)
        // getString returns a value or throws, so the fallback name is used when fullName is
        // absent.
        holder.tvName!!.text = if (item.has("fullName") && null != item.getString("fullName")) {
            item.getString("fullName")
        } else {
            mContext.getString(R.string.no_name)
        }

        // Only the exact string "T" counts as liked; any other value gets the black text and the
        // outline icon.
        if (item.getString("userLikeFlag") == "T") {
            holder.tvMakeLike!!.setTextColor(Color.parseColor("#38ccc0"))
            holder.tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_like, 0, 0, 0)
        } else {
            holder.tvMakeLike!!.setTextColor(Color.parseColor("#000000"))
            holder.tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_iconfinder_038_031_like_social_network_friends_android_material_1646933, 0, 0, 0)
        }




        holder.tvPost!!.text = item.getString("msgText")
        holder.tvTime!!.setText(item.getString("sendDate"))

        // The count text comes before the localized word; for example, lickCnts "5" gives "5" + "
        // " + the like string.
        holder.tvLikeCount!!.setText(item.getString("lickCnts") + " " + mContext.getString(R.string.like))
        holder.tvCommentsCount!!.setText(item.getString("cmntCnt") + " " + mContext.getString(R.string.comment))


    }


    /**
     * Every position inflates the same post_card layout, whatever viewType is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.post_card, parent, false)
        return ViewHolder(view, viewType)
    }

    /**
     * The holder is inner so its listeners can reach postArray, mContext and the request helpers.
     */
    inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var tvPost: TextView? = null
        var tvCommentsCount: TextView? = null
        var tvLikeCount: TextView? = null
        var tvName: TextView? = null
        var tvTime: TextView? = null
        var tvMakeComment: TextView? = null
        var imgActions: ImageView? = null
        var tvMakeLike: TextView? = null


        init {
            // Forwards whole-row taps to the listener; the lambda throws if mOnClickListener is
            // null.
            itemView.setOnClickListener { view ->
                mOnClickListener!!.onItemClick(true, adapterPosition, JSONObject())
            }

            tvPost = itemView.findViewById(R.id.tv_posted_Text)
            tvCommentsCount = itemView.findViewById(R.id.tv_comments_count)
            tvLikeCount = itemView.findViewById(R.id.tv_likes_counts)
            tvName = itemView.findViewById(R.id.tv_name)
            tvTime = itemView.findViewById(R.id.time)
            tvMakeComment = itemView.findViewById(R.id.tv_make_comment)
            imgActions = itemView.findViewById(R.id.img_dots)
            tvMakeLike = itemView.findViewById(R.id.tv_make_like)
            // Hides the actions image on every row.
            imgActions!!.visibility = View.GONE
            tvMakeComment!!.setOnClickListener(this)
            tvMakeLike!!.setOnClickListener(this)
            // The time and name taps do the same thing. Each opens UsersProfile with the post
            // author's userId and the same name fallback used in binding.
            tvTime!!.setOnClickListener { view ->

                var intent = Intent(mContext, UsersProfile::class.java)
                intent.putExtra("id", postArray!!.getJSONObject(adapterPosition).getString("userId"))
                var item = postArray!!.getJSONObject(adapterPosition)
                intent.putExtra("name", if (item.has("fullName") && null != item.getString("fullName")) {
                    item.getString("fullName")
                } else {
                    mContext.getString(R.string.no_name)
                })

                mContext.startActivity(intent)
            }
            tvName!!.setOnClickListener { view ->
                var intent = Intent(mContext, UsersProfile::class.java)
                intent.putExtra("id", postArray!!.getJSONObject(adapterPosition).getString("userId"))
                var item = postArray!!.getJSONObject(adapterPosition)
                intent.putExtra("name", if (item.has("fullName") && null != item.getString("fullName")) {
                    item.getString("fullName")
                } else {
                    mContext.getString(R.string.no_name)
                })
                mContext.startActivity(intent)
            }

        }


        /**
         * Handles the comment and like taps. adapterPosition is read when the tap happens, so it
         * points to the row's current place in postArray.
         */
        override fun onClick(v: View?) {
            if (v == tvMakeComment) {


                val intent = Intent(mContext, SinglePostActivity::class.java)
                // The name extra is taken from the shown text, which may be the no_name string.
                intent.putExtra("post_id", postArray!!.getJSONObject(adapterPosition).getString("dbId"))
                intent.putExtra("name", tvName!!.text.toString())
                mContext.startActivity(intent)


            } else if (v == tvMakeLike) {

                // Toggle the like state locally first, then send the request to the server
                if (postArray!!.getJSONObject(adapterPosition).getString("userLikeFlag") == "T") {
                    tvMakeLike!!.setTextColor(Color.parseColor("#000000"))
                    // For example, lickCnts "5" becomes 4 here. Integer.parseInt throws
                    // NumberFormatException if the stored value is not an integer string.
                    var likecount = Integer.parseInt(postArray!!.getJSONObject(adapterPosition).getString("lickCnts"))
                    likecount = likecount - 1
                    tvLikeCount!!.setText(likecount.toString() + " " + mContext.getString(R.string.like))
                    // Writing the flag and count back means a rebind or the next tap sees the new
                    // state. put stores an Int, which getString later turns back into a string
                    // such as "4".
                    postArray!!.getJSONObject(adapterPosition).put("userLikeFlag", "F")
                    postArray!!.getJSONObject(adapterPosition).put("lickCnts", likecount)
                    tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_iconfinder_038_031_like_social_network_friends_android_material_1646933, 0, 0, 0)
                    // The request is sent after the views and array already show the unliked
                    // state.
                    prepareDisLikeRequest(adapterPosition);


                } else {
                    tvMakeLike!!.setTextColor(Color.parseColor("#38ccc0"))
                    var likecount = Integer.parseInt(postArray!!.getJSONObject(adapterPosition).getString("lickCnts"))
                    // For example, lickCnts "4" becomes 5. The flag becomes "T", so the next tap
                    // on this row goes to the dislike branch.
                    likecount = likecount + 1
                    postArray!!.getJSONObject(adapterPosition).put("userLikeFlag", "T")
                    postArray!!.getJSONObject(adapterPosition).put("lickCnts", likecount)
                    tvLikeCount!!.setText(likecount.toString() + " " + mContext.getString(R.string.like))
                    tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_like, 0, 0, 0)

                    prepareAddLikeRequest(adapterPosition);
                }
            }


        }

    }

    companion object {
        private val TYPE_HEADER = 0
        private val TYPE_ITEM = 1
    }
}
