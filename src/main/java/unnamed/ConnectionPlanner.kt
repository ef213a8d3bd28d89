package unnamed

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Plans connections to one host for one call: deferred plans first, then the open connection kept
 * from the last success, then each resolved address in turn.
 */
class ConnectionPlanner(private val host: String, private val port: Int, private val tls: Boolean) {
    /** The call the connection is for; canceling it ends the search. */
    class Call {
        @Volatile
        var canceled = false
    }

    /** One step's outcome: a follow-up plan to try instead, a failure, or neither (the step worked). */
    class ConnectResult(val nextPlan: Plan? = null, val failure: Throwable? = null)

    /** One attempt: a fresh connection to [address] (TLS limited to [tlsVersions] when given), or [reused]. */
    inner class Plan(
        private val address: InetSocketAddress?,
        private val tlsVersions: Array<String>?,
        private val reused: PooledConnection?,
    ) {
        private var socket: Socket? = null

        fun isReady(): Boolean = reused != null

        fun connectTcp(): ConnectResult {
            val raw = Socket()
            return try {
                raw.connect(address, 10_000)
                socket = raw
                ConnectResult()
            } catch (e: IOException) {
                raw.close()
                ConnectResult(failure = e)
            }
        }

        // A failed handshake is retried with the newest TLS version left out while others remain.
        fun connectTlsEtc(): ConnectResult {
            if (!tls) return ConnectResult()
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            val sslSocket = factory.createSocket(socket, host, port, true) as SSLSocket
            if (tlsVersions != null) sslSocket.enabledProtocols = tlsVersions
            val versions = sslSocket.enabledProtocols
            return try {
                sslSocket.startHandshake()
                socket = sslSocket
                ConnectResult()
            } catch (e: IOException) {
                sslSocket.close()
                if (e is SSLHandshakeException && versions.size > 1) {
                    ConnectResult(nextPlan = Plan(address, versions.sortedArrayDescending().copyOfRange(1, versions.size), null))
                } else {
                    ConnectResult(failure = e)
                }
            }
        }

        fun handleSuccess(): PooledConnection {
            if (reused != null) return reused
            val connected = socket!!
            val handshake = if (connected is SSLSocket) SmsGatewayUtils.parseHandshake(connected.session) else null
            return PooledConnection(connected, handshake).also { pooled = it }
        }
    }

    val call = Call()
    val deferredPlans = ArrayDeque<Plan>()
    private var pooled: PooledConnection? = null
    private var addresses: Iterator<InetAddress>? = null

    private fun addresses(): Iterator<InetAddress> =
        addresses ?: InetAddress.getAllByName(host).iterator().also { addresses = it }

    fun plan(): Plan {
        deferredPlans.removeFirstOrNull()?.let { return it }
        pooled?.let { if (!it.socket.isClosed) return Plan(null, null, it) }
        // A new search after every address has been used resolves the host again.
        if (!addresses().hasNext()) addresses = null
        return Plan(InetSocketAddress(addresses().next(), port), null, null)
    }

    // Whether another plan is left to try after a failure.
    fun hasNext(failedConnection: PooledConnection?): Boolean = deferredPlans.isNotEmpty() || addresses().hasNext()
}
