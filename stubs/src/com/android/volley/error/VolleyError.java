// Stands in for VolleyPlus's com.android.volley.error.VolleyError (library not served here).
// It is a com.android.volley.VolleyError of the served Volley 1.2.1, so the served listeners and
// dispatcher take it; it carries the error the served Volley reported.
package com.android.volley.error;

public class VolleyError extends com.android.volley.VolleyError {

    private final com.android.volley.VolleyError original;

    /** Wraps an error reported by the served Volley; message and text stay those of the original. */
    public VolleyError(com.android.volley.VolleyError original) {
        super(original.networkResponse);
        this.original = original;
        initCause(original);
    }

    @Override
    public String getMessage() {
        return original.getMessage();
    }

    @Override
    public String toString() {
        return original.toString();
    }
}
