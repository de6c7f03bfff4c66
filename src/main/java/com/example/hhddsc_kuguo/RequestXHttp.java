/*
 * Wraps an xUtils GET so callers see only two outcomes: the response body as a string, or an error
 * code with a message.
 */
package com.example.hhddsc_kuguo;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RequestXHttp {

	/** GET url through xUtils; the body goes to callBack.onSuccess, a failure to callBack.onError. */
	public static void get(String url, final mCallBack<String> callBack) {
		x.http().get(new RequestParams(url), new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				callBack.onSuccess(result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// The HTTP status code when the server answered with an error status, otherwise 0,
				// e.g. when no connection could be made.
				int code = ex instanceof HttpException ? ((HttpException) ex).getCode() : 0;
				callBack.onError(code, ex.getMessage());
			}

			// Cancellation and completion are ignored, so a cancelled request calls neither of
			// callBack's methods.
			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
}
