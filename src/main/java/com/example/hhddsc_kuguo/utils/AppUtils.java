package com.example.hhddsc_kuguo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/** 应用名称 */
	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** 清单中的版本名 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
