// Stand-in for Mixpanel's servers, which can't be reached here: a small HTTP server on 127.0.0.1
// that keeps what the SDK sends to its events and people endpoints, and answers decide with the
// in-app notifications put in for a token, serving their images.
package mixpanelserver;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelServer {
	private final HttpServer _server;
	private final Map<String, List<JSONObject>> _records = new HashMap<>();
	private final Map<String, JSONArray> _notifications = new HashMap<>();
	private final Map<String, byte[]> _images = new HashMap<>();

	/** Starts the server on 127.0.0.1 at an ephemeral port. */
	public MixpanelServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/track", exchange -> receive("track", exchange));
		_server.createContext("/engage", exchange -> receive("engage", exchange));
		_server.createContext("/decide", this::decide);
		_server.createContext("/images/", this::image);
		_server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
	}

	/** Points Mixpanel at this server through the application's meta-data, as a game's manifest would. */
	public void configure(ApplicationInfo application) {
		if (application.metaData == null) {
			application.metaData = new Bundle();
		}
		application.metaData.putString("com.mixpanel.android.MPConfig.EventsEndpoint", url("/track/"));
		application.metaData.putString("com.mixpanel.android.MPConfig.PeopleEndpoint", url("/engage/"));
		application.metaData.putString("com.mixpanel.android.MPConfig.DecideEndpoint", url("/decide"));
	}

	/** What the SDK sent to an endpoint, "track" or "engage", one record each, in order. */
	public synchronized List<JSONObject> records(String endpoint) {
		return new ArrayList<>(_records.getOrDefault(endpoint, new ArrayList<>()));
	}

	public synchronized void putNotification(String token, JSONObject notification) {
		_notifications.computeIfAbsent(token, t -> new JSONArray()).put(notification);
	}

	/** Serves an image under the given file name and returns its URL. */
	public synchronized String putImage(String name, byte[] image) {
		_images.put(name, image);
		return url("/images/" + name);
	}

	private void receive(String endpoint, HttpExchange exchange) throws IOException {
		// The SDK posts the form field data: base64 of a JSON array of records.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			String data = URLDecoder.decode(body.substring(body.indexOf("data=") + 5).split("&")[0], StandardCharsets.UTF_8);
			JSONArray sent = new JSONArray(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
			synchronized (this) {
				for (int i = 0; i < sent.length(); i++) {
					_records.computeIfAbsent(endpoint, e -> new ArrayList<>()).add(sent.getJSONObject(i));
				}
			}
			reply(exchange, 200, "1".getBytes());
		} catch (JSONException | RuntimeException e) {
			reply(exchange, 400, "0".getBytes());
		}
	}

	private void decide(HttpExchange exchange) throws IOException {
		Matcher token = Pattern.compile("(?:^|&)token=([^&]*)").matcher(exchange.getRequestURI().getRawQuery());
		String answer;
		synchronized (this) {
			JSONArray notifications = token.find() ? _notifications.get(URLDecoder.decode(token.group(1), StandardCharsets.UTF_8)) : null;
			answer = "{\"notifications\":" + (notifications == null ? "[]" : notifications) + "}";
		}
		reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		byte[] image;
		synchronized (this) {
			image = _images.get(exchange.getRequestURI().getPath().substring("/images/".length()));
		}
		reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
