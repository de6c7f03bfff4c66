// Stand-in for the payment SDK (no registry serves it): the caller's result callback.
package com.pingplusplus.libone;

import android.content.Intent;

public interface PayResultCallBack {
	void getPayResult(Intent result);
}
