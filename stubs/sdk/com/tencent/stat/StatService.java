// Stand-in for Tencent's statistics SDK: custom events are written to the Android log, not sent.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService {
	public static void trackCustomEvent(Context context, String eventId, String... args) {
		Log.i("StatService", eventId + " " + Arrays.toString(args));
	}
}
