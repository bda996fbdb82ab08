/*
 * Searches the product named in its arguments when the keyboard's search action fires, and keeps
 * the last results in a field. The results are drawn into the list whenever a view exists, so
 * results that arrive before the view are shown by onViewCreated.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedProduct
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog

class SearchFragment : BaseFragment() {

    private var results: List<Video> = emptyList()

    /**
     * Rebuilt from the arguments on each access; requireArguments throws if the fragment was made
     * without newInstance.
     */
    private val product
        get() = BrandedProduct(requireArguments().getLong(ARG_PRODUCT_ID), requireArguments().getInt(ARG_COLOR))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false).apply {
            findViewById<TextView>(R.id.screen_title).visibility = View.GONE
            findViewById<EditText>(R.id.screen_query).apply {
                visibility = View.VISIBLE
                // Returns true, consuming the event, only for the search action; other actions
                // fall through to the default handling.
                setOnEditorActionListener { field, actionId, _ ->
                    (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(field.text.toString()) }
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showResults()
    }

    /** Lists the videos whose titles match; the results wait for the view when it is not made yet. */
    fun search(query: String) {
        // The query is sent as typed. On error it is only logged and the earlier results stay.
        // Each answer replaces results, whichever query it belongs to.
        VimeoOTTApiClient.product(product).search(query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                results = it
                showResults()
            }) { debugLog("[ERROR] Search: ${it.message}") }
            .addToContainer(disposables)
    }

    private fun showResults() {
        view?.findViewById<ListView>(R.id.screen_list)?.let { showVideos(it, results) }
    }

    companion object {
        private const val ARG_PRODUCT_ID = "Search.productId"
        private const val ARG_COLOR = "Search.color"

        /**
         * The id and colour are what product reads back to build the BrandedProduct.
         */
        fun newInstance(productId: Long, color: Int) = SearchFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_PRODUCT_ID, productId)
                putInt(ARG_COLOR, color)
            }
        }
    }
}
