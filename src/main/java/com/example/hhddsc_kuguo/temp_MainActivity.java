/*
 * Main screen: a WebView loads the configured home site while a wait dialog covers each page load,
 * and a menu request checks for an app update. The WebViewClient uses is_showdialog to track
 * whether the dialog is up, and a 10-second fallback closes it if a page never finishes. A newer
 * server version found in the menu JSON is posted as message 123 to the Handler, which shows the
 * update prompt. Confirming the prompt starts UpdateService with the download URL.
 */
package com.example.hhddsc_kuguo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.hhddsc_kuguo.service.UpdateService;
import com.example.hhddsc_kuguo.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class temp_MainActivity extends BaseActivity {
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private static String hhddsc_url = "http://www.mall-a.example";
	private static String kuguo_91__url = "http://www.mall-b.example";
	private static String miyao__url = "http://www.mall-c.example";
	private static String laiyifen_url = "http://www.mall-d.example";
	/**
	 * homeurl picks which of the four site roots the app opens. It is also the prefix for the menu
	 * request and for the update download path.
	 */
	private static String homeurl = kuguo_91__url; // 这里变换
	private static String menuurl = "/common/appmenu";
	private WebView wb_view;
	private String updateUrl;
	private String version;
	private String UpdateType;
	private String client_updateUrl;
	/**
	 * True while the wait dialog counts as open; it starts true because onCreate shows the dialog
	 * before the first page load.
	 */
	private boolean is_showdialog = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss_temp);
		showWaitDialog("请稍等");
		initView();
		initWebView();
		wb_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				is_showdialog = false;
				closeWaitDialog();
			}

			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// 如果不是正常关闭loadding的话 则设置10s后强制关闭loadding
				if (!is_showdialog) {
					// The dialog is shown again only if an earlier onPageFinished cleared the
					// flag, so repeated starts with no finish in between, as in a redirect, skip
					// this call.
					showWaitDialog("请稍等");
				}
				is_showdialog = true;
				// After 10000 ms the dialog is closed only if the WebView still shows the url this
				// start captured and onPageFinished has not cleared the flag in the meantime.
				delayedExecute(10000, new Runnable() {
					@Override
					public void run() {
						// 当url不变化并且没有触发OnpageFinshed事件时才执行
						if (url.equals(wb_view.getUrl()) && is_showdialog) {
							closeWaitDialog();
						}
					}
				});
			}
		});

		// ==================版本升级=============================

		RequestXHttp.get(homeurl + menuurl, new mCallBack<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject jsonObject;
				try {
					Log.e("ASD", "====" + result);
					// Expects an AndroidVer object holding LinkUrl, Ver and UpdateType. A missing
					// key throws JSONException, which is only printed, so no prompt appears.
					jsonObject = new JSONObject(result).getJSONObject("AndroidVer");
					updateUrl = jsonObject.getString("LinkUrl");
					version = jsonObject.getString("Ver");
					UpdateType = jsonObject.getString("UpdateType");
					// 1.首先判断版本  先读取服务器 如果服务器版本高于本地则更新
					if (!version.equals("null")) {
						// This block is reached only when Ver is not the literal text "null".
						String localversion = AppUtils.getVersionName(getApplicationContext());
						if (AppUtils.isNewerVersion(version, localversion)) {
							Message msg = new Message();
							// 123 is the only code handleMessage acts on. The Handler was created
							// with the Activity, so the dialog is built on that Activity's thread.
							msg.what = 123;
							client_updateUrl = updateUrl;
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(int ResultCode, String Error) {

			}
		});

	}

	private void initView() {
		wb_view = (WebView) findViewById(R.id.wb_view);
		wb_view.loadUrl(homeurl);

	}

	private void initWebView() {
		wb_view.getSettings().setJavaScriptEnabled(true);
		wb_view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE sends every load to the network, while DOM storage, the database and the
		// app cache still use files under filesDir plus "/webcache".
		wb_view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wb_view.getSettings().setDomStorageEnabled(true);
		wb_view.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
		wb_view.getSettings().setDatabasePath(cacheDirPath);
		wb_view.getSettings().setAppCachePath(cacheDirPath);
		wb_view.getSettings().setAppCacheEnabled(true);

	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 123:
				// An empty LinkUrl produces no prompt, so the user is never offered a blank
				// download.
				if (!TextUtils.isEmpty(client_updateUrl)) {
					dialog(client_updateUrl);
				}
				break;
			}
		};
	};

	// ======版本更新
	private void dialog(final String updateUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Log.e("QQQ", "==" + updateUrl);
		builder.setMessage("搜索到有新版本，如不更新会导致某些功能异常!");
		builder.setTitle("发现新版本");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(temp_MainActivity.this, UpdateService.class);
				intent.putExtra("Key_App_Name", AppUtils.getAppName(getApplicationContext()));
				// The server's LinkUrl is used as a path under homeurl; for example, a LinkUrl of
				// "/app.apk" becomes homeurl + "/app.apk".
				intent.putExtra("Key_Down_Url", homeurl + updateUrl);
				startService(intent);
			}
		});
		// UpdateType "0" adds a Cancel button. Any other value leaves only Confirm, and because
		// setCancelable(false) stops Back from closing the dialog, the user must confirm.
		if (UpdateType.equals("0")) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		builder.setCancelable(false);
		builder.create().show();
	}
	

}
