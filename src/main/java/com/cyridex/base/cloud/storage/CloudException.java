package com.cyridex.base.cloud.storage;

/**
 * Failure of a cloud storage operation.
 */
public class CloudException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudException(String message) {
		super(message);
	}

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param errorCode the storage's own error code, kept in the message
	 */
	public CloudException(String message, int errorCode) {
		super(message + " code=" + errorCode);
	}
}
