/*
 * A Dialog built with a theme and a view, which becomes its content in onCreate when the dialog is
 * first shown, so requestWindowFeature calls after construction still take effect.
 */
package com.welvaren.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog of the given theme that shows the given view. The view is set in onCreate, so that
 * window features may still be requested after the constructor.
 */
public class DialogHelper extends Dialog {
	private final View mView;

	public DialogHelper(Context context, int theme, View view) {
		super(context, theme);
		mView = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
	}
}
