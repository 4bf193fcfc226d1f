/*
 * Tests HttpRequest against a local server started for each test. serve installs a single handler
 * that records the request headers and body and answers a fixed status and body. send starts a
 * request and polls its HttpResponse until it is done. The cases cover a POST round trip, an error
 * status, failures before any status arrives, and HTTPS host-name checking.
 */
package com.belnedex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private static final String[] NONE = new String[0];
	private HttpServer server;
	private Headers headers;
	private byte[] received;

	@After
	public void stop() {
		// Delay 0 stops the server at once, so its handler and port do not carry into the next
		// test.
		if (server != null) server.stop(0);
	}

	/** Starts the server (plain HTTP when null) answering status and body; returns its URL after the scheme. */
	private String serve(HttpServer httpServer, int status, String body) throws Exception {
		// Port 0 takes any free port; the real one is read back from getAddress once started.
		server = httpServer != null ? httpServer : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			headers = exchange.getRequestHeaders();
			received = exchange.getRequestBody().readAllBytes();
			// The length is body.length() in chars, which equals the byte count for the ASCII
			// bodies used here.
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		// Returns for example "://localhost:54321/" so callers prefix "http" or "https"; the name
		// localhost, not the bound address, is what the HTTPS test relies on.
		return "://localhost:" + server.getAddress().getPort() + "/";
	}

	private static HttpResponse send(String url, String method, String[] keys, String[] values, byte[] data) throws Exception {
		HttpRequest request = new HttpRequest(url, method, keys, values, data);
		request.send();
		HttpResponse response = request.getResponse();
		// Waits at most 200 times 50 ms, about 10 seconds, then fails through assertTrue if the
		// response never finished.
		for (int i = 0; i < 200 && !response.isDone(); i++) Thread.sleep(50);
		assertTrue(response.isDone());
		return response;
	}

	@Test
	public void postSendsHeadersAndBodyAndReadsTheResponse() throws Exception {
		String url = "http" + serve(null, 200, "pong");
		// Two values under one key check that repeated header keys are added rather than
		// overwritten: the server sees X-Tag as [a, b].
		HttpResponse response = send(url, "POST", new String[] {"X-Tag", "X-Tag"}, new String[] {"a", "b"}, "ping".getBytes());

		assertEquals(java.util.List.of("a", "b"), headers.get("X-Tag"));
		assertArrayEquals("ping".getBytes(), received);
		assertFalse(response.isError());
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getStatusMessage());
		assertArrayEquals("pong".getBytes(), response.getBody());
	}

	@Test
	public void failedStatusKeepsItsCodeAndBody() throws Exception {
		String url = "http" + serve(null, 404, "missing");
		HttpResponse response = send(url, "GET", NONE, NONE, null);

		assertTrue(response.isError());
		assertEquals(404, response.getStatusCode());
		assertArrayEquals("missing".getBytes(), response.getBody());
	}

	@Test
	public void setupErrorsEndInAFailedResponse() throws Exception {
		assertTrue(send("not a url", "GET", NONE, NONE, null).isError());
		assertTrue(send("http://localhost:1/", "NOT A METHOD", NONE, NONE, null).isError());
		// Key and value arrays of different lengths are expected to fail in the constructor, so
		// the response is already done and failed without send.
		HttpResponse mismatch = new HttpRequest("http://localhost:1/", "GET", new String[] {"a", "b"}, new String[] {"1"}, null).getResponse();
		assertTrue(mismatch.isDone() && mismatch.isError());

		int closedPort;
		// Binding then closing a ServerSocket gives a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertTrue(send("http://localhost:" + closedPort + "/", "GET", NONE, NONE, null).isError());
	}

	@Test
	public void httpsVerifiesTheHostName() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Both defaults are replaced so that clients taking the default factory, as NoSSLv3Factory
		// does, trust the certificate in the test keystore.
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		String url = "https" + serve(https, 200, "secure");

		HttpResponse byName = send(url, "GET", NONE, NONE, null);
		assertArrayEquals("secure".getBytes(), byName.getBody());
		HttpResponse byAddress = send(url.replace("localhost", "127.0.0.1"), "GET", NONE, NONE, null);
		assertTrue(byAddress.isError());
		assertTrue(byAddress.getErrorDetail(), byAddress.getErrorDetail().contains("127.0.0.1"));
	}
}
