/*
 * Shows a stored profile above a tabbed pager: name, email and phone from preferences, a
 * placeholder avatar chosen by gender, and a photo that Picasso downloads. onCreate sets up the
 * pager adapter and tabs, then initViews fills the header from MyPreferenceManager values. The
 * photo URL is built from the database id and the part of the stored photos string before the
 * first '-'.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import net.dalrolix.world.numberbook.activities.ui.adapters.SpecialProfileViewPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.dalilk.R

class SpecialUserProfileActivity : BaseActivity() {
    var tvName: TextView? = null
    var tvEmail: TextView? = null
    var tvPhone: TextView? = null
    var context: Context? = null
    private lateinit var viewPagerAdapter: SpecialProfileViewPager
    private fun initViews() {
        val name = MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NAME)
        val email: String = MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_EMAIL)
        val phone: String = MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NUMBER)
        tvEmail = findViewById(R.id.tv_email)
        tvName = findViewById(R.id.user_name)
        tvPhone = findViewById(R.id.tv_number)
        // Phone and name are set only if their views exist in the layout. Email is dereferenced
        // with !!, so the layout must contain tv_email.
        if (null != tvPhone) {
            tvPhone!!.text = phone
        }
        if (null != tvName) {
            tvName!!.text = name
        }
        // The literal text "null" is shown as an empty field.
        tvEmail!!.text = if (email == "null") "" else email
        val photos: String = MyPreferenceManager.getFromSharedPreferences(this, Constants.USER_PHOTOS)
        val dbId: String = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        // image id is the part of the stored photos string before the first '-'
        var imageId: String? = ""
        // Example: photos "12-34" gives imageId "12", and a string with no '-' is used whole.
        // imageId starts as "", so the += calls only append characters.
        for (i in 0 until photos.length) {
            if (photos[i] == '-') {
                break
            }
            imageId += photos[i]
        }
        // For "f" the woman drawable is set before any download, so a loaded photo later replaces
        // it.
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_GENDER) == "f") {
            findViewById<CircleImageView>(R.id.img_special_user_main).setImageResource(R.drawable.ic_woman)
        }
        // Skipped when photos is empty. Example: dbId "7" and imageId "12" load imageRetrieveURL +
        // "7-12.jpg". The NO_CACHE and NO_STORE policies make Picasso fetch the image fresh each
        // time.
        if (photos.length > 0) {
            Log.e("first index is ", photos[0].toString() + "")
            Picasso.with(this)
                .load(APIConstants.imageRetrieveURL + dbId + "-" + imageId + ".jpg")
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(findViewById<CircleImageView>(R.id.img_special_user_main))
        }
    }

    /**
     * Links the tabs to the pager again, which rebuilds the tab labels from the adapter's current
     * page titles.
     */
    fun changeAdapter() {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_special_user_profile)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPagerAdapter = SpecialProfileViewPager(supportFragmentManager)
        viewPager.adapter = viewPagerAdapter
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // initViews comes after setContentView because it looks up views in that layout.
        initViews()
    }

    override fun onStop() {
        super.onStop()
    }
}
