/*
 * An ArrayAdapter over place predictions for a list or drop-down. getView reuses the stock
 * one-line row and shows each prediction's description in it. updatePredictions replaces the whole
 * contents.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.Prediction

/** Shows each prediction's text, on one line when singleLine, else wrapped whole. */
class PredictionsAdapter(
    context: Context,
    predictions: MutableList<Prediction>,
    private val singleLine: Boolean
) : ArrayAdapter<Prediction>(context, android.R.layout.simple_list_item_1, predictions) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        // super.getView has already set the row's text from the item's toString. That text is
        // replaced here with the description only.
        view.text = getItem(position)!!.description
        view.setSingleLine(singleLine)
        return view
    }

    fun updatePredictions(predictions: List<Prediction>) {
        // With ArrayAdapter's default notifyOnChange, clear and addAll each refresh the view. An
        // empty list leaves the adapter empty.
        clear()
        addAll(predictions)
    }
}
