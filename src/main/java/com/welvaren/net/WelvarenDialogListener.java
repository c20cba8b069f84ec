/*
 * Callback interface with one success path carrying the redirect's values and three failure paths:
 * dialog error, cancel and SDK exception.
 */
package com.welvaren.net;

import android.os.Bundle;

/**
 * The end of a web dialog's flow: the values of its redirect URL, or why it ended without them.
 */
public interface WelvarenDialogListener {

	void onComplete(Bundle values);

	void onError(DialogError e);

	void onCancel();

	void onWelvarenException(WelvarenException e);
}
