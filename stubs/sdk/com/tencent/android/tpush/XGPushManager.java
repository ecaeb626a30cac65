// Stand-in for Tencent's push SDK entry point: keeps the bound account on the device; no push server is reached.
package com.tencent.android.tpush;

import android.content.Context;

import com.tencent.android.tpush.service.message.MessageManager;

public class XGPushManager {
	/** Preferences file and key where the bound account is kept. */
	public static final String PREFS = "XGPushManager";
	public static final String ACCOUNT = "account";

	public static void registerPush(Context context) {
		MessageManager.getInstance().reportRegistration(context);
	}

	/** Binds the device to account; the account "*" unbinds it. */
	public static void registerPush(Context context, String account) {
		if ("*".equals(account)) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(ACCOUNT).commit();
		} else {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(ACCOUNT, account).commit();
		}
		registerPush(context);
	}
}
