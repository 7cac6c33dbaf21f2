/*
 * A fragment shows an address field above a list of place predictions. Typing is debounced by 500
 * ms before PlacesApi autocomplete is queried, and the results fill the adapter. Tapping a row
 * looks up the placeId at that position in the stored autoCompleteResult, fetches place details
 * and hands them to the listener set through setListener. Failed lookups show a connection-error
 * toast, but only while the fragment is still added.
 */
package com.renvatro.android.smartpanicsNG.features.common.searchaddress

import adapters.PredictionsAdapter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.renvatro.android.Aura.R
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.AutoCompleteResult
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.Prediction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.OnAddressSelectedListener
import places.PlacesApi

class SearchAddressActivity : Fragment() {

    private lateinit var predictionsList: ListView
    private lateinit var addressInput: AppCompatEditText
    private var autoCompleteResult: AutoCompleteResult? = null
    private var listener: OnAddressSelectedListener? = null
    private lateinit var adapter: PredictionsAdapter
    private var inputText = ""
    /**
     * Set to the query of the last successful autocomplete; it is cleared each time the view is
     * created.
     */
    private var lastSearchText = ""
    private val predictions = mutableListOf<Prediction>()
    /**
     * Starts as an empty Job so the first keystroke can cancel it safely; each later edit replaces
     * it with a new delayed search.
     */
    private var debounceJob: Job = Job()

    fun setListener(listener: OnAddressSelectedListener) { this.listener = listener }

    companion object {
        private val logTag = SearchAddressActivity::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.search_address, container, false)
        lastSearchText = ""
        predictionsList = view.findViewById(R.id.listPredictions)
        addressInput = view.findViewById(R.id.inputAddress)
        predictionsList.setDividerHeight(1)
        predictionsList.setOnItemClickListener { _, _, position, _ ->
            try {
                // The position indexes autoCompleteResult, whose predictions are the same ones
                // given to the adapter. A null result or an out-of-range index is caught and only
                // logged.
                loadPlaceDetails(autoCompleteResult!!.predictions[position].placeId)
            } catch (e: Exception) {
                Log.d(logTag, "Exception: ${e.message}")
            }
        }
        addressInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // For example, typing "ma" and then "mai" within 500 ms cancels the first job, so only
            // "mai" is searched. Blank text cancels the job without searching and leaves the old
            // predictions shown.
            override fun afterTextChanged(s: Editable) {
                inputText = s.toString()
                debounceJob.cancel()
                if (!inputText.isBlank()) {
                    debounceJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(500)
                        searchAddress(inputText)
                    }
                }
            }
        })
        adapter = PredictionsAdapter(requireContext(), predictions, false)
        predictionsList.adapter = adapter
        return view
    }

    private fun searchAddress(query: String) {
        // A null result counts as failure. The isAdded check keeps requireContext from throwing
        // once the fragment is detached.
        PlacesApi.fetchAutocomplete(query) { auto ->
            if (auto != null) {
                lastSearchText = query
                autoCompleteResult = auto
                adapter.updatePredictions(auto.predictions)
            } else if (isAdded) {
                Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun loadPlaceDetails(placeId: String) {
        PlacesApi.fetchPlaceDetails(placeId) { details ->
            if (listener != null && details != null) {
                listener!!.onAddressSelected(details)
            } else if (isAdded) {
                Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show()
            }
        }
    }
}
