package com.belnedex.http;

/**
 * Result of an HttpRequest. HttpThread writes it and the game polls it from another thread, so
 * every member is synchronized.
 */
public class HttpResponse {
	private boolean _done;
	private boolean _error;
	private int _statusCode;
	private String _statusMessage;
	private byte[] _body;
	private String _errorMessage;
	private String _errorDetail;

	/** Records a failure that produced no HTTP status. */
	public synchronized void setError(String message, String detail) {
		_errorMessage = message;
		_errorDetail = detail;
		// Status 0 and a null body mark a failure with no HTTP status. Only this path sets the
		// error message and detail.
		finish(true, 0, null, null);
	}

	/** Records a response whose status counts as a failure. */
	public synchronized void setError(int statusCode, String statusMessage, byte[] body) {
		// The error message and detail stay null here.
		finish(true, statusCode, statusMessage, body);
	}

	public synchronized void setSuccess(int statusCode, String statusMessage, byte[] body) {
		finish(false, statusCode, statusMessage, body);
	}

	/**
	 * Called only from the synchronized setters, so it runs under the lock: once isDone() returns
	 * true, the other getters return this response's values.
	 */
	private void finish(boolean error, int statusCode, String statusMessage, byte[] body) {
		_error = error;
		_statusCode = statusCode;
		_statusMessage = statusMessage;
		_body = body;
		_done = true;
	}

	public synchronized boolean isDone() {
		return _done;
	}

	public synchronized boolean isError() {
		return _error;
	}

	public synchronized int getStatusCode() {
		return _statusCode;
	}

	public synchronized String getStatusMessage() {
		return _statusMessage;
	}

	public synchronized byte[] getBody() {
		return _body;
	}

	public synchronized String getErrorMessage() {
		return _errorMessage;
	}

	public synchronized String getErrorDetail() {
		return _errorDetail;
	}
}
