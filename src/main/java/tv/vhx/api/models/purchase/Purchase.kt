/*
 * A purchase, and the count response that purchasesCount unwraps.
 */
package tv.vhx.api.models.purchase

data class Purchase(
    val id: Long,
    val title: String
)

data class PurchasesCount(val count: Int)
