/*
 * Downloads an APK, named and located by the starting intent's extras, into external storage on a
 * background thread, then asks the system to open it with the package installer. onStartCommand
 * returns at once, and the thread does the whole download, the installer request and the stop. The
 * service stops itself after a success and after a failure alike. A failure is only logged, and
 * the installer is then not started.
 */
package com.example.hhddsc_kuguo.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载新版本，下载完成后交给安装程序 */
public class UpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String appName = intent.getStringExtra("Key_App_Name");
		// A missing name gives the file name null.apk; a missing URL makes new URL throw, which is
		// caught below.
		final String downUrl = intent.getStringExtra("Key_Down_Url");
		new Thread() {
			@Override
			public void run() {
				File file = new File(Environment.getExternalStorageDirectory(), appName + ".apk");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
					conn.setConnectTimeout(6000);
					// Both streams are closed before the installer is started, so the file is
					// complete when it is opened.
					try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = is.read(buffer)) != -1;) {
							os.write(buffer, 0, n);
						}
					}
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Needed because the activity is started from a service context, which has no
					// task of its own.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					Log.e("UpdateService", "download failed: " + downUrl, e);
				}
				stopSelf();
			}
		}.start();
		// If the process is killed, the system does not restart the service, so an interrupted
		// download is not retried.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
