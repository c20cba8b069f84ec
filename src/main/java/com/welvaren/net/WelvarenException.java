/*
 * Checked exception that carries a status code beside its message; the code is set at construction
 * and read through getStatusCode.
 */
package com.welvaren.net;

/**
 * An SDK error: its message and a status code, the HTTP status where a request failed.
 */
public class WelvarenException extends Exception {
	private final int statusCode;

	public WelvarenException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
