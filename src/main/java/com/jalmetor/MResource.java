package com.jalmetor;

import android.content.Context;

/**
 * Looks up a resource id by its type and name, e.g. ("drawable", "icon_search").
 */
public class MResource {

	/**
	 * Gives 0 when the app's package has no resource of that type and name.
	 */
	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
