// Stands in for VolleyPlus's com.android.volley.error.AuthFailureError (library not served here):
// the served Volley 1.2.1 AuthFailureError under VolleyPlus's package name. The app only names it
// in @Throws on getParams/getHeaders.
package com.android.volley.error;

public class AuthFailureError extends com.android.volley.AuthFailureError {
}
