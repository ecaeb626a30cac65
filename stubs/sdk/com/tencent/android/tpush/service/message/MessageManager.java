// Stand-in for Tencent's push SDK message manager: runs the SDK's reports after a registration and logs them.
package com.tencent.android.tpush.service.message;

import android.content.Context;
import android.util.Log;

public class MessageManager {
	private static final MessageManager INSTANCE = new MessageManager();

	public static MessageManager getInstance() {
		return INSTANCE;
	}

	/** A registration is followed by a bearer report and an active report. */
	public void reportRegistration(Context context) {
		new ReportRunnable(this, context, 1).run();
		new ReportRunnable(this, context, 2).run();
	}

	public void reportBearer(Context context, String bearer) {
		Log.i("MessageManager", "bearer report " + bearer);
	}

	public void reportActive(Context context, long activeTime) {
		Log.i("MessageManager", "active report " + activeTime);
	}
}
