/*
 * SSLSocketFactory decorator. Every createSocket overload forwards to the wrapped factory, then
 * passes the result through tlsOnly, which narrows the socket's enabled protocols. Cipher-suite
 * queries are answered by the delegate unchanged.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Wraps an SSLSocketFactory so that every socket it makes has only its TLS protocols enabled.
 */
class TlsOnlySocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    /**
     * Cipher suites are not filtered; only protocols are.
     */
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * Layers TLS over an already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        tlsOnly(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        tlsOnly(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        tlsOnly(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        tlsOnly(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        tlsOnly(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * A socket that is not an SSLSocket is returned as it is.
     */
    private fun tlsOnly(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Keeps only names beginning with "TLS". For example, supported [SSLv3, TLSv1,
            // TLSv1.2] becomes enabled [TLSv1, TLSv1.2]. If the delegate supports none, the
            // enabled list is set to an empty array.
            socket.enabledProtocols = socket.supportedProtocols.filter { it.startsWith("TLS") }.toTypedArray()
        }
        return socket
    }
}
