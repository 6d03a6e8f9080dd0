/*
 * Feeds a navigation drawer list. Its first row is a header with the user's avatar, a points
 * balance and an earn button, and the other rows pair a title with an icon and open screens, the
 * store, a share sheet or a mail app when tapped. A rewarded ad is requested when the adapter is
 * built, and tapping the earn button shows it. Completing the ad adds one to the points kept in
 * shared preferences and opens a dialog with the new balance. The header ViewHolder writes its
 * earn button and wait label into adapter fields, which showRewardedVideo and the header bind then
 * use.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import net.dalrolix.world.numberbook.activities.ui.BillingActivity
import net.dalrolix.world.numberbook.activities.ui.NormalUserProfile
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.BlockedActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SocialMainScreen
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.dalilk.R

/**
 * mNavTitles and mIcons are read together at index position - 1, so they need the same length, and
 * their order must match the adapterPosition cases in the ViewHolder click listener. points is the
 * balance shown in the header when preferences hold none. context is cast to Activity to show the
 * ad and to finish the screen, so it has to be one.
 */
class NavigationDrawerAdapter(var context: Context, private val mNavTitles: Array<String>, private val mIcons: Array<Int>, private val points: String) : RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder>(), OnUserEarnedRewardListener {
    /**
     * Set by the header ViewHolder, not by the constructor; it stays null until a header row is
     * inflated, and the !! uses below rely on that having happened.
     */
    var btnEarn: Button? = null
    private val TAG = "Navigation Reward"
    var tv_wait: TextView? = null
    private var mIsLoading: Boolean = false
    /**
     * Holds at most one loaded ad; null means none is ready, and it is the only state in which
     * loadRewardedAd sends a new request.
     */
    private var rewardedAd: RewardedAd? = null

    init {
        loadRewardedAd()
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    private fun loadRewardedAd() {
        // Skips the request while an ad is still held, so repeated calls never stack loads on top
        // of an unused ad.
        if (rewardedAd == null) {
            mIsLoading = true
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(context, Constants.rewardAd,
                    adRequest, object : RewardedAdLoadCallback() {
                // These callbacks run after load returns, so rewardedAd is only filled in later; a
                // failure leaves it null and nothing retries until the next call.
                override fun onAdFailedToLoad(rewardedAdError: LoadAdError) {
                    Log.d(TAG, rewardedAdError.toString())
                    rewardedAd = null
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "Ad was loaded.")
                    rewardedAd = ad
                }
            })
        }
    }

