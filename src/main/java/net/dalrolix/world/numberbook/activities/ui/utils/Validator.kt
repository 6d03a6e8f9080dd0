package net.dalrolix.world.numberbook.activities.ui.utils

import android.util.Patterns

object Validator {

    /**
     * Returns "" for a valid e-mail address, else the reason it is not.
     */
    fun validateEmail(email: String): String {
        return if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) "" else "invalid email"
    }
}
