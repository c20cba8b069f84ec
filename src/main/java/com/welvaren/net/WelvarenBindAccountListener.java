/*
 * Callback interface with one method, called when the account-binding dialog closes.
 */
package com.welvaren.net;

/**
 * Told when the web dialog of an account binding is closed.
 */
public interface WelvarenBindAccountListener {

	void onCancel();
}
