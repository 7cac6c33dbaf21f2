package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/** The places service's predictions for a text. */
data class AutoCompleteResult(val predictions: List<Prediction>)
