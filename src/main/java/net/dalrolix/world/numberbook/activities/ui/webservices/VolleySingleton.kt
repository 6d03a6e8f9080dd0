/*
 * Keeps one process-wide Volley request queue and adds tagged requests to it, and can build an SSL
 * socket factory that trusts a single certificate from raw resources. getInstance must run first:
 * it stores the context in the companion's _context, which both the constructor's queue
 * initializer and the certificate loader read. The first call creates the instance, and later
 * calls only replace the stored context. The queue therefore stays built from the first caller's
 * application context.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.cache.NoCache
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

import net.cydelia.dalilk.R

class VolleySingleton private constructor() {
    /**
     * This runs during construction, so getInstance must already have set _context. The queue
     * Volley.newRequestQueue returns is already started.
     */
    private var mRequestQueue: RequestQueue? = Volley.newRequestQueue(_context!!.applicationContext)


    val requestQueue: RequestQueue
        get() {
            // A queue is built here only when mRequestQueue is null. It has no cache and uses
            // HurlStack with the certificate-based socket factory, and it is started explicitly
            // because a queue built through the RequestQueue constructor does not start itself.
            if (mRequestQueue == null) {
                val network = BasicNetwork(HurlStack(null, VolleySingleton.createSSlSocketFactory()))

                val queue = RequestQueue(NoCache(), network)
                mRequestQueue = queue
                mRequestQueue!!.start()
            }
            return this.mRequestQueue!!
        }

    fun <T> addToRequestQueue(req: Request<T>, tag: String) {


        // An empty tag falls back to TAG. Caching is turned off per request, so every response
        // comes from the network.
        req.setTag(if (TextUtils.isEmpty(tag)) VolleySingleton.TAG else tag)
        req.setShouldCache(false)
        requestQueue.add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {

        // This overload always tags with TAG and leaves the request's caching setting unchanged.
        req.setTag(VolleySingleton.TAG)
        requestQueue.add(req)
    }

    fun cancelPendingRequests(tag: Any) {
        // Nothing happens when no queue exists. cancelAll cancels every queued request whose tag
        // equals the one given, such as a command name from ServerController.
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var mInstance: VolleySingleton? = null
        var TAG = "tag"
        var certName: String? = null

        //    certificate stream read from the raw resources
        private var caInput: InputStream? = null

        //    context used to open the certificate resources
        private var _context: Context? = null

        fun getInstance(context: Context): VolleySingleton {
            _context = context
            // Only the first call constructs the instance, but every call replaces _context. Later
            // certificate loading uses the most recent context.
            if (mInstance == null) {
                mInstance = VolleySingleton()
            }
            return mInstance as VolleySingleton
        }

        //    in case of image request certificate will be for image request
        private fun createSSlSocketFactory(): SSLSocketFactory? {
            var sslContext: SSLContext? = null
            try {
                val certificateFactory = CertificateFactory.getInstance("X.509")
                // Only the exact, case-sensitive value "photo" selects the image server
                // certificate. Kotlin's equals on a null receiver is false here, so a null
                // certName loads R.raw.cert.
                if (certName.equals("photo", ignoreCase = false)) {
                    caInput = _context!!.resources.openRawResource(R.raw.image_server_cert)
                } else {
                    caInput = _context!!.resources.openRawResource(R.raw.cert)
                }
                var ca: Certificate
                try {
                    ca = certificateFactory.generateCertificate(caInput)
                    println("ca=" + (ca as X509Certificate).subjectDN)
                } finally {
                    // The stream is closed even when parsing fails, and the exception then
                    // propagates to the outer catch.
                    caInput!!.close()
                }

                // Create a KeyStore containing our trusted CAs

                val keyStoreType = KeyStore.getDefaultType()
                val keyStore = KeyStore.getInstance(keyStoreType)
                // Loading with null input creates an empty keystore, so the one certificate added
                // next is its only trusted entry.
                keyStore.load(null, null)
                keyStore.setCertificateEntry("ca", ca)

                // Create a TrustManager that trusts the CAs in our KeyStore
                val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
                val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
                tmf.init(keyStore)

                // Create an SSLContext that uses our TrustManager
                sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, tmf.trustManagers, null)


                // On API level 20 and below, the factory is wrapped in TlsOnlySocketFactory. Newer
                // levels use the context's factory directly.
                return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {

                    TlsOnlySocketFactory(sslContext.socketFactory)

                } else sslContext.socketFactory
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: CertificateException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            }

            // Each caught exception is printed and execution ends here, returning null instead of
            // a factory.
            return null
        }
    }




}
