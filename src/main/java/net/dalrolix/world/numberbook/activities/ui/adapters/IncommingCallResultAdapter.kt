package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.widget.ArrayAdapter

import java.util.ArrayList

/**
 * The names list of the incoming-call overlay: one row of the given layout per name. The layout's
 * root is the TextView that shows the name.
 */
class IncommingCallResultAdapter(context: Context, resource: Int, names: ArrayList<String>) : ArrayAdapter<String>(context, resource, names)
