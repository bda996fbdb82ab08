/*
 * Token pair and user id returned by oauth/token.
 */
package tv.vhx.api.models.authentication

data class OAuthToken(
    val accessToken: String,
    val refreshToken: String,
    val userId: Long
)
