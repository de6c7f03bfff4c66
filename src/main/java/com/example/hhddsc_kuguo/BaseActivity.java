/*
 * Locks every screen to portrait and gives subclasses helpers: a non-cancelable wait dialog,
 * background work on the shared executor, posting back through the handler, and delayed execution
 * built from both.
 */
package com.example.hhddsc_kuguo;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class BaseActivity extends FragmentActivity {

	/**
	 * Created with the activity, so runnables posted here run on the looper of the thread that
	 * constructs it.
	 */
	protected Handler handler=new Handler();

	private WaitDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	public void back(View view){
		onBackPressed();
	}
	@SuppressWarnings("unused")
	public void onActionOperateClick(View view) {

	}
	protected void setMyRightBtn(@SuppressWarnings("unused") String text) {

	}
	protected Context getContext() {
		return this;
	}

	protected void showWaitDialog(String message) {
		// Each call replaces the field, so closeWaitDialog can only cancel the most recently shown
		// dialog.
		dialog = new WaitDialog(this);
		dialog.setContent(message);
		dialog.setCancelable(false);
		dialog.show();
	}

	protected void closeWaitDialog() {
		if (dialog != null) {
			try {
				dialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void doInBackgroud(Runnable runnable) {
		try {
			MyApplication.executorService.execute(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void doInForeground(Runnable runnable) {
		try {
			handler.post(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void delayedExecute(final int time, final Runnable run){
		doInBackgroud(new Runnable() {

			@Override
			public void run() {
				// The wait runs on a pool thread, so a 500 ms delay holds one executor thread for
				// 500 ms before run is posted to the handler.
				SystemClock.sleep(time);
				doInForeground(run);
			}
		});
	}
}