    private fun showRewardedVideo() {
        // The lambda is the earn callback and runs only when the user completes the ad; with no ad
        // loaded, show is never called and the run block logs instead.
        rewardedAd?.show(context as Activity) {
            btnEarn!!.visibility = View.GONE
            // rewardedAd is still set here, so this call sends nothing; the new request comes from
            // the dismissal callback below.
            loadRewardedAd()
            Log.e("status", "completed")
            // Ends with the button INVISIBLE, so it keeps its space in the header while hidden.
            btnEarn!!.visibility = View.INVISIBLE
            val value = MyPreferenceManager.getFromSharedPreferences(context, Constants.points)
            // An empty stored value counts as zero: empty becomes "1", while "4" becomes "5";
            // toInt throws on any other non-numeric text.
            if (value == "")
                MyPreferenceManager.saveToSharedPreferences(context, Constants.points, "1")
            else {
                val newValue = value.toInt() + 1
                MyPreferenceManager.saveToSharedPreferences(context, Constants.points, newValue.toString())
            }
            // Runs after the save, so showDialog reads the updated balance.
            showDialog()
            Log.d(TAG, "User earned the reward.")
        } ?: run {
            Log.d(TAG, "The rewarded ad wasn't ready yet.")
        }
        if (rewardedAd != null) {
            // Dismissal drops the used ad, and with rewardedAd null, loadRewardedAd then requests
            // a fresh one.
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "Ad was dismissed.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    rewardedAd = null

                    loadRewardedAd()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // With 7 titles the list has 8 rows: position 0 is the header and positions 1 to 7 map to
        // titles 0 to 6.
        return mNavTitles.size + 1 // the number of items in the list will be +1 the titles including the header view.
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 gets the header type, as does every multiple of 50; with fewer than 50 titles
        // only the first row does.
        return if (position % 50 == 0)
            TYPE_HEADER
        else
            TYPE_ITEM
    }

    fun launchMarket() {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val storeIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(storeIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, " Sorry, Not able to open!", Toast.LENGTH_SHORT).show()
        }
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // holderId 1 marks an item row; the else branch binds the header.
        if (holder.holderId == 1) {                      // as the list view is going to be called after the header view so we decrement the
            holder.tv_item_name?.let { it.text = mNavTitles[position - 1] }
            // position by 1 to pass the
            // right position to the
            // titles array
            holder.imgItemIcon?.let { it.setImageResource(mIcons[position - 1]) }
        } else {
            // Points, the earn button and the note are hidden unless PACKAGE_ID holds exactly "1";
            // an empty constructor points value is shown as 0.
            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) != "1") {
                holder.points!!.visibility = View.GONE
                btnEarn!!.visibility = View.GONE
                holder.tv_why!!.visibility = View.GONE
            } else {
                holder.points!!.visibility = View.VISIBLE
                holder.tv_why!!.visibility = View.VISIBLE
                holder.points!!.text = context.getString(R.string.your_balance_is) + " " + if (points == "") "0" else points
            }
            // The stored text is compared with the string "null", not a null value; a
            // one-character index such as "2" loads byNumberId-2.jpg from the image URL, and any
            // other length falls back to the gender drawable.
            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.USER_PHOTOS) != "null") {
                val photoIndex = MyPreferenceManager.getFromSharedPreferences(context, Constants.USER_PHOTOS)
                if (photoIndex.length == 1) {
                    // Memory and network caching are both off, so every bind fetches the picture
                    // again.
                    Picasso.with(context).load(APIConstants.imageRetrieveURL + MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId) + "-" + photoIndex.toInt() + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(holder.avatar!!)
                } else {
                    // Only "m" or "M" selects the first drawable; any other value, including
                    // empty, gets the second.
                    if (MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberGender) == "m" || MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberGender) == "M") {
                        holder.avatar!!.setImageResource(R.drawable.ic_special_profile_avater)
                    } else
                        holder.avatar!!.setImageResource(R.drawable.ic_nadia_2)

                }
            } else {
                if (MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberGender) == "m" || MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberGender) == "M") {
                    holder.avatar!!.setImageResource(R.drawable.ic_special_profile_avater)
                } else
                    holder.avatar!!.setImageResource(R.drawable.ic_nadia_2)
            }
            // Runs whatever PACKAGE_ID is: a stored "3" replaces the text with the balance label
            // and 3, while an empty value keeps the text set above.
            val value = MyPreferenceManager.getFromSharedPreferences(context, Constants.points)
            holder.points!!.text = if (value == "") holder.points!!.text.toString() else context.getString(R.string.your_balance_is) + " " + value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return if (viewType == TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.nav_drawer_custom_row, parent, false) //Inflating the layout
            ViewHolder(v, viewType) //Creating ViewHolder and passing the object of type view
        } else if (viewType == TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.header, parent, false) //Inflating the layout
            ViewHolder(v, viewType) //Creating ViewHolder and passing the object of type view
        } else {
            null!!
        }

    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {}

    /**
     * Inner so click handling can reach context and the adapter helpers, and so a header holder
     * can write btnEarn and tv_wait into the adapter.
     */
    inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tv_item_name: TextView? = null
        internal var imgItemIcon: ImageView? = null
        internal var holderId: Int = 0

        internal var avatar: ImageView? = null
        internal var profile: ImageView? = null
        internal var points: TextView? = null
        internal var tv_why: TextView? = null
        /**
         * Never assigned; the header's wait label goes into the adapter field tv_wait instead.
         */
        internal var tv_wait: TextView? = null


        init {

            if (viewType == TYPE_ITEM) {
                tv_item_name = itemView.findViewById<TextView>(R.id.tv_nav_drawer)
                imgItemIcon = itemView.findViewById<ImageView>(R.id.img_icon)
                holderId = 1
                // One listener dispatches on adapterPosition in drawer order: 1 profile, 2 social
                // screen, 3 billing, 4 share, 5 store, 6 blocked list, 7 mail; any other position
                // does nothing.
                itemView.setOnClickListener {

                    when(adapterPosition){
                        1->{
                            context.startActivity(Intent(context,NormalUserProfile::class.java))

                        }
                        2->{
                            context.startActivity(Intent(context,SocialMainScreen::class.java))
                            // The screen that hosts the drawer is closed.
                            val activity = context as Activity
                            // The cast throws if context is not an Activity.
                            activity.finish()

                        }
                        3->{
                            // When PACKAGE_ID is anything but "1", a dialog offers to open the
                            // store's subscriptions page on OK; with "1", BillingActivity opens
                            // directly.
                            if(MyPreferenceManager.getFromSharedPreferences(context,Constants.PACKAGE_ID)!="1")
                            {
                                LovelyStandardDialog(context, LovelyStandardDialog.ButtonLayout.VERTICAL)
                                    .setTopColorRes(R.color.green_color)
                                    .setButtonsColorRes(R.color.green_color)
                                    .setIcon(R.mipmap.membership_pro)
                                    .setTitle(R.string.already_premium)
                                    .setMessage(R.string.goto_subscription)
                                    .setPositiveButton(android.R.string.ok) {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
                                    }
                                    .setNegativeButton(context.getString(R.string.cancel)) { }
                                    .show()

                            }else
                            {
                                context.startActivity(Intent(context,BillingActivity::class.java))
                            }


                        }
                        5->{
                            launchMarket()
                        }
                        4->
                        {
                            shareApp()
                        }
                        6->{
                            context.startActivity(Intent(context,BlockedActivity::class.java))
                        }
                        7->{
                            sendEmail()
                        }
                    }
                }
            } else {
                avatar = itemView.findViewById<ImageView>(R.id.im_nav_header)
                // Same view id as avatar, so both fields refer to one ImageView.
                profile = itemView.findViewById<ImageView>(R.id.im_nav_header)
                points = itemView.findViewById<TextView>(R.id.points_count)
                btnEarn=itemView.findViewById<Button>(R.id.earn_point)
                tv_why = itemView.findViewById<TextView>(R.id.points_note)
                // The holder handles the click itself; onClick checks that the view is btnEarn
                // before showing the ad.
                btnEarn!!.setOnClickListener(this)
                // Stored on the adapter so showDialog can reveal the label; a later header holder
                // overwrites both this and btnEarn.
                this@NavigationDrawerAdapter.tv_wait=itemView.findViewById<TextView>(R.id.tv_wait)
                holderId = 0 //Setting holder id = 0 as the view is Header view
            }
        }

        override fun onClick(v: View?) {
            if (v == btnEarn)
                showRewardedVideo()
        }
    }
    fun sendEmail() {
        val mailto = arrayOf("team@support.example")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailto)

        var emailApp: ResolveInfo? = null
        val pm = context.packageManager
        // Lists every activity able to send plain text; the loop keeps the first whose package
        // ends in .gm or whose activity name contains gmail.
        val resInfo = pm.queryIntentActivities(emailIntent, 0)
        for (info in resInfo) {
            //The test is here on the package name of the application.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                emailApp = info
                break
            }
        }

        // With a match the intent is pinned to that app; without one it stays implicit and the
        // system picks a handler.
        if (emailApp != null)
            emailIntent.setClassName(emailApp.activityInfo.packageName, emailApp.activityInfo.name)

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "dalilk support")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        context.startActivity(emailIntent)
    }
    fun shareApp()
    {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "dalilk caller id app")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=net.cydelia.dalilk")
        // The chooser asks the user for a target every time instead of reusing a default app.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"))
    }
    fun showDialog() {
        // tv_wait stays null until a header holder exists, hence the check.
        if (tv_wait != null)
            tv_wait!!.visibility = View.VISIBLE
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.congrats_for_points_dialug)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val yourBalanceTextview=dialog.findViewById<TextView>(R.id.your_balance_is)
        // parseInt throws on empty or non-numeric text; the reward callback saves a number just
        // before calling this.
        val balance = Integer.parseInt(MyPreferenceManager.getFromSharedPreferences(context,Constants.points))
        yourBalanceTextview.text = yourBalanceTextview.text.toString()+" "+balance
        // Overrides the earlier setCancelable(false), so the dialog that shows can be dismissed
        // with back.
        dialog.setCancelable(true)
        dialog.show()
    }
    /**
     * holderId reuses these values: 1 for items, 0 for the header.
     */
    companion object {
        //Creating Views
        private const val TYPE_ITEM = 1
        private const val TYPE_HEADER = 0  //Similarly we Create a Header Viewas we did for Items
    }
}
