// Stand-in for the Alipay SDK's PayTask (the SDK and its billing cannot be had here): no payment can be
// made, so pay() answers as the Alipay client does for a failed order, resultStatus 4000. Only a test's
// own call to setNextResultStatus can make the next pay() answer otherwise (e.g. "9000" paid, "8000"
// waiting for confirmation); no app code calls it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile String nextResultStatus;

	public PayTask(Activity activity) {
	}

	/** Test hook: the resultStatus the next pay() answers with (used once). */
	public static void setNextResultStatus(String resultStatus) {
		nextResultStatus = resultStatus;
	}

	/** Blocks like the SDK and answers "resultStatus={..};result={..};memo={..}". */
	public String pay(String orderInfo) {
		String status = nextResultStatus;
		nextResultStatus = null;
		if ("9000".equals(status)) {
			return "resultStatus={9000};result={" + orderInfo + "&success=\"true\"};memo={}";
		}
		if ("8000".equals(status)) {
			return "resultStatus={8000};result={};memo={payment is being processed}";
		}
		if (status == null) {
			status = "4000";
		}
		return "resultStatus={" + status + "};result={};memo={payment failed: Alipay is not available}";
	}
}
