// Stand-in for the payment SDK's payment (no registry serves it). The billing service is not
// rebuilt: every payment answers unpaid ("fail", code 0), unless a test's own call to
// answerPaid(true) makes it answer paid ("success", code -1).
package com.pingplusplus.libone;

import android.app.Activity;
import android.content.Intent;

public class PayActivity {
	/** The channel of the last payment started. */
	public static String channel;
	private static boolean paid;

	/** For tests only. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static void a(Activity activity, String bill, String url, String channel, g callback) {
		PayActivity.channel = channel;
		Intent result = new Intent();
		result.putExtra("result", paid ? "success" : "fail");
		result.putExtra("code", paid ? -1 : 0);
		callback.a(result);
	}
}
