package com.renvatro.android.smartpanicsNG.domain

import com.renvatro.android.smartpanicsNG.domain.model.TrackingAccount
import com.renvatro.android.smartpanicsNG.domain.tracking.MobileDevice

/** One member on the group map: a tracking account (type 3) or a pet (type 2). */
class GroupMember private constructor(
    val type: Int,
    private val tracking: TrackingAccount?,
    private val pet: MobileDevice?
) {
    constructor(tracking: TrackingAccount) : this(TYPE_TRACKING, tracking, null)

    constructor(pet: MobileDevice) : this(TYPE_PET, null, pet)

    fun getCuentasegumiento(): TrackingAccount? = tracking

    fun getPet(): MobileDevice = pet!!

    companion object {
        const val TYPE_TRACKING = 3
        const val TYPE_PET = 2
    }
}
