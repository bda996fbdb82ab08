/*
 * Declares the HTTP endpoints as Retrofit methods that return RxJava Singles. Retrofit builds the
 * implementation from these annotations, and each path is relative to the base URL given to the
 * builder.
 */
package tv.vhx.api.client

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.SegmentSettingsResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.customer.CustomerStatus
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchasesCount
import tv.vhx.api.models.video.Video

/**
 * The API's endpoints, as Retrofit calls them.
 */
interface VimeoOTTApi {

    @GET("segment_settings")
    fun getSegmentSettings(): Single<SegmentSettingsResponse>

    /**
     * Product-scoped paths put the product id before the item id. For example, product 5 and video
     * 9 give products/5/videos/9.
     */
    @GET("products/{product}/videos/{id}")
    fun video(@Path("product") productId: Long, @Path("id") videoId: Long): Single<Video>

    @GET("products/{product}/collections/{id}")
    fun collection(@Path("product") productId: Long, @Path("id") collectionId: Long): Single<Collection>

    @GET("products/{product}/search")
    fun search(@Path("product") productId: Long, @Query("query") query: String): Single<List<Video>>

    @GET("products/{product}/my_list")
    fun myList(@Path("product") productId: Long): Single<List<Video>>

    @GET("me/purchases")
    fun purchases(): Single<List<Purchase>>

    @GET("me/purchases/count")
    fun purchasesCount(): Single<PurchasesCount>

    /**
     * The email is sent as a query parameter, so it is URL-encoded into the request URL.
     */
    @GET("customers/status")
    fun customerStatus(@Query("email") email: String): Single<CustomerStatus>

    /**
     * Both token calls post form fields to the same path. Only the fields differ, and the
     * grant_type defaults let callers pass just the credentials or the refresh token.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun signIn(@Field("email") email: String, @Field("password") password: String,
               @Field("grant_type") grantType: String = "password"): Single<OAuthToken>

    @FormUrlEncoded
    @POST("oauth/token")
    fun refreshToken(@Field("refresh_token") refreshToken: String,
                     @Field("grant_type") grantType: String = "refresh_token"): Single<OAuthToken>
}
