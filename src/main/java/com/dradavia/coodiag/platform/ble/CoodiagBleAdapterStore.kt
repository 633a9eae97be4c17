/*
 * Remembers one adapter, its address and name, in private shared preferences so later starts can
 * recognise it by address.
 */
package com.dradavia.coodiag.platform.ble

import android.content.Context
import com.dradavia.coodiag.core.adapter.AdapterCandidate

/**
 * The last BLE adapter that connected and passed the ELM327 set-up, kept across app starts.
 */
object CoodiagBleAdapterStore {
    private const val PREFS = "coodiag_ble_adapter"
    private const val KEY_ADDRESS = "address"
    private const val KEY_ORIGINAL_NAME = "original_name"

    data class RememberedAdapter(
        val address: String,
        val originalName: String?
    )

    /**
     * A missing or blank address means nothing is remembered and gives null; the name may still be
     * null.
     */
    fun load(context: Context): RememberedAdapter? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val address = prefs.getString(KEY_ADDRESS, null)?.takeIf { it.isNotBlank() } ?: return null
        return RememberedAdapter(address, prefs.getString(KEY_ORIGINAL_NAME, null))
    }

    /**
     * Candidates without an address are not saved; a missing original name falls back to the
     * display name.
     */
    fun save(context: Context, candidate: AdapterCandidate) {
        val address = candidate.address ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ADDRESS, address)
            .putString(KEY_ORIGINAL_NAME, candidate.originalName ?: candidate.displayName)
            .apply()
    }

    /**
     * Compares addresses ignoring case; false when nothing is stored or the candidate has no
     * address.
     */
    fun matches(context: Context, candidate: AdapterCandidate): Boolean {
        val remembered = load(context) ?: return false
        return candidate.address?.equals(remembered.address, ignoreCase = true) == true
    }
}
