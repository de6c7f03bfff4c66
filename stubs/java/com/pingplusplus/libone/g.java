// Stand-in for the payment SDK (no registry serves it): receives a payment's result.
package com.pingplusplus.libone;

import android.content.Intent;

public interface g {
	void a(Intent result);
}
