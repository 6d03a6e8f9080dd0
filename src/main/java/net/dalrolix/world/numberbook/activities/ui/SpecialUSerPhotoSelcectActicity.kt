/*
 * Lets a user fill up to five photo slots, scale and save each picked image to external storage,
 * upload the files, and then send the server the list of slot names as one dash-joined string. In
 * edit mode it first splits the stored name string on '-' into recentUpdatedPhotosArray and loads
 * each filled slot from the server. Tapping a slot opens a popup whose items depend on whether the
 * slot was filled at load time. A pick runs through startActivityForResult with the slot index as
 * the request code, then onActivityResult, setImages and resizeImages, which add the file to the
 * shared companion lists. On submit every file is uploaded, and after the last response
 * uploadPhotoNames sends the joined names; onBackPressed and onDestroy reset the companion lists.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.request.SimpleMultiPartRequest
import com.sdsmdg.tastytoast.TastyToast
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.PathUtils
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.VolleySingleton
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * Acts as the click listener for the five slot ImageViews and the submit button; onClick tells
 * them apart by identity.
 */
class SpecialUSerPhotoSelcectActicity : BaseActivity(), View.OnClickListener {

    /**
     * These companion lists are shared by every instance, so files queued here stay queued until
     * onBackPressed or onDestroy replaces the lists.
     */
    public companion object {
        var currentImage:Int = 0
        /**
         * Files saved by resizeImages and still waiting to be uploaded. Submit and back both
         * branch on whether this list is empty.
         */
        var photosPathesList = ArrayList<File>()
        /**
         * Holds the photo numbers, as strings, added in step with photosPathesList.
         */
        var photoIndex = ArrayList<String>()
    }

    private val SELECT_PHOTO = 1
    /**
     * Passed to checkStoragePermission in onCreate and again before every pick.
     */
    var storgePermission = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Set to "fromEdit" only by initViews. It decides between the congratulations dialog and the
     * plain edited toast, and whether an empty submit shows a dialog.
     */
    var fromEdit:String = ""
    var fromUpdate:String = ""
    /**
     * Records which menu action ("delete", "update" or "add") was chosen last.
     */
    var status:String = ""


    /**
     * Dash-terminated names from the intent extra, for example "3-7-".
     */
    var photoNames:String = ""

