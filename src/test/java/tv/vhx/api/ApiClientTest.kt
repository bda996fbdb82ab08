/*
 * Checks the API client end to end against the stub server, which each test starts before it runs.
 * Calls block on their result, and httpCode turns HTTP failures into status codes. Sign-in stores
 * its token in the preferences, where the authenticated calls pick it up.
 */
package tv.vhx.api

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import tv.vhx.ApiStub
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val product get() = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())

    /**
     * Runs before every test; a second start finds the port taken and ApiStub ignores it.
     */
    @Before
    fun startStub() = ApiStub.start()

    /**
     * Returns 0 when the block succeeds and the status code of an HttpException otherwise; other
     * exceptions still fail the test.
     */
    private fun httpCode(block: () -> Unit) = try {
        block()
        0
    } catch (e: HttpException) {
        e.code()
    }

    private fun signIn(email: String, password: String) {
        VHXApplication.preferences.privateOAuthToken = VimeoOTTApiClient.signIn(email, password).blockingGet()
    }

    @Test
    fun fetchesVideosAndCollectionsById() {
        assertEquals("The Harbour at Dawn", product.video(34).get().blockingGet().title)
        val collection = product.collection(12).get().blockingGet()
        assertFalse(collection.isCategory)
        assertEquals(listOf(34L, 36L), collection.videos.map { it.id })
        // An unknown id gives 404 for videos and collections alike.
        assertEquals(404, httpCode { product.video(99).get().blockingGet() })
        assertEquals(404, httpCode { product.collection(99).get().blockingGet() })
    }

    @Test
    fun searchesTitles() {
        // The lowercase query matches the capitalised title, so matching ignores case; no title
        // contains the second query.
        assertEquals(listOf(34L, 36L), product.search("harbour").blockingGet().map { it.id })
        assertEquals(emptyList<Long>(), product.search("desert").blockingGet().map { it.id })
    }

    @Test
    fun signsInOnlyWithTheRightPassword() {
        assertEquals(1L, VimeoOTTApiClient.signIn("ada@example.com", "lovelace").blockingGet().userId)
        assertEquals(401, httpCode { VimeoOTTApiClient.signIn("ada@example.com", "wrong").blockingGet() })
    }

    @Test
    fun givesEachCustomersStatus() {
        assertEquals("ACTIVE", VimeoOTTApiClient.customerStatus("ada@example.com").blockingGet())
        assertEquals("NEED_RENEW", VimeoOTTApiClient.customerStatus("grace@example.com").blockingGet())
        assertEquals("NONE", VimeoOTTApiClient.customerStatus("nobody@example.com").blockingGet())
    }

    @Test
    fun fetchesMyListAndPurchasesOfTheSignedInUser() {
        // Without a token, the purchases call is refused with 401.
        assertEquals(401, httpCode { VimeoOTTApiClient.PurchaseApiClient.purchases.blockingGet() })
        signIn("ada@example.com", "lovelace")
        val myListManager = VimeoOTTApiClient.brandedProductApiClient.myListManager
        myListManager.refreshMyList().blockingGet()
        assertEquals(listOf(34L, 35L), myListManager.myList.map { it.id })
        assertEquals(1, VimeoOTTApiClient.PurchaseApiClient.purchasesCount.blockingGet())
        assertEquals(listOf("Coastlines"), VimeoOTTApiClient.PurchaseApiClient.purchases.blockingGet().map { it.title })
    }

    @Test
    fun refreshesARefusedAccessTokenAndReportsARefusedRefreshToken() {
        signIn("ada@example.com", "lovelace")
        val token = VHXApplication.preferences.privateOAuthToken!!
        // Only the access token is spoiled and the refresh token stays good, so the call must
        // succeed after a refresh and store a new access token.
        VHXApplication.preferences.privateOAuthToken = token.copy(accessToken = "expired")
        assertEquals(1, VimeoOTTApiClient.PurchaseApiClient.purchasesCount.blockingGet())
        assertNotEquals("expired", VHXApplication.preferences.privateOAuthToken!!.accessToken)

        var reported: String? = null
        RestClient.getInvalidRefreshTokenLiveData().observeForever { reported = it }
        // Now the refresh token is refused too, so the call fails with 401 and the refused refresh
        // token is reported.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("expired", "revoked", 1)
        assertEquals(401, httpCode { VimeoOTTApiClient.PurchaseApiClient.purchasesCount.blockingGet() })
        // Runs queued main-thread work, so a report posted there reaches the observer before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("revoked", reported)
    }
}
