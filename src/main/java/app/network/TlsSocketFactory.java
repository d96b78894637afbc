/*
 * Wraps another SSL socket factory so that every SSLSocket it returns has only TLS 1.2 enabled.
 * Each createSocket overload passes its arguments straight to the wrapped factory and then runs
 * the resulting socket through applyTlsProtocols before returning it.
 */
package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
   /**
    * A single entry here means setEnabledProtocols leaves every other protocol version disabled on
    * each socket.
    */
   public static final String[] tlsProtocols = new String[]{"TLSv1.2"};
   public final SSLSocketFactory delegate;

   public TlsSocketFactory(SSLSocketFactory delegate) {
      this.delegate = delegate;
   }

   public static Socket applyTlsProtocols(Socket socket) {
      // Sockets that are not SSLSockets pass through unchanged, because only an SSLSocket has
      // enabled protocols to set. If the platform lacks TLSv1.2, this call throws
      // IllegalArgumentException.
      if (socket instanceof SSLSocket) {
         ((SSLSocket)socket).setEnabledProtocols(tlsProtocols);
      }

      return socket;
   }

   @Override
   public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // This overload layers over an already connected socket, and autoClose decides whether
      // closing the returned socket also closes that one.
      return applyTlsProtocols(this.delegate.createSocket(socket, host, port, autoClose));
   }

   @Override
   public final String[] getDefaultCipherSuites() {
      // Cipher suites are not narrowed; both lists come straight from the wrapped factory.
      return this.delegate.getDefaultCipherSuites();
   }

   @Override
   public final String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   @Override
   public final Socket createSocket(String host, int port) throws IOException {
      return applyTlsProtocols(this.delegate.createSocket(host, port));
   }

   @Override
   public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
      return applyTlsProtocols(this.delegate.createSocket(host, port, localAddress, localPort));
   }

   @Override
   public final Socket createSocket(InetAddress address, int port) throws IOException {
      return applyTlsProtocols(this.delegate.createSocket(address, port));
   }

   @Override
   public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return applyTlsProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
   }
}
