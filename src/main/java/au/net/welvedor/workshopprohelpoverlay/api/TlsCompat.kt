/*
 * Creates an OkHttpClient whose TLS accepts a server chain trusted by either the system CAs or one
 * certificate from a raw resource. buildClientWithExtraCa loads both trust managers and combines
 * them in CompositeX509TrustManager. It then installs that composite in an SSLContext and hands
 * both the socket factory and the composite to OkHttp.
 */
package au.net.welvedor.workshopprohelpoverlay.api

import android.content.Context
import androidx.annotation.RawRes
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

object TlsCompat {
    fun buildClientWithExtraCa(context: Context, @RawRes certificateId: Int): OkHttpClient {
        try {
            val defaultTm = systemDefaultTrustManager()
            val extraTm = trustManagerFromRawCert(context, certificateId)
            val composite = CompositeX509TrustManager(defaultTm, extraTm)

            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered; OkHttp later gets this same
            // composite, so its certificate checks agree with the socket factory.
            sslContext.init(null, arrayOf(composite), SecureRandom())

            val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }

            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .sslSocketFactory(sslContext.socketFactory, composite)
                .build()
        } catch (e: Exception) {
            // A failure in any step, such as an unreadable resource or a missing trust manager,
            // surfaces as one RuntimeException with the cause attached.
            throw RuntimeException("Failed to set up custom TLS", e)
        }
    }

    private fun systemDefaultTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default CA store.
        tmf.init(null as KeyStore?)
        return tmf.trustManagers
            .filterIsInstance<X509TrustManager>()
            .firstOrNull()
            ?: error("No system X509TrustManager found")
    }

    private fun trustManagerFromRawCert(context: Context, @RawRes rawId: Int): X509TrustManager {
        val cf = CertificateFactory.getInstance("X.509")
        // use closes the resource stream after parsing; a malformed file throws
        // CertificateException.
        val cert = context.resources.openRawResource(rawId).use { cf.generateCertificate(it) }
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with nulls creates an empty keystore, so the bundled certificate is its only
            // trust anchor.
            load(null, null)
            setCertificateEntry("extra-ca", cert)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        return tmf.trustManagers
            .filterIsInstance<X509TrustManager>()
            .firstOrNull()
            ?: error("No local X509TrustManager found")
    }

    /** Accept a chain trusted by ANY of the delegates. */
    private class CompositeX509TrustManager(vararg tms: X509TrustManager) : X509TrustManager {
        private val delegates = tms
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            // Each delegate is tried in order, and the first one that accepts returns; if none
            // accepts, the last delegate's rejection is rethrown.
            var last: CertificateException? = null
            for (tm in delegates) try {
                tm.checkClientTrusted(chain, authType); return
            } catch (e: CertificateException) { last = e }
            // The fallback message applies only when there are no delegates, since otherwise last
            // is set.
            throw last
                ?: CertificateException("No trust manager accepted client chain")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            var last: CertificateException? = null
            // Same order as above: the system store is tried first, then the extra CA.
            for (tm in delegates) try {
                tm.checkServerTrusted(chain, authType); return
            } catch (e: CertificateException) { last = e }
            throw last
                ?: CertificateException("No trust manager accepted server chain")
        }
        /**
         * Issuers from all delegates are concatenated, so an issuer present in both the system
         * store and the extra CA appears twice.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            delegates.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
    }
}
