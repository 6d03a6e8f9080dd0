/*
 * Builds form-encoded POST requests to the app's web service and, for two of them, passes the
 * replies on to a UI-side listener. Every request method puts the caller's string into a single
 * form field (j, or filename when deleting an image). Each one sets a form-urlencoded Content-Type
 * header, tags the call as CommandTypes.REGISTER and hands it to ServerController.sendRequest.
 * Most methods give the caller's ApisCallback to ServerController directly. sendContactsData and
 * sendSearchData instead store a BusinessControllerCallback on the instance and pass this
 * controller, so their replies come back through onConnectionSuccess and onServerError and are
 * forwarded from there. getInstance stores a Context in shared companion state, which
 * onServerError needs to load its error message.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.cydelia.dalilk.R

/**
 * Acts as its own ApisCallback so it can receive replies for the requests that pass this to
 * ServerController. Create it through getInstance so that the shared Context used by onServerError
 * is set.
 */
class BusinessController : ApisCallback {

    /**
     * Listener for replies routed through this controller. Only sendContactsData and
     * sendSearchData assign it, and both handlers read it, so it holds whichever listener was set
     * last on this instance. If two such requests are pending on one instance, e.g. contacts with
     * listener A and then search with listener B, both replies reach B.
     */
    var _businessControllerCallback: BusinessControllerCallback? = null
    private val authCommand: CommandTypes? = null

