/*
 * Shows the posts of the user whose "id" and "name" arrive as launch extras, in a list that starts
 * empty. prepareGetPosts builds a JSON request from that id, a stored token and the stored
 * requesting-user id. It encrypts the request, and getAllPosts sends it through
 * BusinessController. On a "200" answer, the decrypted "result" array is stored in postArray and
 * shown in a new adapter. A tap on a row reads the post's "dbId" from that same postArray by
 * position and opens SinglePostActivity. This means clicks depend on the list the last successful
 * response delivered.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease.social

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.io.IOException
import java.nio.charset.Charset
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_users_profile.*

import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.UserProfileAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

class UsersProfile : AppCompatActivity(), UserProfileAdapter.ListItemClickListener {


    var progressBar: ProgressBar? = null
    var postsAdapter: UserProfileAdapter? = null


    var rvPosts: RecyclerView? = null
    var position: Int? = null
    var isSearchVisible: Boolean = false
    /**
     * Set only by a "200" response; onItemClick indexes into it by list position.
     */
    var postArray: JSONArray? = null
    var myCustomFont: Typeface? = null
    var currentJSONObject: JSONObject? = null
    var responseJSON: JSONObject? = null
    var parentJson: JSONObject? = null
    var databaseHandler: DatabaseHandler? = null
    var states: ArrayList<String>? = null
    var countries: ArrayList<String>? = null
    var fields: ArrayList<String>? = null
    var jobids: ArrayList<String>? = null
    var country = ""
    var state = ""
    var field = ""
    var jobId = ""
    var tvPost: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_users_profile)
        myCustomFont = ResourcesCompat.getFont(this, R.font.oswaldreegular)
        // An empty array keeps the list blank until the first response arrives.
        postsAdapter = UserProfileAdapter(this, this, myCustomFont, JSONArray())
        rvPosts = findViewById(R.id.posts_rv)

        rvPosts!!.layoutManager = LinearLayoutManager(this)
        rvPosts!!.adapter = postsAdapter


        progressBar = findViewById(R.id.progress_bar)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        // Without an "id" extra, no request is sent and the toolbar title is not set.
        if (intent.extras != null && intent.extras!!.containsKey("id")) {
            // onCreate already runs on the UI thread, so the runnable executes at once.
            runOnUiThread(Runnable {

                // Empty strings leave the country, city and job filters unset.
                prepareGetPosts(intent.extras!!.getString("id")!!, "", "", "")
                // Blanking the action bar title leaves toolbar_title as the only heading, filled
                // from the "name" extra.
                supportActionBar!!.setTitle("")
                toolbar_title.text = intent.extras!!.getString("name")
            })
        }
    }


    /**
     * Shows the spinner, which the callback hides. The job argument is sent as "classifId",
     * "effDate" is always empty, and "reqUserId" comes from the preference stored under
     * Constants.byNumberId.
     */
    private fun prepareGetPosts(userId: String, countryId: String, city: String, job: String) {
        progressBar!!.visibility = View.VISIBLE
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)

        val jsonObject = JSONObject()

        jsonObject.put("token", token)
        jsonObject.put("effDate", "")
        jsonObject.put("userId", userId)
        jsonObject.put("countryId", countryId)
        jsonObject.put("city", city)
        jsonObject.put("classifId", job)
        jsonObject.put("reqUserId", MyPreferenceManager.getFromSharedPreferences(this@UsersProfile, Constants.byNumberId))

        // encrypt is called twice on the same text, once for the log and once for the request
        // body.
        Log.e("json posts be", DataEncryption.encrypt(jsonObject.toString()))


        getAllPosts(DataEncryption.encrypt(jsonObject.toString()))

    }


    /**
     * The response is decrypted before parsing. Every answer hides the spinner; only code "200"
     * replaces the list.
     */
    private fun getAllPosts(body: String) {
        BusinessController.getInstance(this).getPosts(this,
            body, object : ApisCallback {

                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {

                    Log.e("posts before encrypt", responseData)


                    Log.e("All Posts response", DataEncryption.decrypt(responseData))

                    val res = DataEncryption.decrypt(responseData)
                    val jsonObject = JSONObject(res)
                    // getString throws if the decrypted reply has no "code" field.
                    val codeValue = jsonObject.getString("code")
                    progressBar!!.visibility = View.INVISIBLE
                    if (codeValue == "200") {
                        postArray = jsonObject.getJSONArray("result")
                        // Layout manager and adapter are dropped before new ones are set. The new
                        // adapter is a local that hides the postsAdapter field, so the field keeps
                        // the first, empty adapter.
                        rvPosts!!.layoutManager = null
                        rvPosts!!.adapter = null
                        rvPosts!!.layoutManager = LinearLayoutManager(this@UsersProfile)
                        val postsAdapter = UserProfileAdapter(
                            this@UsersProfile, this@UsersProfile,
                            myCustomFont, postArray!!
                        )
                        rvPosts!!.adapter = postsAdapter
                        postsAdapter.notifyDataSetChanged()
                    }

                }

                override fun onServerError(commandType: CommandTypes, error: String) {
                    progressBar!!.visibility = View.INVISIBLE

                }

            })
    }


    override fun onItemClick(isRow: Boolean, position: Int, jsonObject: JSONObject) {
        val intent = Intent(this@UsersProfile, SinglePostActivity::class.java)
        // The position maps straight into postArray, so position 2 opens the post whose id is
        // postArray[2].dbId. The toolbar title is passed on as the name.
        val postId = postArray!!.getJSONObject(position).getString("dbId")
        intent.putExtra("post_id", postId)
        intent.putExtra("name", toolbar_title.text.toString())

        startActivity(intent)


    }

    /**
     * Reads the raw resource R.raw.states into a string using the platform default charset. The
     * buffer is sized by available(), and a single read() call fills it.
     */
    fun loadJSONFromAsset(): String {

        var jsonString: String =""
        try {
            val inputStream =resources.openRawResource(R.raw.states)


            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            jsonString = String(buffer, Charset.defaultCharset())
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null!!
        }
        return jsonString

    }

}
