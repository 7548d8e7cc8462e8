// Stand-in for the ONEST SDK's error answered by the service, with an HTTP-like status code.
package com.onest.client;

public class OnestServiceException extends OnestClientException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public OnestServiceException(String message, int statusCode) {
		super(message + " (status " + statusCode + ")");
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
