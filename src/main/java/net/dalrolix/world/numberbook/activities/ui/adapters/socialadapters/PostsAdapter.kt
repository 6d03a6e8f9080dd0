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
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The feed of PostsFragment: one post_card row per entry of postArray, like UserProfileAdapter,
 * but with the actions button shown. A tap on the card reports isRow = true with an empty
 * JSONObject; a tap on the actions button reports isRow = false with the row's post, which
 * PostsFragment keeps for its call, SMS, WhatsApp and save actions.
 */
open class PostsAdapter(mContext: Context, mOnClickListener: ListItemClickListener, myCustomFont: Typeface?, postArray: JSONArray) : RecyclerView.Adapter<PostsAdapter.ViewHolder>() {

    var myCustomFont: Typeface? = null
    internal var mContext: Context
    private val mInflater: LayoutInflater
    var postArray: JSONArray?
    private var mOnClickListener: ListItemClickListener?


    interface ListItemClickListener {
        fun onItemClick(isRow: Boolean, position: Int, jsonObject: JSONObject)
    }


    init {
        this.mContext = mContext
        this.mInflater = LayoutInflater.from(mContext)
        this.myCustomFont = myCustomFont
        this.postArray = postArray
        this.mOnClickListener = mOnClickListener
    }

    private fun makeDisRequest(data: String) {
        BusinessController.getInstance(mContext).disLike(mContext, data, object : ApisCallback {
            override fun onServerError(commandType: CommandTypes, error: String) {
                Log.e("like removed", "Like not removed")
            }

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
            }

        })
    }

    private fun makeLikeRequest(data: String) {
        BusinessController.getInstance(mContext).addLike(mContext, data, object : ApisCallback {
            override fun onServerError(commandType: CommandTypes, error: String) {
                Log.e("like added", "Like not added")
            }

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
            }

        })
    }

    /**
     * Same payload for like and unlike: the post's dbId as msgId, the stored user id and token,
     * and the default locale's language.
     */
    private fun prepareLikeRequest(position: Int): String {
        var item = JSONObject()
        item.put("msgId", postArray!!.getJSONObject(position).getString("dbId"))
        item.put("userId", MyPreferenceManager.getFromSharedPreferences(mContext, Constants.byNumberId))
        item.put("token", MyPreferenceManager.getFromSharedPreferences(mContext, Constants.RTOKEN))
        item.put("langId", Locale.getDefault().language)
        return DataEncryption.encrypt(item.toString())
    }


    override fun getItemCount(): Int {
        return postArray!!.length()
    }


    override fun onBindViewHolder(holder: PostsAdapter.ViewHolder, position: Int) {
        holder.tvPost!!.typeface = myCustomFont

        var item = postArray!!.getJSONObject(position)
        holder.tvaName!!.text = if (item.has("fullName")) {
            item.getString("fullName")
        } else {
            mContext.getString(R.string.no_name)
        }

        // Only "T" counts as liked.
        if (item.getString("userLikeFlag") == "T") {
            holder.tvMakeLike!!.setTextColor(Color.parseColor("#38ccc0"))
            holder.tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_like, 0, 0, 0)
        } else {
            holder.tvMakeLike!!.setTextColor(Color.parseColor("#000000"))
            holder.tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_iconfinder_038_031_like_social_network_friends_android_material_1646933, 0, 0, 0)
        }

        holder.tvPost!!.text = item.getString("msgText")
        holder.tvTime!!.setText(item.getString("sendDate"))
        holder.tvLikeCount!!.setText(item.getString("lickCnts") + " " + mContext.getString(R.string.like))
        holder.tvCommentsCount!!.setText(item.getString("cmntCnt") + " " + mContext.getString(R.string.comment))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.post_card, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var tvPost: TextView? = null
        var tvCommentsCount: TextView? = null
        var tvLikeCount: TextView? = null
        var tvaName: TextView? = null
        var tvTime: TextView? = null
        var tvMakeComment: TextView? = null
        var imgActions: ImageView? = null
        var tvMakeLike: TextView? = null


        init {
            itemView.setOnClickListener { view ->
                mOnClickListener!!.onItemClick(true, adapterPosition, JSONObject())
            }

            tvPost = itemView.findViewById(R.id.tv_posted_Text)
            tvCommentsCount = itemView.findViewById(R.id.tv_comments_count)
            tvLikeCount = itemView.findViewById(R.id.tv_likes_counts)
            tvaName = itemView.findViewById(R.id.tv_name)
            tvTime = itemView.findViewById(com.hbb20.R.id.time)
            tvMakeComment = itemView.findViewById(R.id.tv_make_comment)
            imgActions = itemView.findViewById(R.id.img_dots)
            tvMakeLike = itemView.findViewById(R.id.tv_make_like)
            imgActions!!.setOnClickListener(this)
            tvMakeComment!!.setOnClickListener(this)
            tvMakeLike!!.setOnClickListener(this)
            tvTime!!.setOnClickListener(this)
            tvaName!!.setOnClickListener(this)
        }


        override fun onClick(v: View?) {
            if (v == imgActions) {

                mOnClickListener!!.onItemClick(false, adapterPosition, postArray!!.getJSONObject(adapterPosition))

            } else if (v == tvMakeComment) {

                val intent = Intent(mContext, SinglePostActivity::class.java)
                intent.putExtra("post_id", postArray!!.getJSONObject(adapterPosition).getString("dbId"))
                intent.putExtra("name", tvaName!!.text.toString())
                mContext.startActivity(intent)

            } else if (v == tvTime || v == tvaName) {

                // The author's posts, under the name shown on the row.
                val intent = Intent(mContext, UsersProfile::class.java)
                intent.putExtra("id", postArray!!.getJSONObject(adapterPosition).getString("userId"))
                intent.putExtra("name", tvaName!!.text.toString())
                mContext.startActivity(intent)

            } else if (v == tvMakeLike) {

                // Toggle the like state locally first, then send the request to the server
                var item = postArray!!.getJSONObject(adapterPosition)
                var likecount = Integer.parseInt(item.getString("lickCnts"))
                if (item.getString("userLikeFlag") == "T") {
                    likecount = likecount - 1
                    item.put("userLikeFlag", "F")
                    item.put("lickCnts", likecount)
                    tvMakeLike!!.setTextColor(Color.parseColor("#000000"))
                    tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_iconfinder_038_031_like_social_network_friends_android_material_1646933, 0, 0, 0)
                    makeDisRequest(prepareLikeRequest(adapterPosition))
                } else {
                    likecount = likecount + 1
                    item.put("userLikeFlag", "T")
                    item.put("lickCnts", likecount)
                    tvMakeLike!!.setTextColor(Color.parseColor("#38ccc0"))
                    tvMakeLike!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_like, 0, 0, 0)
                    makeLikeRequest(prepareLikeRequest(adapterPosition))
                }
                tvLikeCount!!.setText(likecount.toString() + " " + mContext.getString(R.string.like))
            }
        }

    }
}
