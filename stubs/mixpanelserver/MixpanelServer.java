// Stand-in for Mixpanel's servers, which can't be reached here: an HTTP server on 127.0.0.1 that
// keeps what the SDK posts to its events and people endpoints, and answers decide with the in-app
// notifications put in for a token, serving their images.
package mixpanelserver;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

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
		_server.createContext("/", this::handle);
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

	private static String field(String form, String name) {
		Matcher field = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(form == null ? "" : form);
		return field.find() ? URLDecoder.decode(field.group(1), UTF_8) : null;
	}

	private synchronized byte[] answer(String path, String query, String body) throws JSONException {
		if (path.startsWith("/images/")) {
			return _images.get(path.substring("/images/".length()));
		}
		if (path.startsWith("/decide")) {
			return ("{\"notifications\":" + _notifications.getOrDefault(field(query, "token"), new JSONArray()) + "}").getBytes(UTF_8);
		}
		// The form field data is base64 of a JSON array of records.
		JSONArray sent = new JSONArray(new String(Base64.getMimeDecoder().decode(field(body, "data")), UTF_8));
		List<JSONObject> records = _records.computeIfAbsent(path.split("/")[1], endpoint -> new ArrayList<>());
		for (int i = 0; i < sent.length(); i++) {
			records.add(sent.getJSONObject(i));
		}
		// Every batch gets "1", with no check on token or records; Mixpanel answers "0" for a
		// batch it rejects.
		return "1".getBytes(UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
		} catch (JSONException | RuntimeException e) {
			answer = null;
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}
}
