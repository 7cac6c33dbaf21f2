package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/** One prediction of the places service: the place's id and its text. */
data class Prediction(val placeId: String, val description: String)
