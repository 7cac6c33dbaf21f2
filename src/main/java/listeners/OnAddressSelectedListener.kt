package listeners

import android.location.Address

/** Receives the address that was picked in the address search: its text and coordinates. */
interface OnAddressSelectedListener {
    fun onAddressSelected(details: Address)
}
