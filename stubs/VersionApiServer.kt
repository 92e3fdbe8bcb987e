package au.net.welvedor.workshopprohelpoverlay.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the version web API, a server that can't be had here. An HTTPS server on
 * 127.0.0.1:443 answers GET /Home/getSoftwareVersion/{productId} with that product's current
 * version as plain text, from the table that its caller fills, and 404 for a product it doesn't
 * know. Its key and certificate for api.service.example are the build's target/api.p12, which the
 * tests' JVM also trusts; the JVM's hosts file points api.service.example here.
 */
object VersionApiServer {
    /** Product id to its current version. */
    val versions = ConcurrentHashMap<Int, String>()

    /** The path of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        // Robolectric puts Conscrypt first among the providers, and the JDK's own server-side TLS
        // fails beside it, so the server's TLS is Conscrypt's too.
        val tls = SSLContext.getInstance("TLS", "Conscrypt")
        tls.init(keyManagers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/Home/getSoftwareVersion/") { exchange ->
                val path = exchange.requestURI.path
                requests.add(path)
                val version = path.substringAfterLast('/').toIntOrNull()?.let { versions[it] }
                if (version == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    val body = version.toByteArray()
                    exchange.responseHeaders.add("Content-Type", "text/plain")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                exchange.close()
            }
            start()
        }
    }
}
