// A plain stand-in for the VPN provider's sign-in and billing backend, for tests and the launcher:
// not the real backend. In-process HTTPS on 127.0.0.1:443 and :8443 (the app's own URLs reach it
// through the build's hosts file and trust store), plus plain TCP listeners on the ports of the
// servers it lists, so probes measure real connects.
package com.jalvevan.android.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * One per JVM: ports can be bound once, while Robolectric loads test classes once per sandbox.
 * [BackendStandIn] therefore takes this class from the class loader outside the sandboxes and
 * talks to it only in JDK types (String, Int, LocalDate, List, Map).
 */
internal class BackendCore private constructor(
    private val config: JSONObject,
) {
    private val book = DeviceBook(config.getJSONArray("servers"))
    private val failures = ConcurrentHashMap<Int, Failure>()
    private val requestLog = mutableListOf<Map<String, Any>>()
    private val tcpListeners = ConcurrentHashMap<Int, ServerSocket>()
    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "backend-stand-in-http").apply { isDaemon = true }
    }

    private sealed interface Failure {
        data class Status(val code: Int, val body: String) : Failure
        data object Drop : Failure
    }

    private fun start() {
        val ssl = serverSslContext()
        for (port in listOf(PRIMARY_PORT, FALLBACK_PORT)) {
            val server = try {
                HttpsServer.create(InetSocketAddress(LOOPBACK, port), 0)
            } catch (e: IOException) {
                throw IllegalStateException("backend stand-in: cannot listen on 127.0.0.1:$port (root needed for 443; another run still up?)", e)
            }
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = executor
            server.createContext("/") { exchange -> handle(port, exchange) }
            // The dispatcher thread takes the daemon flag of the thread that starts it: started
            // from a daemon thread, the stand-in never keeps the JVM alive.
            thread(isDaemon = true, name = "backend-stand-in-start") { server.start() }.join()
        }
        openServers()
    }

    private fun openServers() {
        val closed = config.getString("closed_server")
        val servers = config.getJSONArray("servers")
        for (index in 0 until servers.length()) {
            val item = servers.getJSONObject(index)
            val port = item.getInt("port")
            if ("${item.getString("host")}:$port" == closed) continue
            openServer(port)
        }
    }

    // Accept and close: a probe only measures the TCP connect, nothing is spoken on these ports.
    @Synchronized
    fun openServer(port: Int) {
        if (tcpListeners.containsKey(port)) return
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(LOOPBACK, port), 50)
        tcpListeners[port] = socket
        thread(isDaemon = true, name = "backend-stand-in-tcp-$port") {
            while (!socket.isClosed) {
                try {
                    socket.accept().close()
                } catch (_: IOException) {
                    // A connection reset before accept: keep listening.
                }
            }
        }
    }

    private fun serverSslContext(): SSLContext {
        val dir = File(System.getProperty("backend.tls.dir") ?: "target/tls")
        val file = File(dir, "server.p12")
        check(file.isFile) { "backend stand-in: $file missing (made by `bash build/tls.sh $dir`)" }
        val keys = KeyStore.getInstance("PKCS12")
        file.inputStream().use { keys.load(it, TLS_PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, TLS_PASSWORD)
        // The first provider, as the app's side takes it: under Robolectric that is Conscrypt,
        // installed for the whole JVM, and the JDK's own TLS server then fails to initialise
        // (its EC parameters resolve to Conscrypt's).
        val context = SSLContext.getInstance("TLS")
        context.init(managers.keyManagers, null, null)
        return context
    }

    private fun handle(port: Int, exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            synchronized(requestLog) {
                if (requestLog.size >= MAX_LOGGED_REQUESTS) requestLog.removeAt(0)
                requestLog += mapOf("port" to port, "method" to method, "path" to path, "body" to body)
            }
            when (val failure = failures[port]) {
                // Closing before any response headers drops the connection, as a dead route would.
                Failure.Drop -> return
                is Failure.Status -> return respond(exchange, failure.code, failure.body)
                null -> Unit
            }
            val reply = try {
                route(method, path, body, exchange)
            } catch (_: Exception) {
                Reply(500, errorBody("internal_error"))
            }
            respond(exchange, reply.code, reply.body.toString())
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, body: String, exchange: HttpExchange): Reply {
        if (path == "/tg-miniapp/ipv4") {
            if (method != "GET") return Reply(405, errorBody("method_not_allowed"))
            return Reply(200, JSONObject().put("ipv4", exchange.remoteAddress.address.hostAddress))
        }
        val handler: ((JSONObject) -> Reply)? = when (path) {
            "/api/auth" -> book::auth
            "/api/auth/promo" -> book::promo
            "/api/family/enable" -> book::familyEnable
            "/api/family/disable" -> book::familyDisable
            "/api/family/join" -> book::familyJoin
            "/api/family/leave" -> book::familyLeave
            else -> null
        }
        handler ?: return Reply(404, errorBody("not_found"))
        if (method != "POST") return Reply(405, errorBody("method_not_allowed"))
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return Reply(400, invalidJson(path))
        }
        return handler(json)
    }

    // Family endpoints answer errors as exactly {ok: false, error}; the others with {error}.
    private fun invalidJson(path: String): JSONObject =
        if (path.startsWith("/api/family/")) familyError("invalid_json") else errorBody("invalid_json")

    private fun respond(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    // --- Control surface for BackendStandIn (JDK types only) ---

    fun serverConfig(): String = config.toString()

    /** Connects to the port are refused until [openServer] or [reset], as a server gone down. */
    @Synchronized
    fun closeServer(port: Int) {
        tcpListeners.remove(port)?.close()
    }

    fun reset() {
        openServers()
        book.reset()
        failures.clear()
        synchronized(requestLog) { requestLog.clear() }
    }

    fun makePaid(deviceId: String, expiresAt: LocalDate) = book.makePaid(deviceId, expiresAt)

    fun makeUnpaid(deviceId: String) = book.makeUnpaid(deviceId)

    fun promoCodeOf(deviceId: String): String = book.promoCodeOf(deviceId)

    fun makeFamilyRoot(deviceId: String, expiresAt: LocalDate): String = book.makeFamilyRoot(deviceId, expiresAt)

    fun makeFamilyChild(deviceId: String, rootDeviceId: String) = book.makeFamilyChild(deviceId, rootDeviceId)

    fun setEmail(deviceId: String, email: String?) = book.setEmail(deviceId, email)

    fun setAndroidBuild(latestVersionCode: Int, buildStatus: String) = book.setAndroidBuild(latestVersionCode, buildStatus)

    fun device(deviceId: String): Map<String, Any?>? = book.snapshot(deviceId)

    fun failRoute(port: Int, status: Int, body: String) {
        failures[port] = Failure.Status(status, body)
    }

    fun dropRoute(port: Int) {
        failures[port] = Failure.Drop
    }

    fun restoreRoute(port: Int) {
        failures.remove(port)
    }

    fun requests(): List<Map<String, Any>> = synchronized(requestLog) { requestLog.toList() }

    companion object {
        const val PRIMARY_PORT = 443
        const val FALLBACK_PORT = 8443
        private const val MAX_LOGGED_REQUESTS = 2_000
        private val TLS_PASSWORD = "changeit".toCharArray()
        private val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        @Volatile
        private var instance: BackendCore? = null

        /** Starts the listeners on first use; later calls return the running instance. */
        @JvmStatic
        @Synchronized
        fun shared(): BackendCore = instance ?: run {
            val text = BackendCore::class.java.classLoader.getResourceAsStream(CONFIG)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("backend stand-in: $CONFIG not on the test class path")
            BackendCore(JSONObject(text)).also {
                it.start()
                instance = it
            }
        }

        private const val CONFIG = "backend-servers.json"
    }
}

internal class Reply(val code: Int, val body: JSONObject)

internal fun errorBody(code: String): JSONObject = JSONObject().put("error", code)

internal fun familyError(code: String): JSONObject = JSONObject().put("ok", false).put("error", code)
