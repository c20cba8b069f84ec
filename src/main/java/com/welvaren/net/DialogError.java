/*
 * A Throwable with only a message, passed to listeners' onError.
 */
package com.welvaren.net;

/**
 * An error that a web dialog reports, such as a page that failed to load.
 */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
