package unnamed

import java.net.Socket

/** An open connection, kept for reuse, with its TLS handshake (null for plain TCP). */
class PooledConnection(@JvmField val socket: Socket, @JvmField val handshake: TlsHandshake?)
