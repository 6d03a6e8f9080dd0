/*
 * Collects stateless Android helpers, shared as one singleton object, for runtime permissions,
 * network and location checks, device contacts, dialogs, snackbars, the soft keyboard, dial, SMS
 * and chat intents, and a repeating alarm. Most methods take the caller's Context or Activity and
 * act on it at once, returning only a flag or a value. The contact methods build
 * ContentProviderOperation batches and apply them through the contacts authority in a single
 * applyBatch call. showProgressBar and hideProgressBar must be called as a pair, because the first
 * leaves the window unable to receive touches until the second clears the flag.
 */
package net.dalrolix.world.numberbook.activities.ui.utils

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.OperationApplicationException
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.services.HttpService
import net.cydelia.dalilk.R

object Utils {

    /**
     * Mutable and global: because Utils is an object, every caller in the process sees the same
     * field.
     */
    var alert: AlertDialog? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Column names for the contacts queries in getAll.
     */
    private val CONTACT_ID = ContactsContract.Contacts._ID
    private val HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER
    private val PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER
    private val PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID

    /* Requests the contacts permissions when neither of them is granted. */
    fun checkContactsPermissions(context: Context,requestCode:Int): Boolean {
        // The request branch runs only when both contact permissions are denied; if either one is
        // granted, the method returns true.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Precondition: context must be an Activity, or this cast throws ClassCastException.
            val activity = context as Activity
            // If a rationale should be shown for either permission, nothing is requested, but the
            // method still returns false so the caller can explain and ask again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.WRITE_CONTACTS
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.READ_CONTACTS
                )
            ) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    requestCode
                )
            }
            // False means the permissions are missing right now; a grant arrives later through the
            // activity's permission callback with requestCode.
            return false
        }
        return true
    }


    /* Shows the progress bar and blocks touches on the window. */
    fun showProgressBar(progressBar: ProgressBar?,activity:Activity?) {
        // Both arguments must be non-null; otherwise nothing happens.
        if (progressBar != null) {
            if (activity != null) {
                progressBar.visibility = View.VISIBLE
                // Blocks all touches on the window until hideProgressBar clears the flag, so this
                // call must be paired with hideProgressBar.
                activity.window.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE)
            }
        }
    }

    /* Hides the progress bar and allows touches on the window again. */
    fun hideProgressBar(progressBar: ProgressBar?,activity:Activity) {
        // Unlike showProgressBar, only the bar is null-checked here, because activity is non-null
        // by type.
        if (progressBar != null) {
            progressBar.visibility = View.GONE
            activity.window.clearFlags(FLAG_NOT_TOUCHABLE)
        }
    }

    /**
     * Returns Constants.wifi, Constants.mobileData or "noNetwork", checking Wi-Fi first. A network
     * that is available but not yet connected still counts.
     */
    fun checkNetworkStatus(context: Context): String {
        var connected = ""
        val connMgr = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        val wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        /* Check if Wifi is available */
        if (wifi?.isAvailable == true) {
            connected = Constants.wifi
        } else if (mobile?.isAvailable == true) {
            connected = Constants.mobileData
        } else {
            connected = "noNetwork"
        }
        return connected
    }

    /**
     * Runtime permissions exist only from API 23, so below that every permission counts as
     * granted. With no permissions passed, the result is true.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        // LOLLIPOP_MR1 is API 22, so this test means API 23 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (permission in permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Scans every network the manager reports and matches type names without case. It returns true
     * if any Wi-Fi or mobile network is fully connected, not just connecting.
     */
    fun haveNetworkConnection(context: Context): Boolean {
        var haveConnectedWifi = false
        var haveConnectedMobile = false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.allNetworkInfo
        for (info in netInfo) {
            if (info.typeName.equals("WIFI", ignoreCase = true) && info.isConnected) {
                haveConnectedWifi = true
            }
            if (info.typeName.equals("MOBILE", ignoreCase = true) && info.isConnected) {
                haveConnectedMobile = true
            }
        }
        return haveConnectedWifi || haveConnectedMobile
    }

    /**
     * Builds a one-step delete batch on RawContacts and applies it. False is returned if building
     * the batch or applying it throws.
     */
    fun deleteContact(number: String, context: Context): Boolean {
        val contentResolver: ContentResolver = context.contentResolver
        val ops = ArrayList<ContentProviderOperation>()
        try {
            ops.add(
                ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(
                        ContactsContract.PhoneLookup.DISPLAY_NAME + " = ? ", arrayOf(
                            number
                        )
                    )
                    .build()
            )

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Adds a contact in one atomic batch: a raw contact with no account, then a name row and a
     * mobile phone row linked to it. The result is false on a remote or apply failure.
     */
    fun insert(context: Context, name: String, phone: String): Boolean {
        val ops = ArrayList<ContentProviderOperation>()
        // ops is still empty, so this is 0, the index of the raw-contact insert whose result the
        // next two rows reference.
        val rawContactID: Int = ops.size
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build()
        )
        // The back-reference fills RAW_CONTACT_ID with the id produced by operation 0, which
        // exists only after applyBatch runs that operation first.
        ops.add(
            ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    rawContactID
                )
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                .withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    name
                ).build()
        )
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                    rawContactID
                )
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                ).build()
        )
        // applyBatch runs all three inserts together, so a failure leaves no partial contact
        // behind.
        return try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: RemoteException) {
            false
        } catch (e: OperationApplicationException) {
            false
        }
    }

    /**
     * Open the app's settings page so the user can enable permissions
     */
    fun goToSettings(context: Activity, requestCode:Int) {
        // Opens this app's own details page in system settings, where the user can grant
        // permissions by hand.
        val myAppSettings = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName)
        )

        // The caller's onActivityResult receives requestCode when the user returns. The result
        // code does not show whether permissions changed, so they need to be checked again.
        context.startActivityForResult(myAppSettings, requestCode)
    }

    /**
     * Does nothing below API 23, where permissions are granted at install time.
     */
    fun requestPermissions(activity: Activity, requestCode: Int, vararg permissions: String) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    /**
     * Returns null if READ_CONTACTS is missing, the query returns no cursor, or the cursor has no
     * rows. Otherwise it returns a pair of lists filled from the phone rows.
     */
    fun getAll(context: Context): Pair<ArrayList<String>,ArrayList<String>>? {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        val contentResolver: ContentResolver = context.contentResolver
        // Gets one display name per phone row, so a contact with two numbers appears here twice.
        val contacts=ArrayList<String>()
        val phones = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(
                PHONE_NUMBER, PHONE_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            ), null, null, null
        )
        var phoneNo: ArrayList<String>

        if (phones != null) {
            if (phones.count > 0) {
                // This single list is the one placed in listMap and returned. Each row's number is
                // appended to it in cursor order.
                phoneNo = ArrayList()
                // Loop through each contact
                val listMap = HashMap<Int, ArrayList<String>>()
                while (phones.moveToNext()) {
                    val id = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    if (listMap.containsKey(id)) {
                        phoneNo = listMap[id]!!
                    }
                    phoneNo.add(phones.getString(phones.getColumnIndex(PHONE_NUMBER)))
                    contacts.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)))
                    listMap[id] = phoneNo
                }

                contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI, arrayOf(
                        CONTACT_ID, HAS_PHONE_NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME
                    ), HAS_PHONE_NUMBER + " > 0", null, null
                )?.close()
                // The cursor is closed on both branches, with rows and without, before the method
                // returns.
                phones.close()
                return Pair(phoneNo,contacts)
            } else {
                phones.close()
            }
        }
        return null
    }

    /**
     * Looks the number up through PhoneLookup's filter URI, which matches stored numbers
     * regardless of formatting. The result is true when at least one row comes back.
     */
    fun contactExists(context: Context, num: String): Boolean {
        val PROJECTION = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
        // Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(
            num
        ))
        val cursor = context.contentResolver.query(uri, PROJECTION, null, null, null)

        if (cursor != null) {
            return try {
                if (cursor.moveToFirst()) {
                    true
                } else {
                    false
                }
            } finally {
                // The finally block closes the cursor even if moveToFirst throws.
                cursor.close()
            }
        }
        return false
    }

    /**
     * True if either the GPS provider or the network location provider is on. Passive or other
     * providers are not checked.
     */
    fun isLocationServiceEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager
        return if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            true
        } else false
    }

    /**
     * Shows a cancelable dialog with a single OK button that cancels it.
     */
    fun showDialog(message: String, context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setPositiveButton("OK") { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * From API 29, it checks the active network's capabilities for a cellular or Wi-Fi transport.
     * Other transports, such as Ethernet, return false. Before that, it accepts any active network
     * that is connected or still connecting.
     */
    fun isNetworkAvailableAPI29(context: Context): Boolean {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When there is no active network, getNetworkCapabilities returns null, and the elvis
            // operator returns false from the whole method.
            val networkCapabilities: NetworkCapabilities =
                cm.getNetworkCapabilities(cm.activeNetwork)
                    ?: return false

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            val activeNetwork = cm.activeNetworkInfo
            activeNetwork?.isConnectedOrConnecting == true
        }
    }

    /**
     * Accepts an optional minus sign, digits, and an optional fraction with digits after the dot.
     * For example, "-12.5" and "7" match, but "1.", ".5", "1e3" and null do not.
     */
    fun isNumeric(str: String?): Boolean {
        val regex = "-?\\d+(\\.\\d+)?".toRegex()
        return str?.matches(regex) == true
    }

    /**
     * True when the stored package id is anything but "1", or when the recent-upgrade preference
     * reads back as anything but an empty string.
     */
    fun isPremium(context: Context): Boolean {
        val recentUpgraded = MyPreferenceManager.getFromSharedPreferences(context, Constants.recentUpgradedPackage)
        return MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) != "1" || recentUpgraded != ""
    }



    /**
     * Applies the same test as isPremium to the same two preferences.
     */
    fun isUserPremium(context: Context): Boolean {
        val recentUpgraded = MyPreferenceManager.getFromSharedPreferences(context, Constants.recentUpgradedPackage)
        return MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) != "1" || recentUpgraded != ""
    }

    /**
     * Prefers the ISO country of the registered mobile network, which is empty with no SIM or
     * signal. Otherwise it falls back to the default locale's country, which can itself be empty.
     * With a null context, it goes straight to the locale.
     */
    fun getCountryCode(context: Context?): String? {
        if (context != null) {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val countryCodeValue = telephonyManager.networkCountryIso
            if (!TextUtils.isEmpty(countryCodeValue)) {
                return countryCodeValue
            }
        }
        return Locale.getDefault().country
    }

    /**
     * Show the soft keyboard
     *
     * @param mEtSearch  the EditText
     * @param context   the activity
     */
    fun showKeyboard(mEtSearch: EditText, context: Context) {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // toggleSoftInput shows the keyboard when it is hidden, but hides it when it is already
        // visible.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        // Posting defers moving the cursor until the view has been laid out. For text "abc",
        // setSelection(3) puts the cursor after the last character.
        mEtSearch.post {
            mEtSearch.setSelection(mEtSearch.text.toString().length)
        }
        mEtSearch.requestFocus()
    }
    /**
     * Hide soft keyboard
     * @param activity
     */
    fun hideSoftKeyboard(activity: Activity) {
        // With no focused view there is no window token to hide from, so the call is skipped.
        if (activity.currentFocus != null) {
            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }
    }

    fun makeCall(number: String,context:Context) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            // A "+" is always put in front, so the number must be passed with its country code and
            // no plus sign. For example, "123" dials "tel:+123". ACTION_DIAL only fills in the
            // dialer and needs no call permission.
            intent.data = Uri.parse("tel:" + "+" + number)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Error in your phone call" + e.message, Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * @param number phone number to send message
     * @param context of the activity
     */
    @Suppress("DEPRECATION")
    fun sendSMS(number: String, context: Context) {
        // Opens the SMS app with the address set to "+" plus the number and an empty body, so the
        // user still has to write and send the message.
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.type = "vnd.android-dir/mms-sms"
        smsIntent.putExtra("address", "+" + number)
        smsIntent.putExtra("sms_body", "")
        try {
            context.startActivity(smsIntent)
        } catch (ex: Exception) {
        }
    }

    fun launchWhatsup(number: String,context:Context) {
        val pm: PackageManager = context.packageManager

        // Builds a send link to the "+" prefixed number with URL-encoded empty text, and locks the
        // intent to one app's package.
        val waIntent = Intent(Intent.ACTION_VIEW)
        try {
            val text = ""
            val toNumber =
                "+$number"
            val url =
                "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + URLEncoder.encode(
                    text,
                    "UTF-8"
                )
            waIntent.setPackage("com.whatsapp")
            waIntent.data = Uri.parse(url)
            // If that app is not installed, nothing resolves and the method returns without any
            // feedback.
            if (waIntent.resolveActivity(pm) != null) {
                context.startActivity(waIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Show alert dialog to ask user if he want to open internet coonection or not
     * @param context
     */
    fun openConnection(context: Context) {
        // The dialog cannot be cancelled by Back or an outside tap, so the user must choose one of
        // its two buttons. Either button also closes the dialog.
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Connect to wifi or quit")
            .setCancelable(false)
            .setPositiveButton("Connect to WIFI",
                DialogInterface.OnClickListener { dialog, id ->
                    context.startActivity(
                        Intent(
                            Settings.ACTION_WIFI_SETTINGS
                        )
                    )
                })
            .setNegativeButton("Quit",
                DialogInterface.OnClickListener { dialog, id ->
                    Toast.makeText(
                        context, "You must connect to wifi",
                        Toast.LENGTH_LONG
                    ).show()
                })
        val dialog = builder.create()
        dialog.show()
    }



    /**
     * Unlike isNetworkAvailableAPI29, this needs the active network to be fully connected;
     * connecting is not enough.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var isAvailable = false
        if (connectivityManager.activeNetworkInfo != null && connectivityManager
                .activeNetworkInfo!!.isConnected
        ) {
            isAvailable = true
        }
        return isAvailable
    }

    /**
     * Shows an error dialog with an OK button that dismisses it, and a second "Retry" button only
     * when retry is true.
     */
    fun showError(context: Context, message: String, retry: Boolean) {
        val builder = AlertDialog.Builder(
            context
        )
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

        if (retry) {
            // Add retry button
            builder.setNegativeButton("Retry") { _, _ ->
            }
        }

        builder.create().show()
    }


    /**
     * Scheduler for alarm receiver
     * @param context
     */
    fun scheduleTestAlarmReceiver(context: Context) {
        Log.e("alarm", "scheduled")
        val am =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, HttpService::class.java)
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, the alarm starts HttpService as a foreground service. Request code
            // 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call, so scheduling
            // twice replaces the alarm instead of adding a second one.
            PendingIntent.getForegroundService(
                context,
                0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            null
        }

        val currentTime = Calendar.getInstance()
        val MINUTE = (60 * 1000).toLong()
        val REPEAT_INTERVAL = 30 * MINUTE
        am.setRepeating(
            AlarmManager.RTC_WAKEUP,
            currentTime.timeInMillis, REPEAT_INTERVAL, pendingIntent
        )
    }

    /**
     * Show snackBar
     */
    fun showActionSnackBar(
        activity: Activity,
        gravity: Int,
        message: String,
        actionName: String?,
        listener: View.OnClickListener?
    ) {
        //using the content view because it is the root view of our activity
        val viewParent = activity.window.decorView.findViewById<View>(android.R.id.content)
        // LENGTH_LONG applies only when no action is attached.
        val snackbar: Snackbar = Snackbar.make(viewParent, message, Snackbar.LENGTH_LONG)

        //listener is responsible for on click event on the snack bar action button
        if (actionName != null && listener != null) {
            snackbar.setAction(actionName, listener)
            // With both an action name and a listener, the duration becomes a custom 1000 ms,
            // shorter than LENGTH_LONG.
            snackbar.duration = 1000
        }

        //set the action button text color
        snackbar.setActionTextColor(Color.WHITE)
        val snackbarView: View = snackbar.view
        // snackbar_text is the Material library's message view inside the snackbar layout. Its
        // text is colored yellow, while the action text is colored white.
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.YELLOW)

        //above mentioned code will get the textview from the snackbar

        //below mentioned code will get the snackbar layout params
        val params = snackbarView.layoutParams
        // Gravity is applied only when the snackbar sits in a CoordinatorLayout or FrameLayout
        // parent. Under any other parent, the gravity argument is ignored.
        if (params is CoordinatorLayout.LayoutParams) {
            //setting the snackbar gravity
            params.gravity = gravity
            snackbarView.setLayoutParams(params)
        } else if (params is FrameLayout.LayoutParams) {
            //setting the snackbar gravity
            params.gravity = gravity
            snackbarView.setLayoutParams(params)
        }

        snackbar.show()
    }


}
