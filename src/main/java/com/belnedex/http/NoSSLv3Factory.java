/*
 * Wraps the platform's default SSL socket factory so that each SSL socket it creates has SSLv3
 * removed from its enabled protocols. Cipher-suite queries pass straight through. Each
 * createSocket overload delegates to the wrapped factory, then filters its result through noSSLv3.
 */
package com.belnedex.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** SSL socket factory over the platform's default one, with SSLv3 taken out of every socket's enabled protocols. */
public class NoSSLv3Factory extends SSLSocketFactory {
	/**
	 * Read once, when this factory is constructed, so a default factory set afterwards is not seen
	 * by this instance.
	 */
	private final SSLSocketFactory _factory = HttpsURLConnection.getDefaultSSLSocketFactory();

	/**
	 * Sockets that are not SSLSockets come back untouched.
	 */
	private static Socket noSSLv3(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			// Copied into an ArrayList because Arrays.asList is fixed-size and would reject
			// remove; for example [TLSv1.2, SSLv3] becomes [TLSv1.2], and a list without SSLv3 is
			// set back unchanged.
			List<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
			protocols.remove("SSLv3");
			ssl.setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return _factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return _factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return noSSLv3(_factory.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return noSSLv3(_factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return noSSLv3(_factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return noSSLv3(_factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return noSSLv3(_factory.createSocket(address, port, localAddress, localPort));
	}
}
