/*
 * Shows a list of posts fetched from a server, with a filter panel for country, city and job
 * classification and a bottom sheet of contact actions for one chosen post. On view creation, init
 * reads a raw JSON resource that maps country names to arrays of city names and fills the country
 * spinner. A background thread then calls prepareGetPosts, which builds an encrypted request for
 * getAllPosts. A "200" reply replaces the list adapter and chains a classification request that
 * fills the job spinner, while a "4000" reply schedules another request after 1500 ms. A non-row
 * tap on a post records it in position and currentJSONObject, and onClick later reads that post
 * for the call, SMS, save or launchWhatsup actions.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.PostsAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.ShareDetailsActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SinglePostActivity
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.SavedPostsModel
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the adapter's item listener through onItemClick, as the click listener for the four
 * bottom sheet containers, and as the selection listener for the country spinner only; the field
 * spinner gets its own anonymous listener in init.
 */
class PostsFragment : Fragment(), PostsAdapter.ListItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    var myCustomFont: Typeface? = null
    var progressDialog: ProgressDialog? = null
    var responseJSON: JSONObject? = null
    var rvPosts: RecyclerView? = null
    var postsAdapter: PostsAdapter? = null
    /**
     * Holds the "result" array of the latest "200" post reply. The row branch of onItemClick
     * indexes into it by adapter position, so it must describe the same items as the adapter built
     * from it.
     */
    var postArray: JSONArray? = null
    /**
     * Both are set only by the non-row branch of onItemClick, and onClick dereferences
     * currentJSONObject with !!, so a post must be chosen that way before any sheet action runs.
     */
    var position: Int? = null
    var currentJSONObject: JSONObject? = null
    var progressBar: ProgressBar? = null
    var fab: FloatingActionButton? = null
    var containerCall: LinearLayout? = null
    var containerSave: LinearLayout? = null
    var containerSMS: LinearLayout? = null
    var containerWhats: LinearLayout? = null
    var bottomSheet: RelativeLayout? = null
    var parentContainer: RelativeLayout? = null
    var databaseHandler: DatabaseHandler? = null
    var tvPost: TextView? = null
    /**
     * Parsed from R.raw.states: each key is a country name and each value is an array of city
     * names, read by getCountries and onItemSelected.
     */
    var parentJson: JSONObject? = null
    var countries: ArrayList<String>? = null
    /**
     * The defaults equal case 0 of onItemSelected. country is sent as countryId on search, while
     * countryName is only used as the key into parentJson.
     */
    var country: String = "sa"
    var countryName: String = "Saudi Arabia"
    /**
     * state is "" when "All cities " is chosen, and jobId stays "" until a field is picked, so
     * both go out as empty strings in that case.
     */
    var state:String = ""
    var field:String = ""
    var jobId:String = ""
    /**
     * fields and jobids are parallel lists: the field spinner shows fields[i] and selecting it
     * sets jobId to jobids[i].
     */
    var fields : ArrayList<String>?=null
    var jobids : ArrayList<String>?=null
    var states: ArrayList<String>? = null
    /**
     * Mirrors whether lay_search_options is visible; tv_filter flips both together.
     */
    var isSearchVisible:Boolean = false

    /**
     * Runs before onCreateView, so myCustomFont is ready when the first adapter is built. The
     * dialog is cancelable, so the user can close it while a request is still pending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myCustomFont = ResourcesCompat.getFont(activity!!, R.font.oswaldreegular)
        progressDialog = ProgressDialog(context, R.style.ProgressDialogTheme)
        progressDialog!!.setCancelable(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_posts, container, false)
        // Starts with an empty JSONArray, so the list is blank until getAllPosts attaches a new
        // adapter.
        postsAdapter = PostsAdapter(activity!!, this, myCustomFont, JSONArray())
        rvPosts = rootView.findViewById(R.id.posts_rv)
        rvPosts!!.layoutManager = LinearLayoutManager(activity)
        rvPosts!!.adapter = postsAdapter
        progressBar = rootView.findViewById(R.id.progress_bar)
        fab = rootView.findViewById(R.id.fab)
        containerCall = rootView.findViewById(R.id.container_call)
        // The container_report view is the one onClick treats as saving the post to the database.
        containerSave = rootView.findViewById(R.id.container_report)
        containerSMS = rootView.findViewById(R.id.container_sms)
        containerWhats = rootView.findViewById(R.id.container_whatsup)
        containerWhats!!.setOnClickListener(this)
        containerCall!!.setOnClickListener(this)
        containerSMS!!.setOnClickListener(this)
        containerSave!!.setOnClickListener(this)
        // Opens ShareDetailsActivity and sets Constants.isFirstSearch to true; the search button
        // sets it back to false.
        fab!!.setOnClickListener {
            activity!!.startActivity(
                Intent(
                    activity,
                    ShareDetailsActivity::class.java
                )
            )
            Constants.isFirstSearch = true
        }

        bottomSheet = rootView.findViewById(R.id.bottom_sheet)
        // Hiding the sheet here makes it GONE and shows the fab, so the first non-row tap in
        // onItemClick takes the slideUp branch.
        slideDown(bottomSheet!!)
        parentContainer = rootView.findViewById(R.id.parent_container)
         rvPosts!!.setOnClickListener {

             slideDown(bottomSheet!!)

         }
        // Used only by the save branch of onClick.
        databaseHandler = DatabaseHandler(activity!!)


        return rootView
    }

    /**
     * When isRow is false, the tap toggles the sheet by its current visibility and remembers the
     * tapped post. When isRow is true, any open sheet is closed and SinglePostActivity is opened
     * with data read from postArray at that position, not from the jsonObject argument.
     */
    override fun onItemClick(isRow: Boolean, position: Int, jsonObject: JSONObject) {

        if (!isRow) {
            if (bottomSheet!!.visibility== View.GONE) {
                slideUp(bottomSheet!!)
            } else {
                slideDown(bottomSheet!!)

            }

            this.position = position
            this.currentJSONObject = jsonObject
        } else {
            if (bottomSheet!!.visibility== View.VISIBLE) {
                slideDown(bottomSheet!!)

            }

            val intent = Intent(activity, SinglePostActivity::class.java)
            intent.putExtra("post_id", postArray!!.getJSONObject(position).getString("dbId"))

            // For an entry without "fullName", the "name" extra becomes "No Name", while "dbId"
            // must be present or getString throws.
            val name = if (postArray!!.getJSONObject(position).has("fullName")) {
                postArray!!.getJSONObject(position).getString("fullName")
            } else "No Name"

            intent.putExtra("name", name)
            startActivity(intent)
        }
    }

    /**
     * Every branch reads "mobileNo", or "dbId" for save, from currentJSONObject and closes the
     * sheet; the launchWhatsup branch closes it before launching rather than after.
     */
    override fun onClick(v: View?) {

        if (v!! == containerCall) {
            var mobile = currentJSONObject!!.getString("mobileNo")

            Utils.makeCall(mobile, activity!!)
            slideDown(bottomSheet!!)


        } else if (v == containerSave) { //save to database
            val dbId = currentJSONObject!!.getString("dbId")

            // The stored record pairs the post's dbId with the whole post JSON as text.
            val model = SavedPostsModel(dbId, currentJSONObject.toString())
            databaseHandler!!.addPost(model)
            slideDown(bottomSheet!!)
        } else if (v == containerSMS) { //send sms
            var mobile = currentJSONObject!!.getString("mobileNo")
            Utils.sendSMS(mobile, activity!!)
            slideDown(bottomSheet!!)
        } else if (v == containerWhats) {
            slideDown(bottomSheet!!)
            var mobile = currentJSONObject!!.getString("mobileNo")
            Utils.launchWhatsup(mobile, activity!!)
        }


    }

    /**
     * Must run after the view exists because it uses requireView, which is why onViewCreated calls
     * it. parentJson has to be set before the country spinner gets its adapter, since
     * onItemSelected reads parentJson when a country is selected.
     */
    fun init(){
        states = ArrayList()
        var json = loadJSONFromAsset()
        parentJson = JSONObject(json)
        getCountries(parentJson!!)
        fields= ArrayList()
        jobids = ArrayList()
        requireView().findViewById<SearchableSpinner>(R.id.country_searchable_spinner).setOnItemSelectedListener(this)
        requireView().findViewById<SearchableSpinner>(R.id.country_searchable_spinner).setAdapter(
            ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item, countries!!))
        requireView().findViewById<SearchableSpinner>(R.id.sp_field).setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                field = requireView().findViewById<SearchableSpinner>(R.id.sp_field).selectedItem.toString()
                // This works because fields and jobids were filled in the same loop, so a spinner
                // position picks the matching id.
                jobId = jobids!!.get(position)

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })



    }
    /**
     * Reads the whole of R.raw.states into a byte array sized by available() and decodes it with
     * the platform default charset.
     */
    fun loadJSONFromAsset(): String {
        var json: String? = null
        try {
            val inputStream : InputStream = resources.openRawResource(R.raw.states)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()

            json = String(buffer, Charset.defaultCharset())



        } catch (ex: IOException) {
            ex.printStackTrace()
            return null!!
        }

        return json!!
    }
   /**
    * Copies parentJson's keys in iterator order into countries, which becomes the spinner order.
    * onItemSelected maps positions through its own fixed table, so key i in the resource must be
    * the same country as case i there.
    */
   private fun getCountries(countriesJSON:JSONObject):ArrayList<String>{
       countries = ArrayList<String>()
       var keys = countriesJSON.keys()
       keys.forEach{
           countries!!.add(it)
       }


     Log.e("keys",countries.toString())
       return countries!!


   }
    /**
     * Maps the spinner position to a code and name, then rebuilds the city list. Example: position
     * 4 sets "eg" and "Egypt", and states becomes "All cities " followed by every entry of
     * parentJson["Egypt"]. Positions above 9 keep the previous country and reload its cities.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
         when(position){
             0->{
                 this.country ="sa"
                 this.countryName = "Saudi Arabia"
             }
             1->{
                 this.country ="ae"
                 this.countryName = "United Arab Emirates"
             }
             2->{
                 this.country ="kw"
                 this.countryName = "Kuwait"
             }
             3->{
                 this.country ="qa"
                 this.countryName = "Qatar"
             }
             4->{
                 this.country ="eg"
                 this.countryName = "Egypt"
             }
              5->{
                this.country ="bh"
                this.countryName = "Bahrain"
            }
             6->{
                 this.country ="om"
                 this.countryName = "Oman"
             }
             7->{
                 this.country ="mo"
                 this.countryName = "Morocco"
             }
             8->{
                 this.country ="tn"
                 this.countryName = "Tunisia"
             }
             9->{
                 this.country ="tr"
                 this.countryName = "Turkey"
             }

            else ->{

            }
        }
            states = ArrayList()
            // The trailing space matters, because the search button compares the selected city to
            // exactly this string.
            this.states!!.add("All cities ")
            // org.json's getJSONArray throws JSONException when countryName is not a key of
            // parentJson.
            var jsonstatesarray : JSONArray = this.parentJson!!.getJSONArray(countryName)
         // With an empty array the range 0..-1 is empty, leaving only "All cities ".
         for (i in 0..jsonstatesarray.length().minus(1)){
             this.states!!.add(jsonstatesarray.get(i).toString())

         }

        requireView().findViewById<SearchableSpinner>(R.id.state_searchable_spinner).setAdapter(
            ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item, states!!))
         requireView().findViewById<SearchableSpinner>(R.id.state_searchable_spinner).invalidate()


    }


    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * init runs first so the spinners have listeners and adapters. The first request runs on a new
     * thread and passes the CURRENT_CITY preference as countryId, with city and job empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        Thread {
            prepareGetPosts(
                "",
                MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.CURRENT_CITY),
                "",
                ""
            )
        }.start()


        requireView().findViewById<TextView>(R.id.tv_filter).setOnClickListener(View.OnClickListener {
            if(isSearchVisible==false){
                requireView().findViewById<RelativeLayout>(R.id.lay_search_options).setVisibility(View.VISIBLE)
                isSearchVisible = true
            }else{
                requireView().findViewById<RelativeLayout>(R.id.lay_search_options).setVisibility(View.GONE)
                isSearchVisible = false
            }
        })

        // Turns the "All cities " entry into an empty city and sends the chosen country code and
        // jobId. Unlike the first load, this call runs on the main thread, and the filter panel is
        // then hidden.
        requireView().findViewById<Button>(R.id.btn_search).setOnClickListener(View.OnClickListener {
            state = if(requireView().findViewById<SearchableSpinner>(R.id.state_searchable_spinner).selectedItem.toString()=="All cities "){
                ""
            }else{
                requireView().findViewById<SearchableSpinner>(R.id.state_searchable_spinner).selectedItem.toString()
            }
            Constants.isFirstSearch = false
            prepareGetPosts(
                "",
                country,
                state,
                jobId
            )
            requireView().findViewById<RelativeLayout>(R.id.lay_search_options).setVisibility(View.GONE)
            isSearchVisible = false


        })


    }

    /**
     * The progress dialog is dismissed on both callbacks. On a "200" code, the label key depends
     * on the lang preference: "englishName" when it equals "en" and "arabicName" otherwise, and
     * ids always come from "id". Other codes leave the field spinner unchanged.
     */
    private fun performGetClassificationRequest(request: String ){
        val businessController = BusinessController.getInstance(activity!!)
        businessController.getclassification(activity!!, request, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, response: String) {
                progressDialog!!.dismiss()
                Log.e("response",DataEncryption.decrypt(response))
                var responseJSON = JSONObject(DataEncryption.decrypt(response))
                this@PostsFragment.responseJSON =responseJSON;
                when(responseJSON.getString("code")){
                    "200"->{
                        try {
                            var jsonarray: JSONArray = responseJSON.getJSONArray("result")
                            if(MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.lang).equals("en")){
                                jobids = ArrayList<String>()
                                fields = ArrayList<String>()
                                // Each item adds one label and one id at the same index, keeping
                                // fields and jobids aligned for the field spinner's listener.
                                for (i in 0..jsonarray.length().minus(1)){
                                    var jobitem : JSONObject = jsonarray.getJSONObject(i)
                                    fields!!.add(jobitem.getString("englishName"))
                                    jobids!!.add(jobitem.getString("id"))
                                }
                                requireView().findViewById<SearchableSpinner>(R.id.sp_field).setAdapter(
                                    ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item, fields!!))
                                requireView().findViewById<SearchableSpinner>(R.id.sp_field).invalidate()
                            }else{
                                jobids = ArrayList<String>()
                                fields = ArrayList<String>()
                                for (i in 0..jsonarray.length().minus(1)){
                                    var jobitem : JSONObject = jsonarray.getJSONObject(i)
                                    fields!!.add(jobitem.getString("arabicName"))
                                    jobids!!.add(jobitem.getString("id"))
                                }
                                requireView().findViewById<SearchableSpinner>(R.id.sp_field).setAdapter(
                                    ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item, fields!!))
                                requireView().findViewById<SearchableSpinner>(R.id.sp_field).invalidate()
                            }

                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onServerError(commandType: CommandTypes, error: String) {
                progressDialog!!.dismiss()

            }
        })

    }

    /**
     * The classification request carries only the token, encrypted as one JSON string.
     */
    private fun prepareGetClassificationRequest(){

        val param = JSONObject()
        val token = MyPreferenceManager.getFromSharedPreferences(activity!!,Constants.RTOKEN)
        param.put("token",token)
        performGetClassificationRequest(DataEncryption.encrypt(param.toString()))

    }

    /**
     * On search, countryId receives the country code, e.g. "sa", not the display name.
     */
    private fun prepareGetPosts(
        userId: String,
        countryId: String,
        city: String,
        job: String
    ) {
        // Nothing is sent once the fragment has left its activity (a delayed retry may come after
        // that) or the activity is finishing. The dialog is shown through runOnUiThread because
        // the first call comes from a background thread.
        if (activity == null || activity!!.isFinishing) {
            return
        } else {
            // Shows the dialog that getAllPosts dismisses on "200" or on server error.
            activity!!.runOnUiThread { progressDialog!!.show() }
        }
        val param = JSONObject()
        val token = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.RTOKEN)
        param.put("token", token)
        // effDate is sent empty, and the whole object is encrypted as one string before it goes to
        // getAllPosts.
        param.put("effDate", "")
        param.put("userId", userId)
        param.put("countryId", countryId)
        param.put("city", city)
        param.put("classifId", job)
        // reqUserId comes from the byNumberId preference, separate from the userId argument.
        param.put("reqUserId",MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.byNumberId))

        getAllPosts(  DataEncryption.encrypt(param.toString()))

    }

    /**
     * Hides the fab, makes the view visible, and slides it up from one view height below into
     * place over 200 ms; fillAfter keeps the view at the end position.
     */
    fun slideUp(view: View) {
        fab!!.visibility = View.INVISIBLE
        view.visibility = View.VISIBLE
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            view.height.toFloat(),  // fromYDelta
            0f
        )                // toYDelta
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
    }


    /**
     * Sets GONE and shows the fab at once, before the 200 ms animation, so onItemClick sees the
     * new visibility right away whatever the animation's state.
     */
    fun slideDown(view: View) {

        fab!!.visibility = View.VISIBLE
        view.visibility = View.GONE
        val animate = TranslateAnimation(0f, // fromXDelta
            0f, // toXDelta
            0f, // fromYDelta
            view.height.toFloat())
               // toYDelta
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
    }


    private fun getAllPosts(req:String){

        // Repeats the activity check from prepareGetPosts before the controller gets the activity.
        if (activity==null || activity!!.isFinishing){
            return

        }
        val businessController = BusinessController.getInstance(activity!!)
        businessController.getPosts(
            activity!!,
            req,
            object : ApisCallback {
                override fun onConnectionSuccess(
                    commandType: CommandTypes,
                    response: String
                ) {
                    Log.e("posts before encrypt", response)
                    Log.e(
                        "All Posts response",
                        DataEncryption.decrypt(response)
                    )
                    // The reply is decrypted before parsing, and its "code" field chooses the
                    // branch.
                    val responseJson =
                        JSONObject(DataEncryption.decrypt(response))

                    when (responseJson.getString("code")) {
                        "200" -> {

                            // On "200", the dialog is dismissed here; on "4000" it stays shown,
                            // and the retry's prepareGetPosts shows it again.
                            progressDialog!!.dismiss()

                            postArray = responseJson.getJSONArray("result")
                            // The layout manager and adapter are cleared and a new
                            // LinearLayoutManager is set before the new adapter is attached.
                            rvPosts!!.layoutManager = null
                            rvPosts!!.adapter = null
                            rvPosts!!.layoutManager =
                                LinearLayoutManager(activity)

                            if (activity != null) {
                                if (!activity!!.isFinishing) {
                                    val adapter =
                                        PostsAdapter(
                                            activity!!,
                                            this@PostsFragment,
                                            myCustomFont,
                                            postArray!!
                                        )
                                    rvPosts!!.adapter = adapter
                                    rvPosts!!.invalidate()
                                    adapter.notifyDataSetChanged()
                                    // Chains the classification request after each successful
                                    // load, so the field spinner, along with fields and jobids, is
                                    // rebuilt every time posts arrive.
                                    prepareGetClassificationRequest()

                                }
                            }

                        }

                        "4000" -> {
                            // Retries after 1500 ms with every filter empty, countryId included,
                            // so the active search filters are not reused. The retry repeats for
                            // as long as the server answers "4000".
                            Handler().postDelayed(Runnable {
                                Log.e("ok", "will search again")
                                prepareGetPosts(
                                    "",
                                    "",
                                    "",
                                    ""
                                )
                            }, 1500)
                        }
                    }
                }

                override fun onServerError(
                    commandType: CommandTypes,
                    error: String
                ) {
                    // A server error dismisses the dialog and leaves the current list and
                    // postArray as they were.
                    progressDialog!!.dismiss()
                }
            })
    }

}
