/*
 * Callback that shows a prepared CollectionFragment in the outer step's activity.
 */
package tv.vhx.home

import tv.vhx.collection.CollectionFragment

internal class HomeActivityFetchAndOpenCollection21(
        private val outer: HomeActivityFetchAndOpenCollection2,
        private val fragment: CollectionFragment
): () -> Unit {
    override fun invoke() {
        // Tags the navigation with the collection id as text.
        outer.activity.navigateToFragment(fragment, outer.collectionId.toString())
    }
}
