/*
 * Shows the saved profile of the special user and opens the screens that edit it. When the view is
 * created, `intitViews` reads job, email, phone, name, id, gender and the photo-name list from
 * shared preferences into fields, fills the text views, and loads up to four photos over the
 * network. `setTypeFace` then applies the bundled font to the labels. The click handler reuses the
 * fields filled at view creation to build the intents for the profile editor and the photo picker.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import net.dalrolix.world.numberbook.activities.ui.SpecialUSerPhotoSelcectActicity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.dalilk.R

class SpecialProfileInfo : Fragment(), View.OnClickListener {

    /**
     * Raw dash-separated photo list read from preferences; parsed in `intitViews` and passed
     * unchanged to the photo picker.
     */
    var photoNames: String = ""
    /**
     * The annotation renames the generated Java setter of `userId` to `setId`; the getter keeps
     * its default name.
     */
    @set:JvmName("setId")
    var userId: String? = null
    var name: String? = null
    var phone: String? = null
    var email: String? = null
    var job: String? = null
    /**
     * Five slots; a slot left as "" means no photo name was parsed for that position.
     */
    var recentUpdatedPhotosArray:Array<String> = arrayOf("","","","","")
    var currentSplitedIndex:Int = 0
    var splitedString:String = ""
    var crrentSplitedChar:String = ""
    /**
     * Character count of the raw list, separators included, not the number of photos.
     */
    var photocount:Int? = null
    var recentPhotosNumber:Int = 0
    var lastUpdatedIndex:Int? = null
    var gender:String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.special_profile_third_layout,container,false)
        intitViews(rootView)
        setTypeFace(rootView)
        return rootView
    }

    /**
     * Fills every field before the click handler can use them, so `onClick` depends on this having
     * run for the current view.
     */
    private fun intitViews(rootView: View?) {
        job = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_JOB)

        email = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_EMAIL)

        phone = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_NUMBER)

        photoNames = MyPreferenceManager.getFromSharedPreferences(context!!,Constants.USER_PHOTOS)

        name = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_NAME)

        userId = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.DATABASE_ID)

        gender = MyPreferenceManager.getFromSharedPreferences(context!!, Constants.SPECIAL_USER_GENDER)

        // Only the single letters "m" and "f" are expanded; any other stored value is shown as is,
        // except the text "null".
        if (gender == "m"){
            gender = "male"
        }
        else if (gender == "f"){
            gender = "female"
        }

        photocount = photoNames?.length

        rootView?.findViewById<TextView>(R.id.tv_number_info)?.text = phone

        // A literal "null" string from preferences is shown as empty text rather than the word.
        rootView?.findViewById<TextView>(R.id.tv_email_info)?.text = if(email == "null") "" else email

        rootView?.findViewById<TextView>(R.id.tv_job_info)?.text = if(job == "null") "" else job

        rootView?.findViewById<TextView>(R.id.tv_gender_info)?.text =  if(gender == "null") "" else gender

        // Photo names are stored as a '-'-separated list; keep at most the first five
        recentUpdatedPhotosArray = arrayOf("","","","","")
        currentSplitedIndex = 0
        splitedString = ""
         // A name is stored only when a '-' follows it, so text after the last dash is dropped.
         // For example, "a-b-c-" gives ["a","b","c","",""], while "a-b-c" gives
         // ["a","b","","",""].
         for (char in photoNames) {


             if (char != '-') {
                 splitedString = splitedString.plus(char)

             } else {

                 Log.e("current splited",splitedString.toString())
                 // The index and the buffer are fields, reset above each time the view is made.
                 recentUpdatedPhotosArray[currentSplitedIndex] = splitedString

                 splitedString = ""
                 // Once slot 4 is written the loop stops, so the index never reaches 5 and the
                 // array access stays in bounds.
                 if (currentSplitedIndex == 4){
                     break
                 }
                 currentSplitedIndex++
             }

         }




        if(recentUpdatedPhotosArray.isNotEmpty()) {

            var idFromPref = MyPreferenceManager.getFromSharedPreferences(context!!,Constants.DATABASE_ID)

            // Slots 1 to 4 feed the four image views. The name in slot 0 is parsed but no view is
            // loaded from it here.
            if(recentUpdatedPhotosArray[1] != "") {
                rootView?.findViewById<ImageView>(R.id.special_user_image1)?.visibility = View.VISIBLE

                // The URL is the base URL, then the stored id, then a dash, the photo name and
                // ".jpg". For example, id 42 and name p1 give base + "42-p1.jpg". The no-cache
                // policies skip the memory and HTTP caches, so a photo replaced under the same
                // name is fetched again.
                Picasso.with(context).load(APIConstants.imageRetrieveURL + idFromPref + "-" + recentUpdatedPhotosArray[1] +".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(rootView?.findViewById<ImageView>(R.id.special_user_image1))
            }

            if(recentUpdatedPhotosArray[2] != "") {
                rootView?.findViewById<ImageView>(R.id.special_user_image2)?.visibility = View.VISIBLE

                Picasso.with(context).load(APIConstants.imageRetrieveURL + idFromPref + "-" + recentUpdatedPhotosArray[2] +".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(rootView?.findViewById<ImageView>(R.id.special_user_image2))
            }

            if(recentUpdatedPhotosArray[3] != "") {
                rootView?.findViewById<ImageView>(R.id.special_user_image3)?.visibility = View.VISIBLE

                Picasso.with(context).load(APIConstants.imageRetrieveURL + idFromPref + "-" + recentUpdatedPhotosArray[3] +".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(rootView?.findViewById<ImageView>(R.id.special_user_image3))
            }

            if(recentUpdatedPhotosArray[4] != "") {

                rootView?.findViewById<ImageView>(R.id.special_user_image4)?.visibility = View.VISIBLE
                Picasso.with(context).load(APIConstants.imageRetrieveURL + idFromPref + "-" + recentUpdatedPhotosArray[4] +".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(rootView?.findViewById<ImageView>(R.id.special_user_image4))
            }

        }

        // Both labels share this fragment as their listener; `onClick` tells them apart by
        // comparing the clicked view.
        rootView?.findViewById<TextView>(R.id.tv_edit_profile)?.setOnClickListener(this)
        rootView?.findViewById<TextView>(R.id.tv_edit_photos)?.setOnClickListener(this)



    }
    /**
     * Expects `rootView` to be non-null and every listed id to exist in the layout; otherwise the
     * `!!` or the non-null lookup throws.
     */
    private fun setTypeFace(rootView: View?) {

        val font = ResourcesCompat.getFont(context!!, R.font.font)

        rootView!!.findViewById<TextView>(R.id.textView6).typeface = font
        rootView.findViewById<TextView>(R.id.tv_job_info).typeface = font
        rootView.findViewById<TextView>(R.id.tv_email_info).typeface = font
        rootView.findViewById<TextView>(R.id.textView17).typeface = font
        rootView.findViewById<TextView>(R.id.textView13).typeface = font
        rootView.findViewById<TextView>(R.id.textView20).typeface = font
        rootView.findViewById<TextView>(R.id.tv_number_info).typeface = font
        rootView.findViewById<TextView>(R.id.tv_gender_info).typeface = font
    }

    override fun onClick(clickedView: View?) {
        when(clickedView) {
            // Each branch matches when the clicked view is the one found under that id in the
            // fragment's current view. If the fragment has no view, both branches get null and
            // neither matches.
            view?.findViewById<TextView>(R.id.tv_edit_profile)
                -> {
                    val editIntent = Intent(context, SpecialUserActivity::class.java)
                    // The flag is the string "true", not a boolean extra, so the receiving screen
                    // has to read it as a string.
                    editIntent.putExtra("fromEdit","true")

                    // Gender and id are not passed to the editor; only these four fields are.
                    editIntent.putExtra(Constants.SPECIAL_USER_JOB, job)
                    editIntent.putExtra(Constants.SPECIAL_USER_EMAIL, email)
                    editIntent.putExtra(Constants.SPECIAL_USER_NAME, name)
                    editIntent.putExtra(Constants.SPECIAL_USER_NUMBER, phone)
                    startActivity(editIntent)
            }
            view?.findViewById<TextView>(R.id.tv_edit_photos)
                ->{
                    val fromEditIntent = Intent(context, SpecialUSerPhotoSelcectActicity::class.java)
                    fromEditIntent.putExtra("fromEdit","true")
                    // Sends the whole unparsed list, including any names past the fifth that this
                    // screen ignores.
                    fromEditIntent.putExtra(Constants.USER_PHOTOS,photoNames)
                    startActivity(fromEditIntent)
            }
        }
    }
}
