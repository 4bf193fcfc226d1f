package com.belnedex.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/** Helper class for external HTTP requests. */
public class HttpRequest {
	/** Strict hostname verifier used for HTTPS connections. */
	private final HostnameVerifier _hostnameVerifier = new StrictHostnameVerifier();

	/** SSL socket factory that disables SSLv3. */
	private final NoSSLv3Factory _sslSocketFactory = new NoSSLv3Factory();

	/** Target URL. */
	private final String _url;

	/** HTTP method. */
	private final String _method;

	/** Optional request body. */
	private final byte[] _data;

	/** Header tags to send to target. */
	private final HashMap<String, Vector<String>> _headers;

	/** Asynchronous HTTP response. */
	private HttpResponse _response;

	/**
	 * Default constructor. Creates, but does NOT send a new HTTP request.
	 * @param url URL target.
	 * @param method HTTP method.
	 * @param keys List of header tag keys.
	 * @param values List of header tag values.
	 * @param data Optional request body.
	 */
	public HttpRequest(final String url, final String method, String[] keys, String[] values, byte[] data) {

		_url = url;
		_method = method;
		_data = data;
		_headers = new HashMap<String, Vector<String>>();
		_response = new HttpResponse();

		// A length mismatch records an error; the loop below stops at the shorter array.
		if (keys.length != values.length) {
			_response.setError(String.format("[HttpRequest] Header keys length (%d) does not match header values length (%d)." , keys.length, values.length), "");
		}

		for (int i=0; i<Math.min(keys.length, values.length); ++i) {
			addHeader(keys[i], values[i]);
		}
	}

	public HttpResponse getResponse() {
		return _response;
	}

	private boolean hasHeader(String key) {
		return _headers.containsKey(key);
	}

	/**
	 * Keeps every value for a repeated key, so duplicate header keys are sent as multiple headers
	 * in insertion order.
	 */
	private void addHeader(String key, String value) {
		if (!hasHeader(key)) {
			_headers.put(key, new Vector<String>());
		}
		_headers.get(key).add(value);
	}

	/**
	 * Replaces any values already stored under the key with this single value.
	 */
	private void setHeader(String key, String value) {
		if (!hasHeader(key)) {
			_headers.put(key, new Vector<String>());
		} else {
			_headers.get(key).clear();
		}
		_headers.get(key).add(value);
	}

	/**
	 * Returns after recording an error on any setup failure, so the response is only filled in
	 * asynchronously when the connection was opened and the body written.
	 */
	public void send() {
		URL url = null;
		try {
			url = new URL(_url);
		} catch (MalformedURLException ex) {
			_response.setError(String.format("[HttpRequest] %s is not a valid URL." , _url), ex.getMessage());
			return;
		}

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			// The strict verifier and the SSLv3-free factory apply only to HTTPS URLs; plain HTTP
			// connections keep the defaults.
			if (urlConnection instanceof HttpsURLConnection) {
				HttpsURLConnection ssl = (HttpsURLConnection) urlConnection;
				ssl.setHostnameVerifier(_hostnameVerifier);
				ssl.setSSLSocketFactory(_sslSocketFactory);
			}
			urlConnection.setDoInput(true);

			// Headers.
			for (Map.Entry<String, Vector<String>> entry : _headers.entrySet()) {
				Vector<String> value = entry.getValue();
				for (int i=0; i<value.size(); ++i) {
					urlConnection.addRequestProperty(entry.getKey(), value.elementAt(i));
				}
			}

			// Configure request method.
			try {
				// Must run before the body is written, since the method cannot be changed once
				// output has started.
				urlConnection.setRequestMethod(_method);
			} catch (ProtocolException ex) {
				_response.setError(String.format("[HttpRequest] Invalid HTTP method: %s.", _method), ex.getMessage());
				return;
			}

			// A null or empty body sends no output stream, so no Content-Length is fixed and no
			// body is written.
			if (_data != null && _data.length > 0) {
				// Write the request body.
				urlConnection.setDoOutput(true);
				// Fixed-length mode streams the body without buffering it and requires exactly
				// _data.length bytes to be written.
				urlConnection.setFixedLengthStreamingMode(_data.length);
				OutputStream stream = urlConnection.getOutputStream();
				stream.write(_data);

				// close output stream;
				stream.flush();
				stream.close();
			}
		} catch (IOException ex) {
			_response.setError("[HttpRequest] Send error.", ex.getMessage());
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			return;
		}
		// The thread takes ownership of the connection and disconnects it when done.
		HttpThread thread = new HttpThread(urlConnection, _response);
		thread.start();
	}

	/**
	 * Thread for sending/receiving via HttpURLConnection.
	 */
	private class HttpThread extends Thread {
		/** Underlying connection */
		private final HttpURLConnection _connection;

		/** Response object, updated by the HTTP operation. */
		private final HttpResponse _response;

		private HttpThread(HttpURLConnection connection, HttpResponse response) {
			_connection = connection;
			_response = response;

			setName(getClass().getName());
		}

		@Override
		public void run() {
			try {
				try {
					String statusMessage = _connection.getResponseMessage();
					int statusCode = _connection.getResponseCode();
					// Any 2xx code, or 304 Not Modified, counts as success; for example, 204 gives
					// 204 / 100 == 2.
					boolean success = (statusCode / 100 == 2) || (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED);

					// open the resulting data stream; a failed status has its body on the error stream,
					// which is null when there is none
					InputStream stream = success ? _connection.getInputStream() : _connection.getErrorStream();

					byte[] buffer = stream == null ? new byte[0] : readStream(new BufferedInputStream(stream));

					if (!success) {
						_response.setError(statusCode, statusMessage, buffer);
					} else {
						_response.setSuccess(statusCode, statusMessage, buffer);
					}
				} catch (IOException ex) {
					_response.setError("[HttpRequest] Unknown exception.", ex.getMessage());
				}
			} catch (Exception ex) {
				_response.setError("[HttpRequest] Unknown exception.", ex.getMessage());
			} finally {
				try {
					_connection.disconnect();
				} catch (Exception ex) {
					// ignore
				}
			}
		}

		/**
		 * Reads in 16 KB chunks until end of stream; a read failure is passed on to the caller.
		 */
		private byte[] readStream(InputStream stream) throws IOException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] data = new byte[16384];

			while (true) {
				int count = stream.read(data, 0, data.length);
				if (count == -1) {
					break;
				}
				output.write(data, 0, count);
			}
			output.flush();
			return output.toByteArray();
		}
	}
}
