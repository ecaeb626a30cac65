/*
 * Runs one ReportRunnable with type 3 under Robolectric and checks what it logs under the
 * MessageManager tag.
 */
package com.tencent.android.tpush.service.message;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportRunnableTest {
	// Job 25 rule: a report type other than 1 or 2 logs an error and reports nothing
	@Test
	public void unknownReportType() {
		// Clearing first makes the count below reflect only entries logged by this run.
		ShadowLog.clear();
		// run() is called directly on the test thread, so its log entries exist before the checks
		// read them.
		new ReportRunnable(MessageManager.getInstance(), RuntimeEnvironment.getApplication(), 3).run();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MessageManager");
		assertEquals(1, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals("unknown report type", logs.get(0).msg);
	}
}
