/*
 * Lets a user write a text post and either publish it with a country, city and job field, or edit
 * the text of an existing post. onCreate picks the mode from an intent extra: create mode runs
 * init, which loads a country-to-cities JSON resource into the country spinner, then asks the
 * server for the job fields list. Spinner callbacks store the chosen values in the activity's
 * fields, and preparePostRequest reads them when the share button leads through onClick and
 * validatePostDetails. Every request body is a JSON string passed through DataEncryption.encrypt;
 * responses are decrypted and parsed, and a "code" of "200" counts as success. The progress bar is
 * shown while a request runs and hidden in its callbacks.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease.social

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText

import java.io.IOException
import java.nio.charset.Charset

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.models.PostModel
import net.dalrolix.world.numberbook.activities.ui.utils.AdUtils
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * The activity is its own listener for the country spinner's selection and for the share button's
 * click in create mode; the job field spinner gets a separate anonymous listener in init.
 */
class ShareDetailsActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, View.OnClickListener {
    var countries: ArrayList<String>? = null
    var states: ArrayList<String>? = null
    var fields: ArrayList<String>? = null
    /**
     * Parallel to fields by index: the entry at position i is the server id for the label
     * fields[i], and the field spinner's listener relies on that pairing.
     */
    var jobids: ArrayList<String>? = null
    /**
     * The parsed city resource, whose keys are country names and whose values are arrays of city
     * names; onItemSelected looks up the array by countryName.
     */
    var parentJson: JSONObject? = null
    var responseJSON: JSONObject? = null
    /**
     * The defaults match what position 0 of the country spinner maps to in onItemSelected, so a
     * post has a country before any selection callback runs.
     */
    var country = "sa"
    /**
     * An empty string is sent as the city when "All cities " is chosen.
     */
    var state = ""
    /**
     * Stays empty until a job field is picked; validatePostDetails refuses to post while it is
     * empty.
     */
    var field = ""
    var postText = ""
    var message = ""
    var jobId = ""
    var progressBar: ProgressBar? = null
    var countryName = "Saudi Arabia"
    var isFromUpdate = false
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_details)
        // A non-empty recentUpgradedPackage hides the native ad even when PACKAGE_ID is still "1".
        val recentPackage =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        if (MyPreferenceManager.getFromSharedPreferences(
                this,
                Constants.PACKAGE_ID
            ) == "1" && recentPackage == ""
        ) {
            AdUtils.refreshAd(findViewById(R.id.ad_frame), this, Constants.googleNative)
        } else {
            findViewById<TemplateView>(R.id.ad_frame).visibility = View.GONE
        }

        progressBar = findViewById(R.id.progress_bar)
        // Update mode skips init. The spinners, lists and the onClick listener are never set up,
        // and the share button's click goes only to prepareUpdate.
        if (intent.hasExtra(Constants.FROMUPDATE)) {
            isFromUpdate = true
            findViewById<TextView>(R.id.hint).visibility = View.GONE
            findViewById<LinearLayout>(R.id.details_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.job_container).visibility = View.GONE
            // The "post" extra holds a PostModel.Result serialized as JSON; only its text is shown
            // for editing, and its other values are sent back unchanged by prepareUpdate.
            val gson = Gson()
            val bundle = intent.extras
            val postInfo = gson.fromJson(
                bundle!!.getString("post"),
                PostModel.Result::class.java
            )
            findViewById<EmojiconEditText>(R.id.emojicon_edit_text).setText(postInfo.msgText)
            findViewById<Button>(R.id.btn_share).setText(R.string.update)
            findViewById<Button>(R.id.btn_share)
                .setOnClickListener { prepareUpdate(postInfo) }
            Log.e("post info", postInfo.msgText)
        } else {
            init()
            prepareGetClassificationRequest()
        }
    }

    /**
     * Builds the update body from the original post's ids, country and city, with only msgText
     * taken from the edit box, so an edit cannot change classification or location. langId is
     * always "ar" here, unlike create mode, which sends the stored language.
     */
    private fun prepareUpdate(postInfo: PostModel.Result?) {
        val jsonObject = JSONObject()
        jsonObject.put("msgId", postInfo!!.dbId)
        jsonObject.put("userId", postInfo.userId)
        jsonObject.put(
            "msgText",
            findViewById<EmojiconEditText>(R.id.emojicon_edit_text).text.toString()
        )
        jsonObject.put("classifId", postInfo.classifId)
        jsonObject.put("countryId", postInfo.countryId)
        jsonObject.put("city", postInfo.city)
        jsonObject.put("langId", "ar")
        jsonObject.put("token", MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN))
        val payload = jsonObject.toString()
        sendUpdateRequest(DataEncryption.encrypt(payload))
        progressBar = findViewById(R.id.progress_bar)
        progressBar!!.visibility = View.VISIBLE
    }

    /**
     * Overwrites the countries field and returns it. The labels come in the key order of the
     * resource, while onItemSelected maps spinner positions to codes on its own, so the two orders
     * have to line up.
     */
    private fun getCountries(countriesJSON: JSONObject): ArrayList<String> {
        countries = ArrayList()
        val iterator = countriesJSON.keys()
        while (iterator.hasNext()) {
            countries!!.add(iterator.next())
        }
        Log.e("keys", countries.toString())
        return countries!!
    }

    private fun initAddView() {
        adView = AdView(this)
        adView!!.adUnitId = Constants.googleBanner
        val container =
            findViewById<LinearLayout>(R.id.rel_layout_result_add)
        container.visibility = View.VISIBLE
        container.addView(adView)
        val adRequest = AdRequest.Builder().build()
        try {
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On a "200" reply the user is sent to SocialMainScreen and this screen finishes; any other
     * code only hides the progress bar and leaves the form as it was, with no message.
     */
    private fun makePost(post: String) {
        progressBar!!.visibility = View.VISIBLE
        BusinessController.getInstance(this).makePost(
            this, post,
            object : ApisCallback {
                override fun onConnectionSuccess(
                    commandType: CommandTypes,
                    responseData: String
                ) {
                    progressBar!!.visibility = View.INVISIBLE
                    // The main container is hidden by init and becomes visible again in these
                    // success callbacks.
                    findViewById<RelativeLayout>(R.id.main_container).visibility = View.VISIBLE
                    Log.e("response", DataEncryption.decrypt(responseData))
                    responseJSON = JSONObject(DataEncryption.decrypt(responseData))
                    val code: String = responseJSON!!.getString("code")
                    if (code == "200") {
                        progressBar!!.visibility = View.INVISIBLE
                        startActivity(
                            Intent(
                                this@ShareDetailsActivity,
                                SocialMainScreen::class.java
                            )
                        )
                        finish()
                    }
                }

                override fun onServerError(commandType: CommandTypes, error: String) {
                    progressBar!!.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Fills the job field spinner from the server's "result" array. Each entry adds its label and
     * its id at the same index, so the spinner's position also indexes jobids. Example: a result
     * of [{id:"3", englishName:"Driver", arabicName:…}] with lang "en" gives fields ["Driver"] and
     * jobids ["3"].
     */
    private fun performGetClassificationRequest(body: String) {
        BusinessController.getInstance(this).getclassification(
            this, body,
            object : ApisCallback {
                override fun onConnectionSuccess(
                    commandType: CommandTypes,
                    responseData: String
                ) {
                    // Until this reply arrives, the form stays hidden behind the progress bar that
                    // init shows; onServerError below hides only the progress bar and does not
                    // show the form.
                    progressBar!!.visibility = View.INVISIBLE
                    findViewById<RelativeLayout>(R.id.main_container).visibility = View.VISIBLE
                    Log.e("response", DataEncryption.decrypt(responseData))
                    responseJSON = JSONObject(DataEncryption.decrypt(responseData))
                    val code: String = responseJSON!!.getString("code")
                    if (code == "200") {
                        val jobJson = responseJSON!!.getJSONArray("result")
                        // A stored language of "en" selects englishName; any other value,
                        // including none, selects arabicName.
                        if (MyPreferenceManager.getFromSharedPreferences(
                                this@ShareDetailsActivity,
                                Constants.lang
                            ) == "en"
                        ) {


                            // Entries are appended, not replaced, so fields and jobids must be the
                            // empty lists created by init when this runs.
                            for (i in 0 until jobJson.length()) {
                                val job = jobJson.getJSONObject(i)
                                fields!!.add(job.getString("englishName"))
                                jobids!!.add(job.getString("id"))
                            }

                            findViewById<SearchableSpinner>(R.id.sp_field).adapter =
                                ArrayAdapter(
                                    this@ShareDetailsActivity,
                                    android.R.layout.simple_spinner_item,
                                    fields!!
                                )
                            findViewById<SearchableSpinner>(R.id.sp_field).invalidate()

                        } else {
                            for (i in 0 until jobJson.length()) {
                                val job = jobJson.getJSONObject(i)
                                fields!!.add(job.getString("arabicName"))
                                jobids!!.add(job.getString("id"))
                            }
                            findViewById<SearchableSpinner>(R.id.sp_field).adapter =
                                ArrayAdapter(
                                    this@ShareDetailsActivity,
                                    android.R.layout.simple_spinner_item,
                                    fields!!
                                )
                            findViewById<SearchableSpinner>(R.id.sp_field).invalidate()
                        }

                    }
                }

                override fun onServerError(commandType: CommandTypes, error: String) {
                    progressBar!!.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * The classification request carries only the stored token.
     */
    private fun prepareGetClassificationRequest() {
        val param = JSONObject()
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        param.put("token", token)
        val payload = param.toString()
        performGetClassificationRequest(DataEncryption.encrypt(payload))
    }

    /**
     * Reads country, state, jobId and postText, which must already be set by the spinner listeners
     * and validatePostDetails; validatePostDetails is its only caller.
     */
    private fun preparePostRequest() {
        val token =
            MyPreferenceManager.getFromSharedPreferences(this@ShareDetailsActivity, Constants.RTOKEN)
        // The author id sent with the post is the value stored under byNumberId.
        val userId =
            MyPreferenceManager.getFromSharedPreferences(this@ShareDetailsActivity, Constants.byNumberId)
        val lang =
            MyPreferenceManager.getFromSharedPreferences(this@ShareDetailsActivity, Constants.lang)
        val post = JSONObject()
        post.put("userId", userId)
        post.put("msgText", postText)
        post.put("classifId", jobId)
        post.put("countryId", country)
        post.put("city", state)
        post.put("langId", lang)
        post.put("token", token)
        // The token is left out of the log output
        Log.e("create post json ", JSONObject(post.toString()).apply { remove("token") }.toString())
        val payload = post.toString()
        makePost(DataEncryption.encrypt(payload))
    }

    /**
     * Sends an encrypted body built by prepareUpdate; the edited post is only confirmed after a
     * reply coded "200".
     */
    private fun sendUpdateRequest(payload: String) {
        BusinessController.getInstance(this).updatePost(
            this,
            payload,
            object : ApisCallback {
                override fun onConnectionSuccess(
                    commandType: CommandTypes,
                    responseData: String
                ) {
                    // Any code other than "200" keeps the form open with the progress bar hidden
                    // and no message. The 2000 ms delay keeps the progress bar showing before the
                    // toast and finish.
                    if (JSONObject(DataEncryption.decrypt(responseData)).getString("code") != "200") {
                        progressBar!!.visibility = View.INVISIBLE
                        return
                    }
                    val handler = Handler()
                    handler.postDelayed({
                        progressBar!!.visibility = View.INVISIBLE
                        Log.e("update", "success")
                        Toast.makeText(
                            this@ShareDetailsActivity,
                            getString(R.string.post_updated),
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }, 2000)
                }

                // A server error only hides the progress bar, so the user stays on the edit form
                // and can press update again.
                override fun onServerError(commandType: CommandTypes, error: String) {
                    progressBar!!.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Checks run in a fixed order (country, then text, then job field), and the first one that
     * fails shows its snackbar and stops; the request is sent only when all three pass.
     */
    private fun validatePostDetails() {
        // "All cities " means no city filter
        state = if (findViewById<SearchableSpinner>(R.id.state_searchable_spinner).selectedItem.toString() == "All cities ") {
            ""
        } else {
            findViewById<SearchableSpinner>(R.id.state_searchable_spinner).selectedItem.toString()
        }
        postText = findViewById<EmojiconEditText>(R.id.emojicon_edit_text).text.toString()
        if (country.isEmpty()) {
            message = getString(R.string.p_s_c)
            Snackbar.make(
                findViewById(R.id.main_container),
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        } else if (postText.isEmpty()) {
            message = getString(R.string.p_e_p)
            Snackbar.make(
                findViewById(R.id.main_container),
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        } else if (field == "") {
            message = getString(R.string.p_s_j)
            Snackbar.make(
                findViewById(R.id.main_container),
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        } else {
            preparePostRequest()
        }
    }

    /**
     * Must run before prepareGetClassificationRequest: it creates the fields and jobids lists that
     * the classification callback appends to with non-null assertions.
     */
    fun init() {
        findViewById<RelativeLayout>(R.id.main_container).visibility = View.INVISIBLE
        states = ArrayList<String>()
        val jsonObject = JSONObject(loadJSONFromAsset())
        parentJson = jsonObject
        val regions = getCountries(jsonObject)
        fields = ArrayList()
        jobids = ArrayList()

        // Setting this adapter lets the spinner make its first selection, and onItemSelected then
        // fills the city spinner for that country.
        findViewById<SearchableSpinner>(R.id.country_searchable_spinner).adapter = ArrayAdapter(
            this@ShareDetailsActivity,
            android.R.layout.simple_spinner_item,
            regions
        )
        progressBar = findViewById(R.id.progress_bar)
        // Shown here and hidden only when the classification request answers.
        progressBar!!.visibility = View.VISIBLE
        findViewById<SearchableSpinner>(R.id.country_searchable_spinner).onItemSelectedListener =
            this
        findViewById<Button>(R.id.btn_share).setOnClickListener(this)
        findViewById<SearchableSpinner>(R.id.sp_field).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // The position indexes jobids because both lists were filled in the same order by the
            // classification callback.
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                field =
                    findViewById<SearchableSpinner>(R.id.sp_field).selectedItem.toString()
                jobId = jobids!![position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Reads the raw city resource in one read into a buffer sized by available() and decodes it
     * with the platform's default charset.
     */
    fun loadJSONFromAsset(): String {
        try {
            val inputStream = resources.openRawResource(R.raw.states)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, Charset.defaultCharset())
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null!!
        }
    }

    /**
     * Only the share button is handled; without a network connection a snackbar is shown and
     * validation is skipped.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_share -> if (Utils.haveNetworkConnection(this)) {
                validatePostDetails()
            } else {
                Utils.showActionSnackBar(
                    this,
                    Gravity.BOTTOM,
                    getString(R.string.check_your_connection),
                    "",
                    null
                )
            }
        }
    }

    /**
     * After the when, the city list is always rebuilt for the current countryName. Positions
     * outside 0 to 9 keep the previous country and so rebuild that country's cities again.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The when maps positions to codes by itself and does not read the spinner's labels.
        when (position) {
            // Example: position 4 sets "eg" and "Egypt", and the cities listed under the key
            // "Egypt" follow "All cities " in the city spinner.
            0 -> {
                country = "sa"
                countryName = "Saudi Arabia"
            }
            1 -> {
                country = "ae"
                countryName = "United Arab Emirates"
            }
            2 -> {
                country = "kw"
                countryName = "Kuwait"
            }
            3 -> {
                country = "qa"
                countryName = "Qatar"
            }
            4 -> {
                country = "eg"
                countryName = "Egypt"
            }
            5 -> {
                country = "bh"
                countryName = "Bahrain"
            }
            6 -> {
                country = "om"
                countryName = "Oman"
            }
            7 -> {
                country = "mo"
                countryName = "Morocco"
            }
            8 -> {
                country = "tn"
                countryName = "Tunisia"
            }

            9-> {
                country = "tr"
                countryName = "Turkey"
            }
        }
        // A fresh list replaces the old one, so cities from a previously chosen country never stay
        // behind.
        states = ArrayList()
        states!!.add("All cities ")
        // countryName must match a key in the resource exactly; getJSONArray throws a
        // JSONException when it does not.
        val regionJSON = parentJson!!.getJSONArray(countryName)
        for (i in 0 until regionJSON.length()) {
            states!!.add(regionJSON.get(i).toString())
        }

        // Replacing the adapter resets the city selection, so a city picked for a previous country
        // is not carried over.
        findViewById<SearchableSpinner>(R.id.state_searchable_spinner).adapter =
            ArrayAdapter(
                this@ShareDetailsActivity,
                android.R.layout.simple_spinner_item,
                states!!
            )

        findViewById<SearchableSpinner>(R.id.state_searchable_spinner).invalidate()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
