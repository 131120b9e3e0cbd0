// Stand-in for the Alipay SDK's PayTask (the SDK and its billing cannot be had here): no payment can be
// made, so pay() answers as the Alipay client does for a failed order, resultStatus 4000. Only a test's
// own call to setNextResultStatus can make the next pay() answer otherwise (e.g. "9000" paid, "8000"
// waiting for confirmation); no app code calls it. Before a "9000" answer it delivers Alipay's notice
// that the order (out_trade_no) was paid to the order's notify_url, as Alipay's server does.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PayTask {
	private static volatile String nextResultStatus;

	/**
	 * The activity is ignored here, while the SDK's PayTask uses it to open the Alipay app or its
	 * web payment page.
	 */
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
			notifyPaid(orderInfo);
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

	/** POSTs out_trade_no=<order> to the order string's notify_url. */
	private static void notifyPaid(String orderInfo) {
		// Unlike Alipay, whose server sends a signed notice with many fields apart from the
		// client, pay() here posts only out_trade_no itself before answering, so a failed post
		// throws out of pay().
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8"))
						.getBytes(StandardCharsets.UTF_8));
			}
			c.getInputStream().close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The value of name="value" in the order string. */
	private static String field(String orderInfo, String name) {
		for (String pair : orderInfo.split("&")) {
			if (pair.startsWith(name + "=\"")) {
				return pair.substring(name.length() + 2, pair.length() - 1);
			}
		}
		return "";
	}
}
