/*
 * Callback that moves the outer step's activity to a prepared CollectionFragment.
 */
package tv.vhx.home

import tv.vhx.collection.CollectionFragment

internal class HomeActivityFetchAndOpenCollectionAndVideo21(
        private val outer: HomeActivityFetchAndOpenCollectionAndVideo2,
        private val fragment: CollectionFragment
) : () -> Unit {
    override fun invoke() {
        // The tag is the collection id, not the video id.
        outer.activity.navigateToFragment(fragment, outer.collectionId.toString())
    }
}
