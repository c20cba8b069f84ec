/*
 * Finds resource ids by name and type in the app's own package through Resources.getIdentifier,
 * which answers 0 when no such resource exists. The layout, id and style lookups all share that
 * one path.
 */
package com.welvaren.net;

import android.content.Context;

/**
 * Looks up the app's own resources by name, so that the SDK needs no R class of its own.
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
