// Stands in for VolleyPlus's com.android.volley.request.StringRequest (library not served here).
// It is the served Volley 1.2.1 toolbox.StringRequest; errors reach deliverError as
// com.android.volley.error.VolleyError, the type the app's overrides take.
package com.android.volley.request;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;

public class StringRequest extends com.android.volley.toolbox.StringRequest {

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /** The served queue reports errors here; they are handed on as the app's error type. */
    @Override
    public void deliverError(com.android.volley.VolleyError error) {
        deliverError(error instanceof VolleyError ? (VolleyError) error : new VolleyError(error));
    }

    /** Calls the error listener. */
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }
}
