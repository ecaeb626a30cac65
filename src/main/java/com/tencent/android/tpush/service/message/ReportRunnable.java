/*
 * Runnable that performs one deferred report on MessageManager, selected by reportType.
 */
package com.tencent.android.tpush.service.message;

import android.content.Context;

import com.tencent.android.tpush.logging.Logger;

class ReportRunnable implements Runnable {

	final MessageManager manager;
	Context context;
	int reportType;
	public ReportRunnable(MessageManager manager,Context context,int reportType) {
		this.manager=manager;
		this.context=context;
		this.reportType=reportType;
	}

	@Override
	public void run() {
		// 1: bearer report, 2: active report
		switch (reportType) {
		case 1:
			manager.reportBearer(context,null);
			break;
		case 2:
			manager.reportActive(context,-1L);
			break;
		default:
			// Other type values only log an error and send nothing.
			Logger.error("MessageManager", "unknown report type");
			break;
		}
	}

}
