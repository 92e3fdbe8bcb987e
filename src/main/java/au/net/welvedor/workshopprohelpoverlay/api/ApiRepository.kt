/*
 * Fetches a product's software version as raw text through ApiService and maps HTTP failures and
 * exceptions to null. The default constructor argument calls NetworkModule.api(), so
 * NetworkModule.init must run first or construction throws.
 */
package au.net.welvedor.workshopprohelpoverlay.api

import android.util.Log

class ApiRepository(
    private val api: ApiService = NetworkModule.api()
) {
    private val TAG = "ApiRepository"

    suspend fun fetchVersion(productId: Int): String? {
        return try {
            val response = api.getSoftwareVersion(productId)
            Log.d(TAG, "fetchVersion: response.isSuccessful = ${response.isSuccessful}")

            if (response.isSuccessful) {
                                                                                    // Read raw body exactly once and convert to String
                val rawResponse = response.body()?.string() ?: "" // Raw response
                Log.d(TAG, "fetchVersion: rawResponse = $rawResponse")
                rawResponse

            } else null.also { Log.d(TAG, "fetchVersion: rawResponse = null") }
        } catch (e: Exception) {
            Log.e(TAG, "fetchVersion: ${e.stackTraceToString()}")
            null.also { Log.d(TAG, "fetchVersion: rawResponse = null") }
        }
    }
}
