/*
 * Builds Volley string requests for the web service and queues them on VolleySingleton, tagged
 * with the command's name. sendRequest stores the context in the shared _context field, then
 * routes to postRequest or getRequest by method. Both of those read that field when queuing, so a
 * call made before any sendRequest builds a request but never queues it. Results reach
 * ApisCallback through onConnectionSuccess with the raw response string, or through onServerError
 * with a message.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import android.content.Context
import android.net.Uri
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.error.AuthFailureError
import com.android.volley.error.VolleyError
import com.android.volley.request.StringRequest
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.cydelia.dalilk.R

object ServerController {


    /**
     * Overwritten by every sendRequest call, so the latest caller's context is the one used to
     * queue requests and to load the error text.
     */
    internal var _context: Context? = null

    fun sendRequest(context: Context, commandType: CommandTypes?, urlStr: String?, params: Map<String?, String?>, headerParams: Map<String?, String?>, method: MethodTypes, apisCallback: ApisCallback?) {
        try {
            _context = context
            // A request with a null command, callback or URL is skipped silently for either
            // method, and no error is reported for it.
            if (method === MethodTypes.POST) {
                if (commandType != null && apisCallback != null && urlStr != null)
                    postRequest(commandType, urlStr, params as Map<String, String>, headerParams as Map<String, String>, apisCallback)

                Log.d("volleyParams","sendRequest" )
            } else if (method === MethodTypes.GET && apisCallback != null && commandType != null && urlStr != null) {

                getRequest(commandType, urlStr, params as Map<String, String>, apisCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception thrown while building or dispatching a request reaches the callback as
            // its toString text.
            apisCallback!!.onServerError(commandType!!, e.toString())
        }

    }

    fun postRequest(commandType: CommandTypes?, requestUrl: String, params: Map<String, String>, headerParams: Map<String, String>, apisCallback: ApisCallback?) {


        try {


            // The listener forwards only non-null responses, and the error listener only errors
            // that carry a message. An error with a null message therefore reaches the callback
            // only through deliverError below.
            val request = object : StringRequest(Request.Method.POST, requestUrl, Response.Listener { response ->
                if (apisCallback != null && commandType != null && response != null)
                    apisCallback.onConnectionSuccess(commandType, response)

            }, Response.ErrorListener {error->
                if (apisCallback != null && commandType != null  && error!=null && error.message!=null) {
                    apisCallback.onServerError(commandType, error.message!!)
                }
            }
            ) {


                @Throws(AuthFailureError::class)
                override fun getParams(): Map<String, String> {
                    Log.e("volleyParams", "" + params)
                    return params
                }

                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    return headerParams
                }

                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return super.parseNetworkResponse(response)
                }

                override fun getParamsEncoding(): String {
                    return super.getParamsEncoding() }

                override  fun deliverError(error: VolleyError?){
                    super.deliverError(error)
                    // super.deliverError has already run the error listener above. For an error
                    // with a message, onServerError is therefore invoked twice: first with the
                    // message, then with error.toString().
                    apisCallback!!.onServerError(commandType!!, error.toString())

                }

                override fun deliverResponse(response: String?) {
                    super.deliverResponse(response)
                }



            }



            // With zero retries, a failed request is delivered as an error once and never resent.
            request.setRetryPolicy(DefaultRetryPolicy(0, 0, 1f))

            if (_context != null && commandType != null && commandType.name != null)
                VolleySingleton.getInstance(_context!!).addToRequestQueue(request, commandType.name)

        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback message is the localized error_server string, and reading it needs
            // _context to be set.
            apisCallback!!.onServerError(commandType!!, _context!!.getString(R.string.error_server))
        }

    }


    fun getRequest(commandType: CommandTypes?, requestUrl: String, params: Map<String, String>, apisCallback: ApisCallback?) {

        // Volley sends getParams only in a request body, so a GET carries them in its URL.
        val request = object : StringRequest(Request.Method.GET, Uri.parse(requestUrl).buildUpon().apply { params.forEach { (k, v) -> appendQueryParameter(k, v) } }.toString(), Response.Listener { response ->
            if (apisCallback != null && commandType != null && response != null)
                apisCallback.onConnectionSuccess(commandType, response)
        }, Response.ErrorListener { error->
            if (apisCallback != null && commandType != null  && error!=null && error.message!=null) {
                apisCallback.onServerError(commandType, error.message!!)
            }
        }
        ) {



            override fun getParams(): Map<String, String> {
                Log.d("getParams", params.toString())

                return params
            }
            override fun getParamsEncoding(): String {
               return super.getParamsEncoding() }

            // Unlike postRequest, this reports the fixed error_server text rather than the Volley
            // error, after super has already run the error listener.
            override  fun deliverError(error: VolleyError?){
                super.deliverError(error)
                apisCallback!!.onServerError(commandType!!, _context!!.getString(R.string.error_server))


            }

        }


        // The request is queued only once sendRequest has set _context. The command-name tag lets
        // VolleySingleton.cancelPendingRequests(name) cancel it.
        if (_context != null && commandType != null && commandType.name != null)
            VolleySingleton.getInstance(_context!!).addToRequestQueue(request, commandType.name)

    }


    enum class MethodTypes {
        POST,
        GET
    }
}
