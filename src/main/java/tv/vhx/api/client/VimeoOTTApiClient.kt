/*
 * Groups API access by scope: top-level calls, purchase calls, and per-product clients that build
 * the product id into each request. Each network method returns a Single from RestClient.api, and
 * no request runs until it is subscribed.
 */
package tv.vhx.api.client

import io.reactivex.Single
import tv.vhx.api.RestClient
import tv.vhx.api.client.local.OfflineContentApi
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedProduct

object VimeoOTTApiClient {

    val publicApi: VimeoOTTApi
        get() = RestClient.api

    private val offlineContentApi = OfflineContentApi()

    fun getOfflineContentApi() = offlineContentApi

    fun clearOfflineContent() = offlineContentApi.clear()

    /**
     * Creates a new ProductApiClient on every call, each with its own empty my-list cache.
     */
    fun product(product: BrandedProduct) = ProductApiClient(product.id)

    fun signIn(email: String, password: String) = RestClient.api.signIn(email, password)

    fun customerStatus(email: String) = RestClient.api.customerStatus(email).map { it.status }

    object PurchaseApiClient {
        val purchasesCount: Single<Int>
            get() = RestClient.api.purchasesCount().map { it.count }

        val purchases: Single<List<Purchase>>
            get() = RestClient.api.purchases()
    }

    class ProductApiClient(private val productId: Long) {

        val myListManager = MyListManager()

        /**
         * Wrapped in ItemRequest, so the Single is only created when get is called.
         */
        fun video(videoId: Long) = ItemRequest { RestClient.api.video(productId, videoId) }

        fun collection(collectionId: Long) = ItemRequest { RestClient.api.collection(productId, collectionId) }

        fun search(query: String) = RestClient.api.search(productId, query)

        inner class MyListManager {
            var myList: List<Video> = emptyList()
                private set

            // The cached list changes only on a successful fetch; after an error the previous list
            // stays.
            fun refreshMyList(): Single<List<Video>> = RestClient.api.myList(productId).doOnSuccess { myList = it }
        }
    }

    class ItemRequest<T>(private val request: () -> Single<T>) {
        fun get(): Single<T> = request()
    }
}
