/*
 * Supplies SSL sockets for HTTPS connections by forwarding every socket request to the platform's
 * default HTTPS socket factory. It then limits each socket's enabled protocols to the list
 * PlatformDelegate.getAllowedSslProtocols returns. Each createSocket overload repeats these two
 * steps, so a socket leaves this factory already restricted, before any handshake it starts.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SecureSocketFactory extends SSLSocketFactory {

  /**
   * Captured once at construction; a default factory installed later is not picked up by this
   * instance.
   */
  private SSLSocketFactory delegateFactory;


  public SecureSocketFactory(Context appContext) {
    delegateFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return null;
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return null;
  }

  @Override
  public Socket createSocket() throws IOException {
    // The cast relies on the default HTTPS factory producing SSLSocket instances;
    // setEnabledProtocols throws IllegalArgumentException if a listed protocol is unsupported.
    SSLSocket ss = (SSLSocket) delegateFactory.createSocket();
    ss.setEnabledProtocols(PlatformDelegate.getAllowedSslProtocols());
    return ss;
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    SSLSocket ss = (SSLSocket) delegateFactory.createSocket(host, port);
    ss.setEnabledProtocols(PlatformDelegate.getAllowedSslProtocols());
    return ss;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
    SSLSocket ss = (SSLSocket) delegateFactory.createSocket(host, port, localHost, localPort);
    ss.setEnabledProtocols(PlatformDelegate.getAllowedSslProtocols());
    return ss;
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    SSLSocket ss = (SSLSocket) delegateFactory.createSocket(host, port);
    ss.setEnabledProtocols(PlatformDelegate.getAllowedSslProtocols());
    return ss;
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    SSLSocket ss = (SSLSocket) delegateFactory.createSocket(address, port, localAddress, localPort);
    ss.setEnabledProtocols(PlatformDelegate.getAllowedSslProtocols());
    return ss;
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    // Layers SSL over the already connected socket s; with autoClose true, closing the returned
    // socket also closes s.
    SSLSocket ss = (SSLSocket) delegateFactory.createSocket(s, host, port, autoClose);
    ss.setEnabledProtocols(PlatformDelegate.getAllowedSslProtocols());
    return ss;
  }
}
