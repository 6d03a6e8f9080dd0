/*
 * Runs a subscription purchase screen. onCreate connects a Google Play BillingClient, tapping one
 * of three package tiles sets currentChoice, and the save button starts a billing flow for the
 * matching subscription SKU. Purchase results come back through onPurchasesUpdated, which
 * acknowledges unacknowledged purchases before passing them to onProductPurchased. That method
 * maps currentChoice to a package number, stores it in shared preferences and hands it to
 * prepareUpgrade, which encrypts a JSON request and sends it through BusinessController. The
 * decrypted server code then decides whether PremiumActivatedActivity opens or an error toast
 * appears, and currentChoice links the tile clicks to that later purchase callback.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.PremiumActivatedActivity
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController

import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * Acts as its own PurchasesUpdatedListener, so purchase results from the client built in onCreate
 * arrive in onPurchasesUpdated. It is also the click listener for the three tiles and the save
 * button.
 */
class BillingActivity : BaseActivity(), PurchasesUpdatedListener, View.OnClickListener {
    /**
     * Built and connected in onCreate. querySkuDetails, selectPackage and the acknowledge step all
     * use it, so none of them can run before onCreate has assigned it.
     */
    lateinit var billingClient: BillingClient
    /**
     * Holds the selected tile: 0 until a tile is tapped, then 1, 2 or 3. onClick reads it to pick
     * a SKU, and onProductPurchased reads it again when the purchase result arrives to pick the
     * package number to store and send.
     */
    var currentChoice=0
    /**
     * Both server callbacks dismiss it when it is set; a null value skips the dismiss.
     */
    private var progressDialog: MaterialDialog? = null
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_upgrade)
        // The listener passed to the builder is this activity, so onPurchasesUpdated below
        // receives every purchase result from this client.
        billingClient= BillingClient.newBuilder(this).enablePendingPurchases().setListener(this)
            .build()
        billingClient.startConnection(object:BillingClientStateListener{
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // SKU details are fetched only after a successful setup. The returned list is not
                // kept, and selectPackage queries again before each flow.
                if (billingResult.responseCode==BillingClient.BillingResponseCode.OK)
                {
                    GlobalScope.launch {

                        querySkuDetails()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }

        })
        // All four views share onClick, which tells them apart by comparing the clicked view with
        // each view found by id.
        findViewById<RelativeLayout>(R.id.img_package1).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.img_package2).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.img_package3).setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)
    }
    /**
     * Asks Google Play for the details of the half-year and yearly SKUs and returns them, or an
     * empty list when the result holds no list.
     */
    suspend fun querySkuDetails():List<SkuDetails>{
        val skuList= ArrayList<String>()
        skuList.add(Constants.halfYearPackage)
        skuList.add(Constants.yearlyPackage)
        // The SUBS type limits the query to subscription SKUs.
        val params= SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        // The suspend querySkuDetails extension runs under Dispatchers.IO, and this function waits
        // for its result before returning.
        val skuDetailsResult=withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        // Returning an empty list instead of null lets callers use getOrNull and stop without
        // throwing.
        return skuDetailsResult.skuDetailsList ?: emptyList()
    }

    override fun onClick(p0: View?) {
        // The save button buys by currentChoice: 2 buys the yearly SKU, 3 buys the half-year SKU,
        // and 0 or 1 only shows the choose-package toast. Tile clicks set currentChoice and swap
        // backgrounds so that only the tapped tile shows its active drawable.
        if (p0==findViewById<Button>(R.id.btn_save))
        {
            when(currentChoice){
                2->{
                    selectPackage(Constants.yearlyPackage)
                }
                3->{
                    selectPackage(Constants.halfYearPackage)
                }
                else->{
                    TastyToast.makeText(this,getString(R.string.chooseCorrectPackage),TastyToast.LENGTH_LONG,TastyToast.INFO).show()
                }
            }
        }
        else if (p0==findViewById<RelativeLayout>(R.id.img_package1))
        {
            // Selecting tile 1 sets the choice to 1, which the save branch above answers with the
            // toast.
            currentChoice=1
            findViewById<RelativeLayout>(R.id.img_package1).setBackgroundResource(R.drawable.ic_bgop1active)
            findViewById<RelativeLayout>(R.id.img_package2).setBackgroundResource(R.drawable.ic_bgop2)
            findViewById<RelativeLayout>(R.id.img_package3).setBackgroundResource(R.drawable.ic_bgop3)
        }
        else if (p0==findViewById<RelativeLayout>(R.id.img_package2))
        {
            currentChoice=2
            findViewById<RelativeLayout>(R.id.img_package1).setBackgroundResource(R.drawable.ic_bgop1)
            findViewById<RelativeLayout>(R.id.img_package2).setBackgroundResource(R.drawable.ic_bgop2active)
            findViewById<RelativeLayout>(R.id.img_package3).setBackgroundResource(R.drawable.ic_bgop3)
        }
        else if (p0==findViewById<RelativeLayout>(R.id.img_package3))
        {
            currentChoice=3
            findViewById<RelativeLayout>(R.id.img_package1).setBackgroundResource(R.drawable.ic_bgop1)
            findViewById<RelativeLayout>(R.id.img_package2).setBackgroundResource(R.drawable.ic_bgop2)
            findViewById<RelativeLayout>(R.id.img_package3).setBackgroundResource(R.drawable.ic_bgop3active)
        }
    }
    /**
     * Any value other than the half-year constant takes the else branch, which from onClick means
     * the yearly one.
     */
    private fun selectPackage(choosedPackage:String){
        if (choosedPackage==Constants.halfYearPackage)
        {

            GlobalScope.launch {
                // Queries the SKUs again and uses the first entry. With an empty list,
                // return@launch ends the coroutine and no purchase screen opens.
                val flowParams=BillingFlowParams.newBuilder().setSkuDetails(querySkuDetails().getOrNull(0) ?: return@launch).build()
                val responseCode=billingClient.launchBillingFlow(this@BillingActivity,flowParams).responseCode
            }
        }
        else
        {

            GlobalScope.launch {
                // Uses the second entry, so the flow starts only when at least two SKU details
                // came back.
                val flowParams=BillingFlowParams.newBuilder().setSkuDetails(querySkuDetails().getOrNull(1) ?: return@launch).build()
                val responseCode=billingClient.launchBillingFlow(this@BillingActivity,flowParams).responseCode
            }
        }
    }
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases -> }

    /**
     * Called by the billing client after a flow ends. Only an OK code with a non-null list leads
     * to onProductPurchased; a cancel or any other code is just logged.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode==BillingClient.BillingResponseCode.OK && purchases!=null)
        {
            // Each purchase in the list reaches onProductPurchased at most once, either directly
            // when it is already acknowledged or after a successful acknowledge. Every one of them
            // uses the same currentChoice.
            for (purchase in purchases){
                if (!purchase.isAcknowledged)
                {
                    // The acknowledge request is keyed by the purchase token.
                    val acknowledge= AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    // Each acknowledge runs in its own GlobalScope coroutine, so the loop does not
                    // wait for it before moving to the next purchase.
                    GlobalScope.launch {
                        withContext(Dispatchers.IO){
                            // onProductPurchased runs inside the acknowledge callback and only for
                            // an OK response. A failed acknowledge is only logged, so no package
                            // is stored or sent.
                            billingClient.acknowledgePurchase(acknowledge.build()){

                                if (it.responseCode==BillingClient.BillingResponseCode.OK)
                                {
                                    Log.e("Billing result","OK")
                                    onProductPurchased(purchase)

                                }
                                else
                                {
                                    Log.e("BillingClient","Failed to acknowledge purchase "+it)
                                }
                            }
                        }
                    }
                }
                else
                {
                    Log.e("isAcknowledged","true")
                    // Already acknowledged purchases skip the acknowledge call and go straight on.
                    onProductPurchased(purchase)
                }
            }
        }
        else if (billingResult.responseCode==BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Log.e("purchase","cancelled")
        }
        else
        {
            Log.e("purchase","other error")
        }
    }

    /**
     * Maps currentChoice to the package number sent to the server: 1 gives "2", 2 gives "3" and 3
     * gives "4". Each branch writes that number to recentUpgradedPackage and PACKAGE_ID, sets
     * inFillingData to "true" and calls prepareUpgrade. Any other value, such as 0, stores and
     * sends nothing. For example, a purchase finished while tile 2 is selected stores and sends
     * "3".
     */
    @SuppressLint("WrongConstant")
    fun onProductPurchased(purchases: Purchase) {
        Log.e("payment success","choice "+currentChoice)
            when(currentChoice){
                1->{
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.recentUpgradedPackage,
                        "2"
                    )

                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.PACKAGE_ID,
                        "2"
                    )
                    MyPreferenceManager.saveToSharedPreferences(this, Constants.inFillingData, "true")
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.recentUpgradedPackage,
                        "2"
                    )
                    prepareUpgrade("2")
                }
                2->{
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.recentUpgradedPackage,
                        "3"
                    )

                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.PACKAGE_ID,
                        "3"
                    )
                    MyPreferenceManager.saveToSharedPreferences(this, Constants.inFillingData, "true")
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.recentUpgradedPackage,
                        "3"
                    )
                    prepareUpgrade("3")

                }
                3->{
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.recentUpgradedPackage,
                        "4"
                    )
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.PACKAGE_ID,
                        "4"
                    )

                    MyPreferenceManager.saveToSharedPreferences(this, Constants.inFillingData, "true")
                    MyPreferenceManager.saveToSharedPreferences(
                        this,
                        Constants.recentUpgradedPackage, "4"
                    )
                    prepareUpgrade("4")
                }
            }
    }

    /**
     * Builds the upgrade request from the stored user id and token plus packageNo, for example
     * {"userId":…,"packType":"3","token":…}. It then encrypts the JSON string with DataEncryption
     * and sends it.
     */
    private fun prepareUpgrade(packageNo:String) {
        Log.e("BillingActivity","prepareUpgrade")
        // Both values are read from shared preferences and put into the JSON as returned.
        val getIdFromSharedPref =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId)
        val getToken =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)

        val jSon = JSONObject()
        jSon.put("userId", getIdFromSharedPref)
        jSon.put("packType",packageNo)
        jSon.put("token", getToken)

        val encryptedStringJsonObject: String = DataEncryption.encrypt(jSon.toString())
        Log.e("BillingActivity","willSendUpgradeRequest")
        sendUpgradeRequest(encryptedStringJsonObject)
    }

    /**
     * Posts the encrypted payload through BusinessController.newUpgrade; the answer arrives in one
     * of the two callbacks below.
     */
    private fun sendUpgradeRequest(encryptedStringJsonObject:String) {
        Log.e("BillingActivity","sendUpgradeRequest")
        BusinessController.getInstance(this)
            .newUpgrade(this, encryptedStringJsonObject, object : ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                    Log.e("response", DataEncryption.decrypt(responseData))
                    // The response is decrypted and parsed as JSON. JSONObject and getString throw
                    // JSONException if the text is not a JSON object or has no code field.
                    val data = DataEncryption.decrypt(responseData)
                    val jsonRes = JSONObject(data)
                    val code = jsonRes.getString("code")
                    // The code is compared as a string: "200" opens PremiumActivatedActivity;
                    // "4001", "4000" and "4002" show validation, session and unexpected-error
                    // toasts; any other code is only logged.
                    if (code == "200") {
                        val intent = Intent(this@BillingActivity, PremiumActivatedActivity::class.java)
                        startActivity(intent)
                    } else if (code == "4001") {
                        Log.e("error ", "validation error")
                        TastyToast.makeText(
                            this@BillingActivity,
                            "validation error",
                            TastyToast.LENGTH_LONG,
                            TastyToast.ERROR
                        ).show()
                    } else if (code == "4000") {
                        Log.e("error ", "session error")
                        TastyToast.makeText(
                            this@BillingActivity,
                            "no session",
                            TastyToast.LENGTH_LONG,
                            TastyToast.ERROR
                        ).show()
                    } else if (code == "4002") {
                        Log.e("error ", "unexpected error 4200")
                        TastyToast.makeText(
                            this@BillingActivity,
                            "unexpected error",
                            TastyToast.LENGTH_LONG,
                            TastyToast.ERROR
                        ).show()
                    } else {
                        Log.e("error ", "unexpected error")
                    }
                }

                // A server failure dismisses the dialog if it is set and logs the error; the user
                // sees no toast.
                override fun onServerError(commandType: CommandTypes, error: String) {
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                    Log.e("Error", error)
                }

            })
    }
    /**
     * Shows a premium confirmation dialog whose OK button opens PremiumActivatedActivity and then
     * closes the dialog.
     */
    fun showDialog(){

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_photo_changed)
        val text=dialog.findViewById<TextView>(R.id.textView37)
        text.text=getString(R.string.you_are_now_premium)
        val ok=dialog.findViewById<Button>(R.id.btn_ok)
        ok.setOnClickListener {
            startActivity(Intent(this, PremiumActivatedActivity::class.java))
            dialog.dismiss()
        }
        // This overrides the earlier setCancelable(false) before show, so the dialog ends up
        // cancellable.
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Results delivered to this activity are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