    /**
     * One entry per slot ImageView, index 0 to 4. Each holds a photo number as a string, or ""
     * when the slot is empty. Index 0 is the slot that "set as profile" swaps into.
     */
    var recentUpdatedPhotosArray = arrayOf("","","","","")
    var splitedString:String = ""
    var crrentSplitedChar:String = ""
    /**
     * After the parse in initViews this equals the number of '-' characters, which is the number
     * of filled slots. createMenu treats indexes below it as filled. Only the parse changes it, so
     * a slot added in this session still counts as empty.
     */
    var currentSplitedIndex:Int = 0
    /**
     * Read in onCreate from the default preferences key "databaseId". It is the prefix of the
     * delete file name and the "userid" sent with each upload.
     */
    var dpID:String? = null
    /**
     * Holds the popup that is showing, so opening another one dismisses it first. The dismiss
     * listener sets it back to null.
     */
    private var popupMenu: PopupMenu? = null
    var separatorCount:Int = 0
    var lastUpdatedIndex:Int? = null
    var recentPhotosNumber:Int = 0
    /**
     * Shown on submit. It is dismissed by a failed upload or by either callback of the name
     * request.
     */
    var progressDialog: MaterialDialog? = null
    /**
     * Counts upload responses that parse as JSON. Submit resets it to 0, so the completion check
     * counts only the current round.
     */
    var uploadedCount:Int = 0
    /**
     * Set to true after a confirmed delete or after a new image is saved.
     */
    var updatehappend:Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special_user_photo_selcect_acticity)
        initViews()



        // initViews runs before this line, but it reads the id through MyPreferenceManager rather
        // than through dpID.
        dpID = PreferenceManager.getDefaultSharedPreferences(this@SpecialUSerPhotoSelcectActicity).getString("databaseId", "")



        // Seeds the counter with "0" on first use, so the toInt calls here and in resizeImages
        // always get a number to parse.
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.LASTUPDATEDPHOTONUMBER) == "") {

            MyPreferenceManager.saveToSharedPreferences(this, Constants.LASTUPDATEDPHOTONUMBER, "0")

            lastUpdatedIndex = 0
        } else {
            lastUpdatedIndex = MyPreferenceManager.getFromSharedPreferences(this, Constants.LASTUPDATEDPHOTONUMBER).toInt()

        }
        // Asks for storage access up front. The returned flag is ignored here; the menu items
        // check again before each pick.
        checkStoragePermission(storgePermission)



    }

    private fun initViews() {
        // Edit mode needs both the extra and a stored USER_PHOTOS value other than the literal
        // string "null". The names themselves are then read from the intent extra.
        if (intent.hasExtra("fromEdit") && MyPreferenceManager.getFromSharedPreferences(this, Constants.USER_PHOTOS)!= "null") {

            fromEdit = "fromEdit"

            photoNames = intent.extras!!.getString(Constants.USER_PHOTOS)!!

            val length = photoNames.length

            // Each '-' closes one name into the next slot. Example: "3-7-" stores "3" in slot 0
            // and "7" in slot 1, and leaves currentSplitedIndex and separatorCount at 2. Text
            // after the last '-' is never stored, and the string may hold at most five
            // dash-terminated names.
            for (char in photoNames) {
                if (char == '-') {
                    separatorCount++
                    Log.e("current splited", splitedString)
                    recentUpdatedPhotosArray[currentSplitedIndex] = splitedString

                    splitedString = ""
                    currentSplitedIndex++

                } else {
                    splitedString += char

                }
            }

            // Nothing is loaded for an empty extra, and every slot keeps its layout state.
            if (length > 0) {
                val profileID = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)


                // Each index maps to its own ImageView. Only non-empty slots are made visible and
                // loaded.
                for (i in 0..4) {
                    when (i) {
                        0 -> if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<ImageView>(R.id.special_user_image1) != null) {
                                findViewById<ImageView>(R.id.special_user_image1).visibility = View.VISIBLE
                            }
                            // Builds the URL as imageRetrieveURL + profileID + "-" + number +
                            // ".jpg". For example, profile "42" with slot "7" gives
                            // ".../42-7.jpg". Picasso's memory and network caches are both
                            // bypassed, so a photo replaced under the same name is fetched fresh.
                            Picasso.with(this@SpecialUSerPhotoSelcectActicity).load(APIConstants.imageRetrieveURL + profileID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)

                                    .into(findViewById<ImageView>(R.id.special_user_image1))
                        }
                        1 -> if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<ImageView>(R.id.special_user_image2) != null) {
                                findViewById<ImageView>(R.id.special_user_image2).visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUSerPhotoSelcectActicity).load(APIConstants.imageRetrieveURL + profileID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)

                                    .into(findViewById<ImageView>(R.id.special_user_image2))
                        }
                        2 -> if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<ImageView>(R.id.special_user_image3) != null) {
                                findViewById<ImageView>(R.id.special_user_image3).visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUSerPhotoSelcectActicity).load(APIConstants.imageRetrieveURL + profileID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)

                                    .into(findViewById<ImageView>(R.id.special_user_image3))
                        }
                        3 -> if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<ImageView>(R.id.special_user_image4) != null) {
                                findViewById<ImageView>(R.id.special_user_image4).visibility = View.VISIBLE
                            }
                            Picasso.with(this@SpecialUSerPhotoSelcectActicity).load(APIConstants.imageRetrieveURL + profileID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)

                                    .into(findViewById<ImageView>(R.id.special_user_image4))

                        }
                        4 -> if (recentUpdatedPhotosArray[i] != "") {
                            if (findViewById<ImageView>(R.id.special_user_image5) != null) {
                                findViewById<ImageView>(R.id.special_user_image5).visibility = View.VISIBLE;
                            }
                            Picasso.with(this@SpecialUSerPhotoSelcectActicity).load(APIConstants.imageRetrieveURL + profileID + "-" + recentUpdatedPhotosArray[i] + ".jpg")
                                    .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)

                                    .into(findViewById<ImageView>(R.id.special_user_image5))

                        }

                    }
                }


            }


        }

        // Listeners are attached in both modes, so every slot and the submit button reach onClick.
        findViewById<ImageView>(R.id.special_user_image1).setOnClickListener(this)
        findViewById<ImageView>(R.id.special_user_image2).setOnClickListener(this)
        findViewById<ImageView>(R.id.special_user_image3).setOnClickListener(this)
        findViewById<ImageView>(R.id.special_user_image4).setOnClickListener(this)
        findViewById<ImageView>(R.id.special_user_image5).setOnClickListener(this)
        findViewById<Button>(R.id.btn_images_submit).setOnClickListener(this)

    }

    /**
     * Maps each slot view to its index 0 to 4 for the popup. The submit button picks one of three
     * outcomes.
     */
    override fun onClick(view: View?) {
        if (view === findViewById<View>(R.id.special_user_image1)) {
            initPopUpMenu(view!!, 0)

        } else if (view === findViewById<View>(R.id.special_user_image2)) {
            initPopUpMenu(view!!, 1)

        } else if (view === findViewById<View>(R.id.special_user_image3)) {
            initPopUpMenu(view!!, 2)

        } else if (view === findViewById<View>(R.id.special_user_image4)) {
            initPopUpMenu(view!!, 3)

        } else if (view === findViewById<View>(R.id.special_user_image5)) {
            initPopUpMenu(view!!, 4)

        } else if (view === findViewById<View>(R.id.btn_images_submit)) {
            Log.e("photopathlistlength", photosPathesList.size.toString() + "")
            // Nothing picked outside edit mode shows the premium dialog before going to the search
            // screen. Nothing picked in edit mode goes there directly.
            if (photosPathesList.isEmpty() && fromEdit != "fromEdit") {
                LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.VERTICAL)
                        .setTopColorRes(R.color.green_color)
                        .setButtonsColorRes(R.color.green_color)
                        .setIcon(R.mipmap.membership_pro)
                        .setTitle(R.string.Congratulations)
                        .setMessage(R.string.you_are_now_premium)
                        .setPositiveButton(android.R.string.ok) {
                            startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                            finish()
                        }
                        .show()



            } else if (photosPathesList.isEmpty()) {

                startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                finish()


            } else {
                if (Utils.haveNetworkConnection(this)) {
                    // The indeterminate dialog stays up until an upload fails or the name request
                    // answers.
                    progressDialog = MaterialDialog.Builder(this@SpecialUSerPhotoSelcectActicity).content(R.string.please_wait).progress(true, 0).show()
                    uploadedCount = 0
                    // All requests are queued at once; their responses may arrive in any order.
                    for ((i, path) in photosPathesList.withIndex()) {
                        uploadToServer(path, dpID!!, i)
                    }


                } else {

                    // While offline nothing is sent, and the queued files stay in photosPathesList
                    // for another submit.
                    TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()

                }
            }
        }
    }

    /**
     * Builds a fresh PopupMenu anchored on the tapped slot each time.
     */
    fun initPopUpMenu(v: View, currentIndex: Int) {

        if (popupMenu != null) {
            popupMenu!!.dismiss()
        }

        popupMenu = PopupMenu(v.context, v)

        val menu = popupMenu!!.menu

        createMenu(menu, currentIndex)


        // Clearing the field on dismiss keeps it null whenever no popup is showing.
        popupMenu!!.setOnDismissListener { popupMenu = null }




        popupMenu!!.show()
    }

    /**
     * A slot counts as filled when its index is below the number of names parsed at load, so
     * filled slots are taken to be contiguous from 0. Example: with two parsed names, slots 0 and
     * 1 offer delete, update and set as profile, and slots 2 to 4 offer add.
     */
    private fun createMenu(menu: Menu, currentIndex: Int) {


        Log.e("currentSplitedIndex", currentSplitedIndex.toString() + "")
        Log.e("currentIndex", currentIndex.toString() + "")

        if (currentIndex < currentSplitedIndex) {
            // The delete request uses the name currently in the slot, prefixed with dpID.
            menu.add(getString(R.string.item_menu_delete)).setOnMenuItemClickListener {
                if (!Utils.haveNetworkConnection(this)) {
                    TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
                status = "delete"
                // The slot is cleared only once the server confirms the delete.
                deletePhotoFromServer(currentIndex, recentUpdatedPhotosArray[currentIndex], dpID)
                true
            }

            // The pick for "update" reuses the slot index, and the new number overwrites this slot
            // in resizeImages. Without permission the request is made and the user has to tap
            // again.
            menu.add(getString(R.string.item_menu_update)).setOnMenuItemClickListener {
                if (!Utils.haveNetworkConnection(this)) {
                    TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast
                            .ERROR).show()
                }
                if (checkStoragePermission(storgePermission)) {
                    status = "update"
                    imageChooser(currentIndex)

                }
                true
            }
            // Swaps slot 0 with the chosen slot. Example: ["3","7","","",""] with index 1 gives
            // ["7","3","","",""]. The swap stays in the array whatever the server answers.
            menu.add(getString(R.string.item_menu_set_as_profile)).setOnMenuItemClickListener {
                val editedPhoto = recentUpdatedPhotosArray[0]
                recentUpdatedPhotosArray[0] = recentUpdatedPhotosArray[currentIndex]
                recentUpdatedPhotosArray[currentIndex] = editedPhoto

                uploadPhotoNames(recentUpdatedPhotosArray, "set" )
                true
            }

        } else {
            // Offered for every slot at or above the parsed count; it needs permission in the same
            // way as update.
            menu.add(getString(R.string.add_photo)).setOnMenuItemClickListener {
                if (!Utils.haveNetworkConnection(this)) {
                    TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
                if (checkStoragePermission(storgePermission)) {
                    status = "add"

                    imageChooser(currentIndex)
                }
                true
            }

        }

    }

    /**
     * The server file name is dpID-slot.jpg, for example "42-7.jpg". The photoName argument and
     * the slot read here hold the same value.
     */
    private fun deletePhotoFromServer(index: Int, photoName: String, dpID: String?) {
        BusinessController.getInstance(this@SpecialUSerPhotoSelcectActicity).DeleteImage(this@SpecialUSerPhotoSelcectActicity,
                dpID + "-" + recentUpdatedPhotosArray[index] + ".jpg",
                object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                        val responseJson = JSONObject(responseData)
                        Log.e("call response", responseJson.toString())

                        // Only the string code "200" leads anywhere; any other code leaves the
                        // slot and the screen unchanged.
                        val responseCode = responseJson.getString("code")
                        if (responseCode == "200") {
                            TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.photo_deleted), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()

                            updatehappend = true

                            // Clearing the slot makes the list sent here leave out the deleted photo.
                            recentUpdatedPhotosArray[index] = ""
                            // "delete" makes the name request close this screen and open the
                            // search screen once it succeeds.
                            uploadPhotoNames(recentUpdatedPhotosArray, "delete")


                        }
                    }

                    // A server error is only logged, and the slot keeps its name.
                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        Log.e("Error", responseStr)
                    }
                }
        )


    }

    /**
     * The slot index is the request code, so onActivityResult knows which ImageView and slot the
     * result belongs to.
     */
    private fun imageChooser(currentImage: Int) {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, currentImage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick and any request code outside 0 to 4 are ignored, and the slot keeps its
        // image.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 ->
                    setImages(data, findViewById<ImageView>(R.id.special_user_image1), 0)
                1 ->
                    setImages(data, findViewById<ImageView>(R.id.special_user_image2), 1)
                2 ->
                    setImages(data, findViewById<ImageView>(R.id.special_user_image3), 2)
                3 ->
                    setImages(data, findViewById<ImageView>(R.id.special_user_image4), 3)
                4 ->
                    setImages(data, findViewById<ImageView>(R.id.special_user_image5), 4)

            }


        }
    }

    /**
     * Only FileNotFoundException from opening the stream is caught and logged.
     */
    private fun setImages(data: Intent?, imageView: ImageView, index:Int) {
        try {
            val imageUri = data?.data

            PathUtils.getPath(this, imageUri!!)

            val imageStream = contentResolver.openInputStream(imageUri)

            // A picked item that is not an image decodes to null and is left out, like a cancelled pick.
            val selectedImage = BitmapFactory.decodeStream(imageStream) ?: return

            Log.e("original Image", selectedImage.width.toString() + "")

            // resizeImages both saves the file and records the slot; the bitmap it returns is what
            // the slot shows.
            imageView.setImageBitmap(resizeImages(selectedImage, index))

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Each saved photo takes the stored counter plus one as its number. Example: a stored "4"
     * gives the file "<id>-5.jpg", sets the slot to "5" and saves "5" back.
     */
    private fun resizeImages(oldBitmap: Bitmap, index: Int): Bitmap? {
        var lastUpdatedPhotoNumber = MyPreferenceManager.getFromSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.LASTUPDATEDPHOTONUMBER).toInt()
        lastUpdatedPhotoNumber++
        val bitmap: Bitmap?

        //RESIZING THE IMAGE (halves the width, height scaled by the same integer factor)
        val ImageWidth = oldBitmap.width
        val ImageHeight = oldBitmap.height
        // Example: 1000x800 gives a factor of 1000/500 = 2 and a 500x400 result. For odd widths
        // integer division still gives a factor of 2: 1001x800 becomes 500x400.
        val NewWidth = ImageWidth / 2

        // For any positive width the width exceeds half of itself, so this branch is the one
        // taken.
        if (ImageWidth > NewWidth) {
            bitmap = Bitmap.createScaledBitmap(oldBitmap, NewWidth, ImageHeight / (ImageWidth / NewWidth), false)

            val bytes = ByteArrayOutputStream()
            // Compressed as JPEG at quality 70 into memory before being written out.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 70, bytes)

            //SAVING THE IMAGE
            val id = PreferenceManager.getDefaultSharedPreferences(this@SpecialUSerPhotoSelcectActicity).getString("databaseId", "")!!
            Log.e("id,", id + "")
            // The name follows the same id-number.jpg form as the retrieve URL, so the slot value
            // later points at this upload. The file is placed at the root of external storage.
            val file = File(Environment.getExternalStorageDirectory().toString() + File.separator + id + "-" + lastUpdatedPhotoNumber + ".jpg")
            // createNewFile does nothing if the file exists, and FileOutputStream then overwrites
            // its contents.
            file.createNewFile()
            val fo = FileOutputStream(file)
            fo.write(bytes.toByteArray())

            //CLOSING THE OUTPUTSTREAM
            fo.close()

            val filePath = (Environment.getExternalStorageDirectory().toString() + File.separator + id + "-"
                    + lastUpdatedPhotoNumber + ".jpg")





            // The counter is saved before any upload, so a number is never handed out twice, even
            // if the upload fails or is abandoned.
            MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.LASTUPDATEDPHOTONUMBER, lastUpdatedPhotoNumber.toString() + "")
            recentUpdatedPhotosArray[index] = lastUpdatedPhotoNumber.toString() + ""

            // Picking twice for one slot queues both files; the list only grows until it is reset.
            photosPathesList.add(file)
            photoIndex.add(lastUpdatedPhotoNumber.toString() + "")
            updatehappend = true
        } else {
            bitmap = null
        }

        Log.e("edited Image", bitmap!!.width.toString() + "")

        return bitmap
    }

    /**
     * Sends one multipart POST to uploadFileURL with the file and "userid". The response is parsed
     * only to check that it is JSON; its fields are not read.
     */
    private fun uploadToServer(filePath: File, dpID: String, index: Int) {

        val multipartRequest = SimpleMultiPartRequest(Request.Method.POST, APIConstants.uploadFileURL, Response.Listener<String> { response ->
            Log.e("Response", response)
            try {
                val jsonObj = JSONObject(response)
                // The name list is sent once every picked file has been uploaded, in whatever
                // order the responses arrive.
                if (++uploadedCount == photosPathesList.size) {

                    // Passing "" for from makes the name request take its final branch: a dialog
                    // for new users, or a toast in edit mode.
                    uploadPhotoNames(recentUpdatedPhotosArray, "" )

                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog?.dismiss()
                Toast.makeText(this@SpecialUSerPhotoSelcectActicity, "Json error: " + e.message, Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error -> progressDialog?.dismiss(); Toast.makeText(this@SpecialUSerPhotoSelcectActicity, error.message, Toast.LENGTH_LONG).show() })


        // An empty header map is set before the request is queued.
        multipartRequest.setHeaders(java.util.HashMap<String, String>())
        Log.e("current path", filePath.absolutePath)

        multipartRequest.addFile("file", filePath.absolutePath)

        multipartRequest.addStringParam("userid", dpID)

        VolleySingleton.certName = "photo"

        // The request goes on the shared Volley queue and its listeners run on the main thread.
        VolleySingleton.getInstance(this@SpecialUSerPhotoSelcectActicity).requestQueue.add(multipartRequest)

    }

    /**
     * Joins the non-empty entries of recentUpdatedPhotosArray with a trailing '-' each, so empty
     * slots drop out and later names move up. Example: ["7","","3","",""] gives "7-3-". Every call
     * here passes that same array as photoSlots.
     */
    private fun uploadPhotoNames(photoSlots: Array<String>, from:String) {

        var photoNamesBeforeUpload = ""

        for (photoName in recentUpdatedPhotosArray) {
            if (photoName != "") {
                photoNamesBeforeUpload += photoName + "-"
            }

        }
        Log.e("photoNamesBeforeUpload", photoNamesBeforeUpload)

        // The joined string is stored locally before the server replies, so USER_PHOTOS changes
        // even if the request then fails.
        MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.USER_PHOTOS, "")
        MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.USER_PHOTOS, photoNamesBeforeUpload)

        val userId = MyPreferenceManager.getFromSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.DATABASE_ID)

        val token = MyPreferenceManager.getFromSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.RTOKEN)



        // Payload fields are token, userId, langId (the device language code, for example "en")
        // and photoStr. The whole JSON string is encrypted before sending.
        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("userId", userId)
        jsonObject.put("langId", Locale.getDefault().language)
        jsonObject.put("photoStr", photoNamesBeforeUpload)
        val strInJson = jsonObject.toString()
        uploadPhotoNamesRequest(DataEncryption.encrypt(strInJson), from)



    }

    /**
     * Both callbacks dismiss the progress dialog first. A success reply is decrypted and parsed,
     * and only code "200" counts as success.
     */
    private fun uploadPhotoNamesRequest(encryptedJSONObject: String, from: String) {
        BusinessController.getInstance(this@SpecialUSerPhotoSelcectActicity).phtoRequest(this@SpecialUSerPhotoSelcectActicity,
                encryptedJSONObject,
                object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {

                        progressDialog?.dismiss()
                        Log.e("response", DataEncryption.decrypt(responseData))
                        val decodedResponse = DataEncryption.decrypt(responseData)
                        val responseJson = JSONObject(decodedResponse)
                        Log.e("call response", responseJson.toString())

                        val responseCode = responseJson.getString("code")
                        if (responseCode == "200") {
                            // A successful save also stores the package id "10".
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUSerPhotoSelcectActicity, Constants.PACKAGE_ID, "10")
                            val searchIntent = Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java)

                            // A delete closes this screen and opens the search screen after its
                            // toast.
                            if(from == "delete") {

                                TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R
                                        .string.photo_deleted), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                                finish();
                                startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))



                            }else if(from == "set"){
                                TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R
                                        .string.photo_set_as_profile), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()



                            }else {

                                // New users see the premium dialog and leave on OK; edit mode
                                // shows a toast and leaves at once.
                                if (fromEdit != "fromEdit") {
                                    LovelyStandardDialog(this@SpecialUSerPhotoSelcectActicity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                                            .setTopColorRes(R.color.green_color)
                                            .setButtonsColorRes(R.color.green_color)
                                            .setIcon(R.mipmap.membership_pro)
                                            .setTitle(R.string.Congratulations)
                                            .setMessage(R.string.you_are_now_premium)
                                            .setPositiveButton(android.R.string.ok) {
                                                startActivity(searchIntent)
                                                finish()
                                            }
                                            .show()

                                } else {
                                    TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.photo_edited), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                                    startActivity(Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java))
                                    finish()
                                }
                            }

                        } else {
                            TastyToast.makeText(applicationContext, "Error uploading photos !", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                        }
                    }

                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        progressDialog?.dismiss()
                        // While offline the user is asked to check the connection; else the error is logged and shown.
                        if (!Utils.haveNetworkConnection(this@SpecialUSerPhotoSelcectActicity)) {
                            TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            return
                        }
                        Log.e("Error", responseStr)
                        TastyToast.makeText(this@SpecialUSerPhotoSelcectActicity, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    }
                }
        )
    }


    /**
     * Returns true only when both permissions are already granted. Otherwise it asks for them and
     * returns false, and the caller's action is not resumed here once the user answers.
     */
    private fun checkStoragePermission(storgePermission: Array<String>): Boolean {
        if (!Utils.hasPermissions(this, *storgePermission)) {
            Utils.requestPermissions(this,
                    Constants.REQUEST_STORAGE, *storgePermission)
        } else {
            return true
        }


        return false
    }

    override fun onBackPressed() {
        val searchIntent = Intent(this@SpecialUSerPhotoSelcectActicity, SoecialUserSearchActivity::class.java)

        // Mirrors the empty-submit case: outside edit mode with nothing picked, the premium dialog
        // shows before leaving.
        if (fromEdit != "fromEdit" && photosPathesList.isEmpty()) {
            LovelyStandardDialog(this@SpecialUSerPhotoSelcectActicity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                    .setTopColorRes(R.color.green_color)
                    .setButtonsColorRes(R.color.green_color)
                    .setIcon(R.mipmap.membership_pro)
                    .setTitle(R.string.Congratulations)
                    .setMessage(R.string.you_are_now_premium)
                    .setPositiveButton(android.R.string.ok) {
                        startActivity(searchIntent)
                        finish()
                    }
                    .show()
        } else {
            // New lists replace the shared ones, so queued files are dropped from the queue,
            // though they stay on disk.
            photosPathesList = ArrayList()
            photoIndex = ArrayList()
            startActivity(searchIntent)
            finish()
        }
    }

    override fun onDestroy() {
        // Resetting here keeps the next instance from uploading files picked in this one.
        photosPathesList = ArrayList()
        photoIndex = ArrayList()

        super.onDestroy()
    }

}
