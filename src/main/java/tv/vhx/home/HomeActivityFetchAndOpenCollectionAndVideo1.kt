/*
 * RxJava Function that maps a fetched collection to a CollectionFragment that also targets one
 * video.
 */
package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionFragment

internal class HomeActivityFetchAndOpenCollectionAndVideo1(
        private val collectionId: Long,
        private val videoId: Long
) : Function<Collection, CollectionFragment> {
    override fun apply(it: Collection): CollectionFragment {
        // The fetched Collection is unused, and both ids come from the constructor.
        return CollectionFragment.newInstance(collectionId, videoId)
    }
}
