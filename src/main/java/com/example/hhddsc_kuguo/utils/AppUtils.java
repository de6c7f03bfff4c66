/*
 * Static helpers that read the app's label and version name from the package manager and compare
 * dotted version names.
 */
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

	/** 版本名 a 是否高于 b：按点分的各段依次比较数字，缺的段算 0；有一段不是数字时为 false */
	public static boolean isNewerVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		try {
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				// E.g. "1.1" against "1.0.2": segment 0 gives 1 vs 1, segment 1 gives 1 vs 0, so
				// true; "1.0" against "1" is equal throughout and gives false.
				int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
				if (d != 0) {
					return d > 0;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}
}
