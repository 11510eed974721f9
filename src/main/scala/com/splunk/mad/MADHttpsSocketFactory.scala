/*
 * Every createSocket overload passes its arguments to the wrapped factory and sends the returned
 * socket through configure, so protocol narrowing lives in one place. Cipher-suite queries go to
 * the delegate unchanged. Sockets that are not SSLSocket instances are returned as they are.
 */
package com.splunk.mad

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
  * SSLSocketFactory wrapper that delegates socket creation and limits
  * the enabled protocols of the created SSL sockets to TLSv1.1 and TLSv1.2.
  */
final class MADHttpsSocketFactory(
  delegate: SSLSocketFactory
)
  extends SSLSocketFactory {

  /**
   * The enabled list is replaced, not extended, so any other protocol the delegate enabled is
   * switched off. A name the JVM does not support makes setEnabledProtocols throw
   * IllegalArgumentException.
   */
  private def configure(socket: Socket): Socket = {
    socket match {
      case sslSocket: SSLSocket =>
        sslSocket.setEnabledProtocols(Array[String]("TLSv1.1", "TLSv1.2"))
      case _ =>
    }
    socket
  }

  override def getDefaultCipherSuites(): Array[String] =
    delegate.getDefaultCipherSuites

  override def getSupportedCipherSuites(): Array[String] =
    delegate.getSupportedCipherSuites

  override def createSocket(
    socket: Socket,
    host: String,
    port: Int,
    autoClose: Boolean
  ): Socket =
    configure(delegate.createSocket(socket, host, port, autoClose))

  override def createSocket(): Socket =
    configure(delegate.createSocket())

  override def createSocket(
    host: String,
    port: Int
  ): Socket =
    configure(delegate.createSocket(host, port))

  override def createSocket(
    host: String,
    port: Int,
    localHost: InetAddress,
    localPort: Int
  ): Socket =
    configure(delegate.createSocket(host, port, localHost, localPort))

  override def createSocket(
    host: InetAddress,
    port: Int
  ): Socket =
    configure(delegate.createSocket(host, port))

  override def createSocket(
    address: InetAddress,
    port: Int,
    localAddress: InetAddress,
    localPort: Int
  ): Socket =
    configure(delegate.createSocket(address, port, localAddress, localPort))

}
