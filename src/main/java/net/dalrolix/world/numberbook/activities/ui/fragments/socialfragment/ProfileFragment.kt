/*
 * Shows the posts fetched for the stored user id in a list, and lets the user open, edit or delete
 * one. Each load builds a JSON request from the stored token and id, encrypts it and sends it
 * through BusinessController. On a 200 reply it decrypts the result array into postArray and
 * installs a fresh ProfileAdaoter. A row click opens the post, while the other kind of click
 * toggles a bottom sheet whose edit and delete containers act on the position saved by that click.
 * Loads run on view creation, on every resume, and when the fragment becomes visible, since that
 * detaches and reattaches it.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.ProfileAdaoter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.models.PostModel
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.ShareDetailsActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SinglePostActivity
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

class ProfileFragment : Fragment(), ProfileAdaoter.ListItemClickListener, View.OnClickListener {
    var rvPosts: RecyclerView? = null
    var postsAdapter: ProfileAdaoter? = null
    var parentContainer: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    var containerEdit: LinearLayout? = null
    var containerDelete: LinearLayout? = null
    var bottomSheet: RelativeLayout? = null
    var tvPost: TextView? = null
    var fab: FloatingActionButton? = null
    var myCustomFont: Typeface? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Holds the list from the last 200 reply and is assigned nowhere else, so item clicks, edit
     * and delete, which all read it, depend on a load having finished. Adapter positions index
     * straight into it.
     */
    lateinit var postArray: JSONArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded once here and handed to every adapter, including each one initRv builds on a
        // reload.
        myCustomFont = ResourcesCompat.getFont(activity!!, R.font.oswaldreegular)
        // Cancelable, so back can dismiss it while a load is pending; every prepareGetPosts call
        // shows it and both getAllPosts callbacks dismiss it.
        progressDialog = ProgressDialog(context, R.style.ProgressDialogTheme)
        progressDialog!!.setCancelable(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // Starts with an empty array so the list has an adapter before the first reply; initRv
        // replaces it with a new adapter rather than updating this one.
        postsAdapter = ProfileAdaoter(activity!!, this, myCustomFont, JSONArray())
        rvPosts = view.findViewById(R.id.posts_rv)
        rvPosts!!.layoutManager = LinearLayoutManager(activity)
        rvPosts!!.adapter = postsAdapter
        progressBar = view.findViewById(R.id.progress_bar)
        fab = view.findViewById(R.id.fab)
        containerEdit = view.findViewById(R.id.container_edit)
        containerDelete = view.findViewById(R.id.container_delete)
        containerEdit!!.setOnClickListener(this)
        containerDelete!!.setOnClickListener(this)
        fab!!.setOnClickListener { activity!!.startActivity(Intent(activity, ShareDetailsActivity::class.java)) }
        bottomSheet = view.findViewById(R.id.bottom_sheet)
        // Before the first layout the sheet's height is 0, so this moves it by 0 pixels: it just
        // hides the sheet and shows the fab.
        slideDown(bottomSheet!!)
        parentContainer = view.findViewById(R.id.parent_container)
        rvPosts!!.setOnClickListener { slideDown(bottomSheet!!) }
        //Posts
        prepareGetPosts()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so a new fragment sends one request from
        // onCreateView and another from here; coming back from ShareDetailsActivity or
        // SinglePostActivity also reloads.
        prepareGetPosts()
    }

    private fun prepareGetPosts() {
        // Skips the request, and the dialog, when the host activity is closing.
        if (activity!!.isFinishing) return
        progressDialog!!.show()
        val token = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.byNumberId)
        Log.e("you social id is ", "  " + userId)
        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("effDate", "")
        jsonObject.put("userId", userId)
        jsonObject.put("countryId", "")
        jsonObject.put("city", "")
        jsonObject.put("classifId", "")
        // reqUserId carries the same stored id as userId.
        jsonObject.put(
            "reqUserId",
            MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.byNumberId)
        )
        // The whole request is serialized, then encrypted; getAllPosts decrypts the reply with
        // DataEncryption before parsing it.
        getAllPosts(DataEncryption.encrypt(jsonObject.toString()))
    }

    private fun getAllPosts(body: String) {
        BusinessController.getInstance(activity!!).getPosts(
            activity!!, body, object : ApisCallback {
                override fun onConnectionSuccess(
                    commandType: CommandTypes,
                    responseData: String
                ) {
                    Log.e("response", DataEncryption.decrypt(responseData))
                    val jsonObject = JSONObject(DataEncryption.decrypt(responseData))
                    val code = jsonObject.getString("code")
                    // Only a 200 code with a live activity fills the list; any other code only
                    // dismisses the dialog.
                    if (code == "200" && activity != null && !activity!!.isFinishing) {
                        progressDialog!!.dismiss()
                        postArray = jsonObject.getJSONArray("result")
                        initRv(postArray)
                    } else if (activity != null) {
                        progressDialog!!.dismiss()
                    }
                }

                // A failed call only hides the dialog; the list keeps whatever adapter it had.
                override fun onServerError(commandType: CommandTypes, error: String) {
                    progressDialog!!.dismiss()
                }
            }
        )
    }

    private fun initRv(postArray: JSONArray?) {
        // Each reload installs a new adapter over the given array, then notifyDataSetChanged and
        // invalidate force a redraw.
        rvPosts!!.layoutManager = LinearLayoutManager(activity)
        val adapter = ProfileAdaoter(activity!!, this, myCustomFont, postArray!!)
        rvPosts!!.adapter = adapter
        adapter.notifyDataSetChanged()
        rvPosts!!.invalidate()
    }

    /**
     * Index into postArray of the last clicked item; the edit and delete containers read it, so
     * they assume an item click came first.
     */
    var position:Int? =null
    var currentJSONObject:JSONObject? = null
    //we show bottom sheet onPost CLICk ,and if bottom sheet is ALREADY showing we hide first
    override fun onItemClick(isRow: Boolean, position: Int, jsonObject: JSONObject) {
        this.position = position

        // Non-row clicks toggle the action sheet, hidden to shown or shown to hidden, and keep the
        // position and object for the edit or delete that follows.
        if (!isRow) {
                //hide first
                if(bottomSheet!!.visibility == View.GONE) slideUp(bottomSheet!!) else slideDown(bottomSheet!!)
                this.position = position
                this.currentJSONObject = jsonObject

        } else {
                if(bottomSheet!!.visibility == View.VISIBLE )   slideDown(bottomSheet!!)

                // A row click closes any open sheet, then opens the post by its dbId, passing "No
                // Name" when fullName is absent.
                val intent = Intent(activity, SinglePostActivity::class.java)
                intent.putExtra(
                    "post_id",
                    postArray.getJSONObject(position).getString("dbId")
                )
                intent.putExtra(
                    "name",
                    if (postArray.getJSONObject(position).has("fullName")
                    ) postArray.getJSONObject(position).getString("fullName") else "No Name"
                )
                startActivity(intent)
        }

    }

    /**
     * Edit or delete my post
     */
    override fun onClick(v: View?) {
        // Edit launches the same ShareDetailsActivity as the fab, but with the post's JSON and
        // Constants.FROMUPDATE set to true.
        if (v!! == containerEdit) {
            val intent =
                Intent(activity, ShareDetailsActivity::class.java)
            intent.putExtra("post", postArray.get(position!!).toString())
            intent.putExtra(Constants.FROMUPDATE, true)
            startActivity(intent)
            slideDown(bottomSheet!!)
        } else if (v == containerDelete) {
            // The sheet hides before the request goes out; deletes show no dialog, and the list
            // changes only once the server answers 200.
            slideDown(bottomSheet!!)
            prepareDeletePost(position!!)
        }
    }

    private fun prepareDeletePost(position: Int) {
        val gson = Gson()
        // Gson maps the post into PostModel.Result only to read dbId, which is sent as msgId.
        val result = gson.fromJson<PostModel.Result>(
            postArray.getJSONObject(position).toString(),
            PostModel().Result().javaClass
        )
        val token = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.byNumberId)
        val lang = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.lang)
        val jsonObject = JSONObject()
        jsonObject.put("userId", userId)
        jsonObject.put("token", token)
        jsonObject.put("msgId", result.dbId)
        jsonObject.put("langId", lang)
        // The post object itself, not its index, goes to the callback, so the reply can find it
        // even if entries shifted meanwhile.
        sendDeleteRequest(DataEncryption.encrypt(jsonObject.toString()), postArray.getJSONObject(position))
    }

    private fun sendDeleteRequest(body: String, post: JSONObject) {
        BusinessController.getInstance(activity!!).deletePost(
            activity!!, body, object : ApisCallback {
                override fun onConnectionSuccess(
                    commandType: CommandTypes,
                    responseData: String
                ) {
                    Log.e("response", DataEncryption.decrypt(responseData))
                    val jsonObject = JSONObject(DataEncryption.decrypt(responseData))
                    // Any other code, like onServerError, leaves postArray and the list unchanged.
                    // The search below uses identity (===), so if a reload replaced postArray
                    // while this request was pending, no entry matches and it yields -1.
                    if (jsonObject.getString("code") == "200") {
                        // The deleted post is looked up where it sits now. JSONArray.remove shifts
                        // later entries down by one, so the adapter is rebuilt to keep positions
                        // matching postArray.
                        postArray.remove((0 until postArray.length()).indexOfFirst { postArray.get(it) === post })
                        initRv(postArray)
                    }
                }

                override fun onServerError(commandType: CommandTypes, error: String) {
                }
            }
        )
    }

    /**
     * Slides the sheet up from one sheet-height below to its resting place over 200 ms; fillAfter
     * keeps the final offset, and the fab stays hidden while the sheet is up.
     */
    fun slideUp(view: View) {
        //hide the main fab
        fab!!.visibility = View.INVISIBLE

        //show bottom sheet
        view.visibility = View.VISIBLE
        //animate
        val animate =
            TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    /**
     * Sets GONE before the animation starts, so onItemClick's visibility checks see the sheet as
     * hidden at once. The slide runs from 0 down to the sheet's height, and the fab shows again.
     */
    fun slideDown(view: View) {
        //show the main fab
        fab!!.visibility = View.VISIBLE

        //hide bottom sheet
        view.visibility = View.GONE
        //animate
        val animate =
            TranslateAnimation(0f, 0f, 0f, view.height.toFloat())
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Detaching and reattaching destroys and recreates the view, which reruns onCreateView: a
        // new empty adapter, a hidden sheet and a fresh load.
        if (isVisibleToUser) {
            fragmentManager!!.beginTransaction().detach(this).attach(this).commit()
            Log.i("IsRefresh", "Yes")
        }


    }

}
