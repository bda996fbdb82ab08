/*
 * Builds the brand's product from resources and keeps one ProductApiClient for it. The client is
 * created lazily on first use of brandedProductApiClient, so all callers share its my-list cache.
 */
package tv.vhx.branded

import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient

/**
 * The brand's product: its API id and its colour, from the brand's settings.
 */
data class BrandedProduct(val id: Long, val color: Int)

object BrandedManager {
    /**
     * Reads the resources again on each call.
     */
    fun getBrandedProduct() = VHXApplication.getContext().let {
        BrandedProduct(it.resources.getInteger(R.integer.branded_product_id).toLong(), ContextCompat.getColor(it, R.color.branded_color))
    }
}

private val brandedProductApiClientInstance by lazy { VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()) }

val VimeoOTTApiClient.brandedProductApiClient: VimeoOTTApiClient.ProductApiClient
    get() = brandedProductApiClientInstance