    /**
     * Registration call: wraps body as the form field j and POSTs it to MAIN_ENDPOINT plus
     * REGISTERATIONREQUEST. The reply is delivered to the given apisCallback rather than to this
     * controller's handlers.
     */
    fun sendRegisterationData(context: Context, body: String, apisCallback: ApisCallback) {
        // The URL is the shared MAIN_ENDPOINT prefix plus a path constant for each call; every
        // method except DeleteImage builds it this way.
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.REGISTERATIONREQUEST
        // Request headers handed to ServerController; the form-urlencoded type matches sending the
        // payload as a key/value map rather than as a raw body.
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        // The whole payload travels as one form field named j, so callers must serialise their
        // data into body beforehand. For example, body "abc" becomes the single pair j=abc.
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        // Every request in this class is tagged CommandTypes.REGISTER, whatever its endpoint, so
        // the command type cannot tell replies apart. Replies are told apart only by which
        // callback receives them.
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Contacts upload. Unlike most methods here, its reply is routed through this controller,
     * which forwards it to businessControllerCallback via onConnectionSuccess or onServerError.
     */
    fun sendContactsData(
        context: Context,
        body: String,
        businessControllerCallback: BusinessControllerCallback
    ) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.CONTACTS_REQUEST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        // Stored before the request goes out, so the field is already set when a reply arrives.
        // onConnectionSuccess dereferences it with !!, so it must hold a listener by then.
        _businessControllerCallback = businessControllerCallback
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        // Passes this rather than a caller callback; that is what lets the stored listener receive
        // the result.
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            this
        )
    }

    /**
     * Search request with the same routing as sendContactsData: it stores the listener and passes
     * this controller as the callback. It therefore shares, and overwrites, the single listener
     * field.
     */
    fun sendSearchData(
        context: Context,
        body: String,
        businessControllerCallback: BusinessControllerCallback
    ) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.SEARCH_REQUEST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        // Replaces any listener stored by an earlier contacts or search call on this instance.
        _businessControllerCallback = businessControllerCallback
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            this
        )
    }

    /**
     * Call-search request that uses the caller's apisCallback directly. Unlike sendSearchData it
     * does not touch the stored listener, so it cannot redirect replies of a pending contacts or
     * search call.
     */
    fun sendCallSearchData(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.CALL_SEARCH_REQUEST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * POSTs body as j to the UPGRADE_REQUEST endpoint; the reply goes only to apisCallback.
     */
    fun sendUpgradeData(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.UPGRADE_REQUEST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Sends body as j to the SEND_CODE endpoint with the caller's callback. reSendCode below
     * differs only in its endpoint.
     */
    fun sendVerificationData(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.SEND_CODE
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Same request shape as sendVerificationData, but aimed at RESEND_CODE.
     */
    fun reSendCode(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.RESEND_CODE
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Photo request: body under j, POSTed to PHOTO_REQUEST, with the result going to apisCallback.
     */
    fun phtoRequest(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.PHOTO_REQUEST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Verification step of a profile update, using the verifyUpdate endpoint. It pairs with
     * updateResendRequest, which sends an identical request to verifyResendCode.
     */
    fun updateVerifyRequest(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.verifyUpdate
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Resend counterpart of updateVerifyRequest; only the endpoint path differs.
     */
    fun updateResendRequest(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.verifyResendCode
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Profile update: body under j, sent to updateProfile, with the result going to apisCallback.
     */
    fun sendUpdateRequest(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.updateProfile
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Image deletion differs from every other method in two ways. The URL is deleteImageURL on its
     * own, not appended to MAIN_ENDPOINT, and body is sent as the field filename instead of j.
     */
    fun DeleteImage(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.deleteImageURL
        // Logs the URL and the file name joined together at error level. The request itself still
        // sends them separately, as the URL and a form field.
        Log.e("delete url", url + body)
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        // Here body is taken as a file name, so body "a.jpg" becomes the pair filename=a.jpg.
        _bodyParams["filename"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to the cancelUser endpoint with the caller's callback.
     */
    fun sendValidityCheck(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.cancelUser
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Name search. Unlike sendSearchData, it hands the reply to apisCallback directly.
     */
    fun searchByName(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.searchByName
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Report submission to reportRequest: body under j, reply to apisCallback.
     */
    fun reporting(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.reportRequest
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to loginByNumber; the reply goes to apisCallback.
     */
    fun registerByPhone(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.loginByNumber
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to getVerify, with the reply going to apisCallback.
     */
    fun getVerify(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.getVerify
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to checkCode with the caller's callback.
     */
    fun checkCode(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.checkCode
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Profile completion sent to completeProfile, with the same form-POST shape as the rest.
     */
    fun completeProfile(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.completeProfile
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Sends social registration data to newSocialResult, with body under j.
     */
    fun newSocailRegister(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.newSocialResult
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts to newUpgrade with the same request shape as sendUpgradeData; only the endpoint
     * differs.
     */
    fun newUpgrade(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.newUpgrade
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to renewAction, with the reply going to apisCallback.
     */
    fun renewAction(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.renewAction
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to getclassification. Even this fetch uses POST, like every method here.
     */
    fun getclassification(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.getclassification
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Creates a post by sending body as j to makePost.
     */
    fun makePost(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.makePost
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Fetches posts with a POST to getPosts, so any filter or paging data has to be inside body.
     */
    fun getPosts(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.getPosts
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * addLike and disLike share one request shape and differ only in endpoint: ADD_LIKE versus
     * DISLIKE.
     */
    fun addLike(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.ADD_LIKE
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Counterpart of addLike, aimed at DISLIKE.
     */
    fun disLike(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.DISLIKE
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to UPDATE_POST, with the reply going to apisCallback.
     */
    fun updatePost(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.UPDATE_POST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts a comment to ADDCOMMENT. getComments, deletePost and deleteComment below use the same
     * shape, each with its own endpoint.
     */
    fun addComment(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.ADDCOMMENT
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to GETCOMMENTS; the reply reaches apisCallback as a string.
     */
    fun getComments(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.GETCOMMENTS
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to DELETEPOST with the caller's callback.
     */
    fun deletePost(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.DELETEPOST
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Posts body as j to DELETEComment with the caller's callback.
     */
    fun deleteComment(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.DELETEComment
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Fetches a single post by POSTing body as j to GETPOSTBYID.
     */
    fun getPostById(context: Context, body: String, apisCallback: ApisCallback) {
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.GETPOSTBYID
        val _params: MutableMap<String?, String?> = HashMap()
        _params["Content-Type"] = "application/x-www-form-urlencoded"
        val _bodyParams: MutableMap<String?, String?> = HashMap()
        _bodyParams["j"] = body
        val methodTypes = ServerController.MethodTypes.POST
        ServerController.sendRequest(
            context,
            CommandTypes.REGISTER,
            url,
            _bodyParams,
            _params,
            methodTypes,
            apisCallback
        )
    }

    /**
     * Called for requests that passed this as the callback, which here means sendContactsData and
     * sendSearchData. It logs the raw reply and forwards it to the stored listener.
     */
    override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) {
        Log.e("volly", " response $responseStr")
        // Only REGISTER is handled, and any other type produces no callback. Since every request
        // here is tagged REGISTER, every reply arriving here takes that branch.
        when (commandType) {
            // An empty reply counts as a failure. For example, responseStr "" skips
            // onRequestFinished and goes to onWsError with that empty string.
            CommandTypes.REGISTER -> if (!TextUtils.isEmpty(responseStr)) {
                // A non-empty reply is first offered as a success; anything thrown while the
                // listener handles it is caught below.
                try {
                    Log.e("volly", " success $responseStr")
                    _businessControllerCallback!!.onRequestFinished(commandType, responseStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The listener receives the same raw reply again as an error. So when its own
                    // onRequestFinished throws, it gets onRequestFinished first and then
                    // onWsError.
                    _businessControllerCallback!!.onWsError(commandType, responseStr)
                }
            } else {
                // On the empty-reply path the listener gets onWsError with the empty string, not a
                // readable message.
                _businessControllerCallback!!.onWsError(commandType, responseStr)
            }
            else -> {
            }
        }
    }

    /**
     * Server failures discard the raw response and report the localized error_server string
     * instead.
     */
    override fun onServerError(commandType: CommandTypes, responseStr: String) {
        Log.e("error", "onServerError")
        // Both the stored listener and the companion Context must be present. If getInstance was
        // never called or no listener was stored, the error is only logged and no callback fires.
        if (_businessControllerCallback != null && _context != null) {
            // Loads the message with the Context from the most recent getInstance call, which all
            // instances share.
            _businessControllerCallback!!.onWsError(
                commandType,
                _context!!.getString(R.string.error_server)
            )
        }
    }

    /**
     * Holds state shared by all instances. The _context here is the one onServerError reads,
     * because no instance property of that name exists.
     */
    companion object {
        private var _context: Context? = null
        /**
         * Inside instance members, the instance property of the same name takes precedence. The
         * handlers above therefore read the instance field, not this one.
         */
        private var _businessControllerCallback: BusinessControllerCallback? = null
        /**
         * Stores context in the companion and returns a new controller on each call. Instances are
         * therefore not shared, but the Context is: each call replaces the one onServerError uses,
         * including for controllers created earlier.
         */
        fun getInstance(context: Context): BusinessController {
            _context = context
            return BusinessController()
        }
    }
}
