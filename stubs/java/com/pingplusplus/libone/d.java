// Stand-in for the payment SDK (no registry serves it): finds the app's resources by name.
package com.pingplusplus.libone;

import android.content.Context;

public class d {
	/** The id of the resource of that type and name in the app's package. */
	public static int a(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
