/*
 * Declares the one Retrofit endpoint: the product id fills the path segment, and the body comes
 * back unparsed as a ResponseBody.
 */
package au.net.welvedor.workshopprohelpoverlay.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiService {

    @GET("Home/getSoftwareVersion/{productId}")
    suspend fun getSoftwareVersion(@Path("productId") productId: Int): Response<ResponseBody>
}
