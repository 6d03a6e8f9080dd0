package net.dalrolix.world.numberbook.activities.ui.utils

/**
 * An entry of a result screen's names list.
 */
class Contact
