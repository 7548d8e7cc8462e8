// Stand-in for the ONEST SDK's client-side error (unchecked).
package com.onest.client;

public class OnestClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OnestClientException(String message) {
		super(message);
	}

	public OnestClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
