// Stand-in for Tencent's push SDK logger: writes to the Android log.
package com.tencent.android.tpush.logging;

import android.util.Log;

public class Logger {
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
