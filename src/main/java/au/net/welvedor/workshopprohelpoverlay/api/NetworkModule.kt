/*
 * Builds one process-wide Retrofit ApiService and OkHttpClient, with the client also trusting a
 * bundled CA through TlsCompat. init must be called before api() or okHttp(), which otherwise
 * throw IllegalStateException, and later calls to init return at once.
 */
package au.net.welvedor.workshopprohelpoverlay.api

import android.content.Context
import au.net.welvedor.workshopprohelpoverlay.R
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkModule {
    private const val BASE_URL = "https://api.service.example/"

    @Volatile private var apiService: ApiService? = null
    @Volatile private var retrofit: Retrofit? = null
    @Volatile private var okHttpClient: OkHttpClient? = null

    private val moshi by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }

    fun init(context: Context) {
        val appContext = context.applicationContext
        // Fast path that skips the lock; the Volatile fields make a finished init visible to other
        // threads.
        if (apiService != null) return

        synchronized(this) {
            // Checked again under the lock, so two threads that both pass the first check build
            // the client only once.
            if (apiService == null) {
                val client = TlsCompat.buildClientWithExtraCa(
                    context = appContext,
                    certificateId =  R.raw.sectigo_root_r46
                )
                okHttpClient = client
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()
                // apiService is assigned last, so a non-null value means okHttpClient and retrofit
                // are already set.
                apiService = retrofit!!.create(ApiService::class.java)
            }
        }
    }

    fun api(): ApiService =
        apiService ?: error("NetworkModule is not initialized. Call NetworkModule.init(context) first.")

    fun okHttp(): OkHttpClient =
        okHttpClient ?: error("NetworkModule is not initialized. Call NetworkModule.init(context) first.")
}
