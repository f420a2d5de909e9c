/*
 * Wraps another SSLSocketFactory. Cipher-suite queries go straight to the delegate. Every
 * createSocket overload passes its arguments to the delegate and returns the socket only after
 * restrict has narrowed its enabled protocols.
 */
package eu.garvenia.securefields.internal

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Hands every call to [delegate] and limits each socket it makes to TLSv1.2 and TLSv1.3. */
internal class Tls12PlusSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        restrict(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        restrict(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        restrict(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        restrict(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        restrict(delegate.createSocket(address, port, localAddress, localPort))

    private fun restrict(socket: Socket): Socket {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket is SSLSocket) {
            // Keeps only the supported versions that are also in PROTOCOLS. For example, supported
            // [TLSv1, TLSv1.1, TLSv1.2] gives enabled [TLSv1.2]. A socket that supports neither
            // version ends up with an empty enabled list.
            socket.enabledProtocols = socket.supportedProtocols.filter { it in PROTOCOLS }.toTypedArray()
        }
        return socket
    }

    private companion object {
        val PROTOCOLS = setOf("TLSv1.2", "TLSv1.3")
    }
}
