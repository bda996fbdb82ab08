package tv.vhx.api.models.customer

/**
 * A customer's subscription status: ACTIVE, NONE or NEED_RENEW.
 */
data class CustomerStatus(val status: String)
