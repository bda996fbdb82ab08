/*
 * RxJava Function that turns a fetched collection into a CollectionFragment.
 */
package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionFragment

internal class HomeActivityFetchAndOpenCollection1(
        private val collectionId: Long
) : Function<Collection, CollectionFragment> {
    /**
     * Ignores the Collection and builds the fragment from the stored id only.
     */
    override fun apply(it: Collection) = CollectionFragment.newInstance(collectionId)
}
