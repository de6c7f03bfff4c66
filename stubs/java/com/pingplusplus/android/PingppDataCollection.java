// Stand-in for the payment SDK (no registry serves it): its report to its own server, which is
// not rebuilt; sendToServer only logs it.
package com.pingplusplus.android;

import android.content.Context;
import android.util.Log;

public class PingppDataCollection {
	public int sdkType;
	private final Context context;

	public PingppDataCollection(Context context) {
		this.context = context;
	}

	public void sendToServer() {
		Log.i("PingppDataCollection", "report of " + context.getPackageName() + ", sdkType " + sdkType);
	}
}
