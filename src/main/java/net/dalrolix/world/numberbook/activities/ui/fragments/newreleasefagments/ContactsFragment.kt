/*
 * Shows the phone's contacts in a list that a search box filters, and turns a swipe on a row into
 * an SMS or a dial action for that row's number. onCreateView sets up the list with an empty
 * adapter, attaches the swipe handler and then reads contacts. If the contacts permissions are
 * missing, it asks for them and onRequestPermissionsResult repeats the read once they are granted.
 * Both read paths build ContactsModel entries from the two parallel lists that Utils.getAll
 * returns and pass them to showContacts, which puts in a new adapter. A swipe rebuilds the adapter
 * from the names, contactsnum and contacts fields, so one of those read paths must have filled
 * them first.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.util.ArrayList

import net.dalrolix.world.numberbook.activities.ui.adapters.ContactsAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.ContactsModel
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.dalilk.R

class ContactsFragment : Fragment() {

    /**
     * Created and loaded only by initAddView.
     */
    private var adView: AdView? = null

    /**
     * Holds the banner: initAddView adds the ad view here and makes the container visible once an
     * ad loads.
     */
    var layout: LinearLayout? = null

    var rvContacts: RecyclerView? = null

    /**
     * Kept as fields so the swipe handler can rebuild the adapter from the same lists the current
     * adapter shows.
     */
    var contacts: ArrayList<ContactsModel>? = null
    var contactsnum: ArrayList<String>? = null
    var names: ArrayList<String>? = null
    var contactsAdapter: ContactsAdapter? = null


    /**
     * Both permissions are checked together before reading, and REQUEST_CONTACTS tags the request
     * so onRequestPermissionsResult can tell it apart from the call request.
     */
    var contactsPermissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    private val REQUEST_CONTACTS = 10

    private var searchView: SearchView? = null


    /**
     * Holds the number from the last right swipe, so call can be run again with it when the
     * call-permission result arrives.
     */
    var number = ""

    /**
     * One Paint serves every swipe frame, and its color is set before each draw.
     */
    private val paint = Paint()

    private var callPermissions = arrayOf(Manifest.permission.CALL_PHONE)
    private val CALL_REQUEST_CODE = 15


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Called before the layout is inflated, so whatever it sets on the activity is already in
        // place when the views are built.
        App.getApp().initAppLanguage(activity!!)
        val view = inflater.inflate(R.layout.fragment_contacts, container, false)

        layout = view.findViewById(R.id.ad_coontainer)

        rvContacts = view.findViewById(R.id.rv_contacts)
        rvContacts!!.layoutManager = LinearLayoutManager(activity)

        // Starts with an empty adapter so the list has one before any contacts are read, and
        // showContacts replaces it later.
        contactsAdapter = ContactsAdapter(activity!!, ArrayList(), ArrayList(), ArrayList())
        rvContacts!!.adapter = contactsAdapter
        // The swipe helper attaches to rvContacts, so the recycler view must be set up before this
        // call.
        initSwipe()
        readContacts()
        searchView = view.findViewById(R.id.et_search)
        // Lifts the search view's default width cap so it can take the full row.
        searchView!!.maxWidth = Integer.MAX_VALUE
        // The object implements both the platform and the AppCompat listener interfaces, and the
        // AppCompat SearchView uses only the AppCompat one.
        searchView!!.setOnQueryTextListener(object : android.widget.SearchView.OnQueryTextListener, SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String?): Boolean {
                // filter recycler view when query submitted
                contactsAdapter!!.filter.filter(s)
                // Returning false lets the search view carry on with its default submit handling
                // after the filter runs.
                return false
            }

            override fun onQueryTextChange(s: String?): Boolean {
                // filter recycler view when text is changed
                contactsAdapter!!.filter.filter(s)
                return false
            }
        })


        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.recentUpgradedPackage)

        val packageId = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.PACKAGE_ID)
        if(packageId == "1"){
            if(recentUpgradedPackage == ""){
            }
        }
        return view
    }


    // Read contacts information from phone
    private fun readContacts() {
        // The array is spread into the vararg check, and when it fails the else branch asks for
        // the permissions so the read can be redone in onRequestPermissionsResult.
        if (Utils.hasPermissions(activity!!, *contactsPermissions)) {
            contacts = ArrayList()
            // getAll returns a pair whose first list holds numbers and whose second holds names,
            // and the safe call leaves a field null when getAll returns null.
            contactsnum = Utils.getAll(activity!!)?.first
            names = Utils.getAll(activity!!)?.second
            // With no numbers the method returns before showContacts, so the empty adapter from
            // onCreateView stays.
            if (contactsnum == null || contactsnum!!.isEmpty()) return
            if (names != null && contactsnum != null) {
                // names and contactsnum are parallel lists read by the same index, so
                // contactsnum must be at least as long as names.
                for (i in 0 until names!!.size) {
                    // A null name still gets a row with an empty name, so a number that has no
                    // name stays in the list.
                    if (names!!.get(i) == null) {
                        contacts!!.add(ContactsModel("", contactsnum!!.get(i)))
                    }
                    else if ( names!!.get(i) != null && contactsnum!!.get(i) != null) {
                        contacts!!.add(ContactsModel(names!!.get(i), contactsnum!!.get(i)))
                    }
                }
            }
            showContacts(names, contactsnum, contacts)

        } else requestPermissions(contactsPermissions, REQUEST_CONTACTS)
    }

    // Show list of users retrieved from phone
    private fun showContacts(names: ArrayList<String>?, contactsnum: ArrayList<String>?, contacts: ArrayList<ContactsModel>?) {
        // When either list is null, the current adapter is left in place.
        if (names != null && contactsnum != null) {

            // A new adapter is built instead of updating the old one, and rvContacts is pointed at
            // it.
            contactsAdapter = ContactsAdapter(activity!!, names, contactsnum, contacts!!)
            rvContacts!!.adapter = contactsAdapter
            rvContacts!!.invalidate()
        }
    }


    // For Swipe calling
    private fun initSwipe() {
        // Drag directions are 0, so only horizontal swipes are handled, and onMove returning false
        // means rows are never reordered.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition

                // A left swipe opens SMS and a right swipe dials.
                if (direction == ItemTouchHelper.LEFT) {

                    // Setting an adapter built from the same lists rebinds every row, which brings
                    // back the row the swipe moved aside.
                    contactsAdapter = ContactsAdapter(activity!!, names!!, contactsnum!!, contacts!!)
                    rvContacts!!.adapter = contactsAdapter
                    rvContacts!!.invalidate()

                    // The number comes from the row's text view rather than from the lists, so it
                    // is whatever the row was showing, filtered or not.
                    if (viewHolder.itemView.findViewById<TextView>(R.id.tv_cont_num) != null) {
                        try {
                            sendSMS(viewHolder.itemView.findViewById<TextView>(R.id.tv_cont_num).text.toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                } else {

                    contactsAdapter = ContactsAdapter(activity!!, names!!, contactsnum!!, contacts!!)
                    rvContacts!!.adapter = contactsAdapter
                    rvContacts!!.invalidate()
                    if (viewHolder.itemView.findViewById<TextView>(R.id.tv_cont_num) != null) {
                        // Stored in the field so the CALL_REQUEST_CODE branch of
                        // onRequestPermissionsResult can dial it again.
                        number = viewHolder.itemView.findViewById<TextView>(R.id.tv_cont_num).text.toString()
                        if (number != null)
                            call(number)
                    }

                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                // Only swipes get custom drawing, and other states go straight to the default
                // drawing below.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    // width is a third of the row height and serves as both the icon size and its
                    // inset: for a 150 px row, width is 50, so the icon is a 50 by 50 square that
                    // sits 50 px in from the edge and 50 px below the top.
                    val width = height / 3

                    // A positive dX is a right swipe, and its background covers from the row's
                    // left edge to the x position dX.
                    if (dX > 0) {

                        paint.color = Color.parseColor("#388E3C")
                        val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), dX, itemView.bottom.toFloat())
                        c.drawRect(background, paint)
                        // The bitmap is decoded from resources again on every frame of the swipe.
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.call)
                        val iconDest = RectF(itemView.left + width, itemView.top + width, itemView.left + 2 * width, itemView.bottom - width)
                        c.drawBitmap(icon, null, iconDest, paint)
                    } else {
                        paint.color = Color.parseColor("#388E3C")
                        // dX is negative here, so right + dX marks the left edge of the strip
                        // revealed at the row's right end.
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)

                        val icon = BitmapFactory.decodeResource(resources, R.drawable.sms)


                        val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                        c.drawBitmap(icon, null, iconDest, paint)
                        rvContacts!!.invalidate()

                    }
                }

                // The default call moves the row by dX, which makes it follow the finger over the
                // background drawn above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(rvContacts)
    }

    //Send sms to specific user
    fun sendSMS(number: String) {
        // ACTION_VIEW with the SMS MIME type opens a messaging app with the number as the
        // recipient and an empty body.
        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.type = "vnd.android-dir/mms-sms"
        // A + is put in front of the number, the same way call does it.
        sendIntent.putExtra("address", "+$number")
        sendIntent.putExtra("sms_body", "")
        try {
            // If starting the activity throws, the exception is caught and nothing is shown to the
            // user.
            activity!!.startActivity(sendIntent)
        } catch (e: Exception) {

        }

    }

    // simple calling

    fun call(number: String) {
        // The permission request does not stop the method, and the ACTION_DIAL intent below only
        // opens the dialer with the number filled in.
        if (!Utils.hasPermissions(context!!, *callPermissions)) {
            Utils.requestPermissions(activity!!, CALL_REQUEST_CODE, *callPermissions)
        }
        try {
            val callIntent = Intent(Intent.ACTION_DIAL)
            // For the number 5551234 the intent data becomes tel:+5551234.
            callIntent.data = Uri.parse("tel:+" + number)
            context!!.startActivity(callIntent)
        } catch (activityException: ActivityNotFoundException) {
            Toast.makeText(context, "Error in your phone call" + activityException.message, Toast.LENGTH_LONG).show()

        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CONTACTS) {
            // An empty result array means the request was interrupted, so there is nothing to act
            // on.
            if (grantResults.size == 0) {
                // error handling
                return
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contactsnum = Utils.getAll(activity!!)?.first
                names = Utils.getAll(activity!!)?.second
                contacts = ArrayList()
                contactsnum = Utils.getAll(activity!!)?.first
                names = Utils.getAll(activity!!)?.second
                // The loop runs over the names and turns a null name into an empty string, and
                // unlike readContacts there is no early return on an empty number list.
                for (i in 0 until (names?.size ?: 0)) {
                    contacts!!.add(ContactsModel(names!!.get(i) ?: "", contactsnum!!.get(i)))
                }
                showContacts(names, contactsnum, contacts!!)

            }
        } else if (requestCode == CALL_REQUEST_CODE) {
            // Repeats the dial with the number saved by the last right swipe, whatever the grant
            // result was.
            call(number)
        }

    }


    override fun onStop() {
        super.onStop()
        // Releases the adapter's ads each time the fragment stops, and onCreateView has always set
        // contactsAdapter before this runs.
        contactsAdapter!!.destroyAds()

    }


    private fun initAddView() {
        // The banner is built in code and added to layout, and the container is made visible only
        // in onAdLoaded.
        adView = AdView(activity)
        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                layout!!.visibility = View.VISIBLE
            }
        }
        adView!!.adUnitId = Constants.googleBanner

        adView!!.adSize = AdSize.SMART_BANNER
        layout!!.addView(adView)
        // Requests from the listed test devices receive test ads.
        val adRequest = AdRequest.Builder().addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5").addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13").addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                .addTestDevice("30E726BB88FF897DD457F271B7C61A70").addTestDevice("88A592334698054109F4815805551353")
                .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5").addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")
                .build()
        try {
            // Any exception from loadAd is printed, and the fragment goes on without a banner.
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
