// Stand-in for the payment SDK (no registry serves it): the SDK's one shared state.
package com.pingplusplus.android;

public class PingppObject {
	private static final PingppObject instance = new PingppObject();
	public PingppDataCollection dataCollection;
	public boolean isOne;

	public static PingppObject getInstance() {
		return instance;
	}
}
