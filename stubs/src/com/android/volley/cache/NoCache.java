// Stands in for VolleyPlus's com.android.volley.cache.NoCache (library not served here):
// the served Volley 1.2.1 toolbox.NoCache (a Cache that keeps nothing) under VolleyPlus's package.
package com.android.volley.cache;

public class NoCache extends com.android.volley.toolbox.NoCache {
}
