package tv.vhx.inapp

import android.app.Activity
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse

/**
 * The subscription handler of Amazon appstore installs. Its purchasing listener keeps the latest
 * user data, product data and receipts that the store sends.
 */
class AmazonSubscriptionHandler(activity: Activity) : SubscriptionHandler(activity) {

    companion object {
        var userData: UserData? = null
            private set
        var productData: Map<String, Product> = emptyMap()
            private set
        var receipts: List<Receipt> = emptyList()
            private set

        private val purchasingListener = object : PurchasingListener {
            override fun onUserDataResponse(response: UserDataResponse) {
                if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) userData = response.userData
            }

            override fun onProductDataResponse(response: ProductDataResponse) {
                if (response.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) productData = response.productData
            }

            override fun onPurchaseResponse(response: PurchaseResponse) {
                if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) receipts = receipts + response.receipt
            }

            // The home screen asks for the whole history, so the receipts replace the kept ones.
            override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
                if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) receipts = response.receipts
            }
        }

        fun getAmazonPurchasingListener(): PurchasingListener = purchasingListener
    }
}
