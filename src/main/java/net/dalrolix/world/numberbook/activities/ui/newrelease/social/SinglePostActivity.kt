/*
 * Shows one post, chosen by the "post_id" intent extra, with its like and comment counts and its
 * comment list, and lets the user add a comment. Each request body is a JSON object encrypted with
 * DataEncryption and sent through BusinessController, and each ApisCallback decrypts the reply
 * before parsing it. onCreate fetches the post first; only after getPost parses it is the comment
 * list requested. Adding a comment relies on post already being set, bumps its count locally and
 * reloads the comments three seconds later. progressDialog, post, comments and postId are shared
 * by these callbacks.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease.social

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.cydelia.dollarprice.apis_connections.CommandTypes

import kotlinx.android.synthetic.main.activity_single_post.*

import net.dalrolix.world.numberbook.activities.ui.BaseActivity
import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.CommentsAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.models.CommentsModel
import net.dalrolix.world.numberbook.activities.ui.models.PostModel
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONException
import org.json.JSONObject

class SinglePostActivity : BaseActivity() {
    /**
     * Built in onCreate as non-cancelable; the success and error callbacks of all three requests
     * call dismiss, whether or not it is showing.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Null until getPost parses the "result" object of the post reply; the comment counter later
     * increments its cmntCnt in place.
     */
    var post: PostModel.Result? = null
    /**
     * Replaced by every comments reply before the list is rebuilt from it.
     */
    var comments: CommentsModel? = null
    /**
     * Sent as a string in the post and comment bodies, but parsed with toInt for comment list
     * requests, so "42" becomes 42 and a non-numeric id throws NumberFormatException there.
     */
    var postId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_post)
        // Created before the first request, because every callback dereferences it to dismiss.
        progressDialog = ProgressDialog(this, R.style.ProgressDialogTheme).apply {
            setCancelable(false)
        }
        postId = intent.getStringExtra("post_id")
        prepareGetPostByID(postId!!)
        img_comment.setOnClickListener {
            prepareCommentRequest(postId!!)
            // currentFocus is null when no view holds focus; then the keyboard is left alone.
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)

            }
        }
        img_back.setOnClickListener { this.onBackPressed() }
        // The actions icon is hidden on this screen.
        img_actions.visibility = View.GONE
        initAddView()
    }

    //prepare and send comment request
    private fun prepareCommentRequest(postId: String?) {
        // Shown before validation, so the empty-text branch has to dismiss it again.
        progressDialog?.show()
        // Whitespace-only input such as "   " trims to empty and is rejected, but the text
        // actually sent below is untrimmed.
        if (et_comment.text.toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_comment), Toast.LENGTH_SHORT).show()
            progressDialog?.dismiss()
            return
        }
        // Token, user id and language all come from shared preferences stored under Constants
        // keys.
        val rtoken = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val uid = MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId)
        val lang = MyPreferenceManager.getFromSharedPreferences(this, Constants.lang)
        val jsonObject = JSONObject()
        Log.e("idd", uid)
        jsonObject.put("userId", uid)
        jsonObject.put("token", rtoken)
        jsonObject.put("cmntText", et_comment.text.toString())
        jsonObject.put("msgId", postId)
        jsonObject.put("langId", lang)
        val jsonString = jsonObject.toString()
        // The encrypted string, not the JSON, becomes the request body.
        val encryption = DataEncryption.encrypt(jsonString)
        sendCommentRequest(encryption)
    }

    //prepare and send get post by Id
    private fun prepareGetPostByID(postId: String) {
        val rtoken = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val jsonObject = JSONObject()
        jsonObject.put("token", rtoken)
        // seqNo is sent as the string "1" here, while getComments sends the number 1.
        jsonObject.put("seqNo", "1")
        jsonObject.put("msgId", postId)
        Log.e("post params", "msgId=$postId")
        val jsonString: String = jsonObject.toString()
        val encryption = DataEncryption.encrypt(jsonString)
        Log.e("post params", encryption)
        sendGetPostById(DataEncryption.encrypt(jsonString))
    }

    //send get post by Id request
    private fun sendGetPostById(body: String) {
        BusinessController.getInstance(this).getPostById(this, body, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                // Dismisses without a matching show, since this request is started from onCreate
                // without showing the dialog.
                progressDialog?.dismiss()

                Log.e("post by id ", "post by id" + DataEncryption.decrypt(responseData))
                try {
                    // getPost throws JSONException if the decrypted response has no "result"
                    // object; then neither the post nor its comments are shown.
                    getPost(DataEncryption.decrypt(responseData))
                    // postId is parsed to an Int here, e.g. "42" becomes 42 for the comments
                    // request body.
                    getComments(postId!!.toInt())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // On a server error only the dialog is closed; post stays null and no views are
            // filled.
            override fun onServerError(commandType: CommandTypes, error: String) {
                progressDialog?.dismiss()
            }

        })
    }

    //send add comment request
    private fun sendCommentRequest(body: String) {
        progressDialog?.show()
        BusinessController.getInstance(this).addComment(this, body, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog?.dismiss()
                Log.e("comments", "success" + DataEncryption.decrypt(responseData))
                // A refused comment (any code other than "200") is not reported as added.
                if (JSONObject(DataEncryption.decrypt(responseData)).getString("code") != "200") return
                // Reached only when the decrypted reply's "code" equals "200".
                Toast.makeText(this@SinglePostActivity, getString(R.string.comment_added), Toast.LENGTH_SHORT).show()
                val resultModel = CommentsModel().Result()
                resultModel.msgText = et_comment.text.toString()
                resultModel.sendDate = "Just now"
                // Cleared only after its text was copied into resultModel.
                et_comment.setText("")
                // Handler() binds to the looper of the thread running this callback; the comment
                // list is re-fetched 3000 ms later so it includes the new comment.
                val handler = Handler()
                handler.postDelayed({
                    getComments(postId!!.toInt())
                }, 3000)

                // This needs post from getPost, whose count goes up by one for each comment added.
                // For example, cmntCnt 4 shows "5 <comment>".
                tv_comment_count.text = "${++post!!.cmntCnt} ${getString(R.string.comment)}"

            }

            override fun onServerError(commandType: CommandTypes, error: String) {
                progressDialog?.dismiss()
            }

        })
    }

    //get post by id from response
    @Throws(JSONException::class)
    private fun getPost(response: String) {
        val jsonObject = JSONObject(response)
        // Throws JSONException when "result" is absent, which sendGetPostById catches.
        val resultObject = jsonObject.getJSONObject("result")
        val gson = Gson()
        // Gson fills a PostModel.Result from the "result" object alone; the outer reply fields are
        // ignored.
        post = gson.fromJson(resultObject.toString(), PostModel().Result().javaClass)
        //parse the post and print its data
        tv_name.text = intent.extras!!.getString("name")
        tv_post.text = post!!.msgText
        time.text = post!!.sendDate
        // For example lickCnts 3 shows "3 <like>".
        tv_like_count.text = "${post!!.lickCnts} ${getString(R.string.like)}"
        tv_comment_count.text = "${post!!.cmntCnt} ${getString(R.string.comment)}"
    }

    //send get comments request
    private fun getComments(postId: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("token", MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN))
        jsonObject.put("msgId", postId)
        // Every request asks for seqNo 1, so only that sequence of comments is fetched.
        jsonObject.put("seqNo", 1)
        val jsonString = jsonObject.toString()
        val encryption = DataEncryption.encrypt(jsonString)
        sendGetCommentsRequest(encryption)
    }

    //send get comments request
    private fun sendGetCommentsRequest(body: String) {
        BusinessController.getInstance(this).getComments(this, body, object : ApisCallback {
            override fun onServerError(commandType: CommandTypes, error: String) {
                progressDialog?.dismiss()

            }

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog?.dismiss()
                Log.e("comments", "success" + DataEncryption.decrypt(responseData))
                val gson = Gson()
                // The whole decrypted reply is mapped to CommentsModel, whose result list feeds
                // the adapter.
                comments = gson.fromJson(DataEncryption.decrypt(responseData), CommentsModel::class.java)
                initCommentsRv(comments!!)
            }

        })

    }

    //init comment rv
    private fun initCommentsRv(comments: CommentsModel) {
        // comment list
        val layoutManager = LinearLayoutManager(this)
        rv_comments.layoutManager = layoutManager
        val adapter = CommentsAdapter(this, comments)
        rv_comments.adapter = adapter
        rv_comments.invalidate()
        adapter.notifyDataSetChanged()
        // Scrolls to the last comment, e.g. 5 comments gives position 4.
        layoutManager.scrollToPosition(comments.result.size - 1)
    }

    //Add google banner
    private var adView: AdView? = null

    /**
     * Adds a smart banner to rel_layout_result_add and makes that container visible before the ad
     * loads.
     */
    private fun initAddView() {
        adView = AdView(this)
        adView!!.adUnitId = Constants.googleBanner
        adView!!.adSize = AdSize.SMART_BANNER
        rel_layout_result_add.visibility = View.VISIBLE
        rel_layout_result_add.addView(adView)
        // The registered test device ids are passed as given to AdRequest.Builder.
        val adRequest = AdRequest.Builder().addTestDevice("D68A4A99B4D98631844CC6CA166EBE66").addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5").addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755").addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13").addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40").addTestDevice("30E726BB88FF897DD457F271B7C61A70").addTestDevice("88A592334698054109F4815805551353").addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5").addTestDevice("6837D218F85CDF72E09C9A73FEF83C70").build()
        // Any exception from loadAd is caught and printed, so an ad failure does not stop the
        // activity from starting.
        try {
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



}
