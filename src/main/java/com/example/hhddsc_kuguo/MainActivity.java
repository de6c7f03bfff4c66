/*
 * Shows a shop site in a WebView with a five-slot bottom menu whose titles, images and links come
 * from a JSON menu fetched from the current home URL. onCreate finds the views, configures the
 * WebView, loads the home page and starts a background thread that runs getCode. getCode parses
 * the menu, downloads two bitmaps per slot and posts one message per slot to the UI-thread
 * handler, which fills labels and click listeners. The same response carries a version record that
 * can post message 123, which opens an update dialog that starts UpdateService. homeurl, ID and
 * the bitmap arrays are shared by the worker thread, the handler and the click listeners.
 */
package com.example.hhddsc_kuguo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.hhddsc_kuguo.service.UpdateService;
import com.example.hhddsc_kuguo.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	private static final int HANDLER_LOAD_IMAGE_SUCCESS = 0;// 成功
	private static final String VERSION = "20160411";

	private ImageView bt1, bt2, bt3, bt4, bt5;// 五个按钮的背面
	private LinearLayout menu_bottom1, menu_bottom2, menu_bottom3,
			menu_bottom4, menu_bottom5;// 按钮的整个区域
	private String UpdateType;

	private TextView tv1, tv2, tv3, tv4, tv5;// 五个按钮的文字

	/**
	 * Entry i parsed from the "Applications" array belongs to menu slot i+1; entries past the
	 * fifth are ignored.
	 */
	private button[] dataArr = new button[5];// 按钮数据

	private ImageView[] btnArr = new ImageView[5];// 按钮背面数据

	/**
	 * Holds each slot's ImgB bitmap, which a slot shows after it is clicked.
	 */
	private Bitmap[] imageArr = new Bitmap[5];// 按钮正面图片

	/**
	 * Holds each slot's ImgA bitmap, which a slot shows at first and whenever another slot is
	 * clicked.
	 */
	private Bitmap[] imageArr2 = new Bitmap[5];// 按钮背面图片

	private WebView web;// 显示网页

	private static String hhddsc_url = "http://www.shop-a.example";
	private static String kuguo_91__url = "http://www.shop-b.example";
	private static String bangnizhuan_url = "http://www.shop-c.example/common/appmenu";
	private static String miyao__url = "http://www.shop-d.example";
	private static String laiyifen_url = "http://www.shop-e.example";

	/**
	 * Base for page loads, the menu request, image URLs and the update download URL; being static,
	 * it keeps its value across instances of this activity in the same process, and slot 3 toggles
	 * it between two sites.
	 */
	private static String homeurl = kuguo_91__url;

	private static String menuurl = "/common/appmenu";

	private Bitmap bitmap, bitmap2;

	private String version;

	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private static final String TAG = null;

	/**
	 * True from onPageStarted until onPageFinished; the 10-second timer checks it before closing
	 * the wait dialog.
	 */
	private boolean is_showdialog = true;

	private Object code;

	private Object view;

	/**
	 * Host label taken from a clicked link; once set, menu links are loaded with "?a=" plus this
	 * value appended.
	 */
	private String ID;

	/**
	 * Relative path from the menu's AndroidVer.LinkUrl; client_updateUrl gets a copy only when a
	 * newer version is reported.
	 */
	private String updateUrl;
	private String client_updateUrl;

	/**
	 * The confirm button starts UpdateService with the app name and homeurl + updateUrl as the
	 * download URL; setCancelable(false) stops back or an outside tap from dismissing the dialog.
	 */
	private void dialog(final String updateUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("搜索到新版本，如不更新会导致某些功能异常!");
		builder.setTitle("发现新版本");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this,
								UpdateService.class);
						intent.putExtra(
								"Key_App_Name",
								AppUtils.getAppName(getApplicationContext()));
						intent.putExtra("Key_Down_Url", homeurl
								+ updateUrl);
						startService(intent);
					}
				});
		// A cancel button is offered only for UpdateType "0"; for any other value the only button
		// is confirm. UpdateType is set in getCode before message 123 is posted.
		if(UpdateType.equals("0") ){
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ss);
		showWaitDialog("正在加载数据");

		// Runs before setWebViewClient because getView inside it assigns web.
		all_fuction();

		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The client loads every URL itself and returns true, so links open in this
				// WebView rather than an external browser.
				view.loadUrl(url);
				web.getUrl();

				try {

					String phoneno = url.substring(url.indexOf(":") + 3,
							url.indexOf(".h"));

					// A label other than "m" becomes the new ID. The label "m" instead writes the
					// ID held so far to ID.txt at the external storage root, replacing that file's
					// contents.
					if (phoneno != "" && !phoneno.equals("m")) {
						ID = phoneno;
					} else {
						File sdcard = Environment.getExternalStorageDirectory();
						File file = new File(sdcard, "ID.txt");

						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							fos.write(ID.getBytes());
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e) {

								}
							}
						}

						Log.i("info", "header.value:  " + ID);

					}

				} catch (Exception e) {
					e.printStackTrace();

				}

				return true;
			};

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				// The load has finished, so the pending timeout must not act.
				is_showdialog = false;
				Log.e("is_showdialog_1", "==" + is_showdialog);

				closeWaitDialog();
			}

			@Override
			public void onPageStarted(WebView view, final String url,
					Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				is_showdialog = true;

				Log.e("GETUrl", "==" + web.getUrl());

				// 10秒后页面仍未加载完成则关闭等待框
				delayedExecute(10000, new Runnable() {

					@Override
					public void run() {
						// The timer closes the dialog only if the WebView still shows this same
						// URL and no finish has arrived; a later navigation starts its own timer.
						if (url.equals(web.getUrl()) && is_showdialog) {

							closeWaitDialog();

						}

					}

				});

			}
		});

	}

	/**
	 * getView must come first, since initWebView and loadUrl use web; loadImageCode returns at
	 * once and the menu fills in later through the handler.
	 */
	private void all_fuction() {
		getView();
		initWebView();
		loadImageCode();
		web.loadUrl(homeurl);
		// 设置编码格式为utf-8
		web.getSettings().setDefaultTextEncodingName("utf8");

	}

	/**
	 * Network requests are not allowed on Android's main thread, so getCode runs on a new thread;
	 * an IOException is only printed, and the menu slots stay empty.
	 */
	private void loadImageCode() {

		new Thread() {

			@Override
			public void run() {
				try {
					getCode();
				} catch (IOException e) {

					e.printStackTrace();
				}

			};

		}.start();
	}

	/**
	 * Fetches homeurl + menuurl and parses the body only on HTTP 200. The JSON must hold an
	 * "Applications" array and an "AndroidVer" object with LinkUrl, Ver and UpdateType. Any
	 * missing key throws JSONException, which is printed and abandons the rest, including all
	 * button updates.
	 */
	private void getCode() throws IOException {
		HttpClient client = new DefaultHttpClient();

		String uri = homeurl + menuurl;
		HttpGet get = new HttpGet(uri);
		HttpResponse resp = client.execute(get);
		if (resp.getStatusLine().getStatusCode() == 200) {
			String body = EntityUtils.toString(resp.getEntity(), "UTF-8");
			Log.e("MainMenu", body + "");

			try {

				JSONObject obj = new JSONObject(body);
				JSONArray applications = obj.getJSONArray("Applications");
				JSONObject verobj = obj.getJSONObject("AndroidVer");
				updateUrl = verobj.getString("LinkUrl");
				version = verobj.getString("Ver");
				UpdateType = verobj.getString("UpdateType"); 
				Log.e("Test", "====" + version);

				// 版本更新
				if (!version.equals("null")) {
					// The version check is done only while the kuguo_91__url site is the home URL.
					if (homeurl.equals(kuguo_91__url)) {

						String str_client_version = AppUtils
								.getVersionName(getApplicationContext());

						if (AppUtils.isNewerVersion(version,
								str_client_version)) {
							// client_updateUrl is assigned before the message is sent, so case 123
							// in the handler finds it set.
							Message msg = new Message();
							msg.what = 123;
							client_updateUrl = updateUrl;
							handler.sendMessage(msg);
						}

					}

				}

				// Copies at most five entries; with fewer, later slots keep the entries of an
				// earlier load, or null.
				for (int i = 0; i < applications.length() && i < dataArr.length; i++) {
					button btn = new button();

					JSONObject jec = new JSONObject(applications.get(i)
							.toString());
					btn.Title = jec.get("Title").toString();
					btn.ColorA = jec.get("ColorA").toString();
					btn.ColorB = jec.get("ColorB").toString();
					btn.ImgA = jec.get("ImgA").toString();
					btn.ImgB = jec.get("ImgB").toString();
					btn.LinkUrl = jec.get("LinkUrl").toString();

					dataArr[i] = btn;

				}

				// Downloads run one slot at a time, and each slot's message is posted after its
				// bitmaps are stored. Example: the third entry has j = 2, so what = 3, and the
				// handler reads imageArr2[2] for slot 3.
				for (int j = 0; j < applications.length() && j < dataArr.length; j++) {

					button btn = dataArr[j];
					if (homeurl.equals(miyao__url)) {
						// ImgA and ImgB are paths relative to the site root, joined with "/".
						bitmap = getHttpBitmap(homeurl + "/" + btn.ImgA);
						bitmap2 = getHttpBitmap(homeurl + "/" + btn.ImgB);
					} else {
						bitmap = getHttpBitmap(homeurl + "/" + btn.ImgA);
						bitmap2 = getHttpBitmap(homeurl + "/" + btn.ImgB);
					}
					Log.e("urlTest_btn.ImgA", "-------------------" + homeurl
							+ "/" + btn.ImgA);
					Log.e("urlTest_btn.ImgB", "-------------------" + homeurl
							+ "/" + btn.ImgB);
					// ImgB goes to imageArr and ImgA to imageArr2; the names of the local
					// variables are crossed.
					imageArr[j] = bitmap2;
					imageArr2[j] = bitmap;

					Message msg = new Message();
					msg.what = j + 1;
					msg.obj = btn;
					handler.sendMessage(msg);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		client.getConnectionManager().shutdown();

	}

	/**
	 * Created on the main thread, so its messages run there. what 1 to 5 fill a menu slot with the
	 * message's entry; 123 shows the update dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 获取传下来的按钮数据
			final button btn = (button) msg.obj;
			// 用这个按钮自己的图片：后台线程此时可能已在取下一个按钮的图片
			final Bitmap bitmap = msg.what >= 1 && msg.what <= imageArr2.length ? imageArr2[msg.what - 1] : null;

			switch (msg.what) {
			case 1:
				bt1.setImageBitmap(bitmap);
				// A slot whose ImgA download returned null gets no title and no listener, so a tap
				// on it does nothing.
				if (bitmap != null) {
					tv1.setText(btn.Title);
					bt1.setImageBitmap(bitmap);
					menu_bottom1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWaitDialog("正在加载数据");
							// The ID is appended as the "a" query parameter once a link has set
							// it.
							if (ID == null) {
								web.loadUrl(homeurl + btn.LinkUrl);
							} else {
								web.loadUrl(homeurl + btn.LinkUrl + "?a=" + ID);
							}

							Log.e("asd", "--------------" + btn.LinkUrl);

							// The clicked slot shows its ImgB and the other four go back to ImgA.
							// Slots 1, 2, 4 and 5 all follow this pattern.
							bitmap2 = imageArr[0];
							bt1.setImageBitmap(bitmap2);
							bt2.setImageBitmap(imageArr2[1]);
							bt3.setImageBitmap(imageArr2[2]);
							bt4.setImageBitmap(imageArr2[3]);
							bt5.setImageBitmap(imageArr2[4]);
						}
					});
				}
				break;

			case 2:
				if (bitmap != null) {
					tv2.setText(btn.Title);
					bt2.setImageBitmap(bitmap);
					menu_bottom2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWaitDialog("正在加载数据");
							if (ID == null) {
								web.loadUrl(homeurl + btn.LinkUrl);
							} else {
								web.loadUrl(homeurl + btn.LinkUrl + "?a=" + ID);
							}

							Log.e("asd", "--------------" + btn.LinkUrl);
							Log.e("is_showdialog_2", "==" + homeurl
									+ btn.LinkUrl + "?a=" + ID);

							bitmap2 = imageArr[1];
							bt2.setImageBitmap(bitmap2);
							bt1.setImageBitmap(imageArr2[0]);
							bt3.setImageBitmap(imageArr2[2]);
							bt4.setImageBitmap(imageArr2[3]);
							bt5.setImageBitmap(imageArr2[4]);

						}
					});
				}
				break;
			// Slot 3 switches sites instead of switching images, then calls loadImageCode so that
			// all five slots are rebuilt from the new site's menu.
			case 3:
				if (bitmap != null) {
					tv3.setText(btn.Title);
					bt3.setImageBitmap(bitmap);
					menu_bottom3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWaitDialog("正在加载数据");
							// 在两个站点之间切换
							if (homeurl.equals(kuguo_91__url)) {
								homeurl = hhddsc_url;
								menuurl = "/common/appmenu";
							} else {
								homeurl = kuguo_91__url;
								menuurl = "/common/appmenu";
							}

							// The link is the one from the old site's menu, now joined to the new
							// homeurl; because homeurl is static, the switch also changes the
							// prefix of later update downloads.
							if (ID == null) {
								web.loadUrl(homeurl + btn.LinkUrl);
							} else {
								web.loadUrl(homeurl + btn.LinkUrl + "?a=" + ID);
							}
							loadImageCode();
							Log.e("is_showdialog_2", "==" + homeurl
									+ btn.LinkUrl + "?a=" + ID);
						}
					});
				}
				break;

			case 4:
				if (bitmap != null) {
					tv4.setText(btn.Title);
					bt4.setImageBitmap(bitmap);
					menu_bottom4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWaitDialog("正在加载数据");

							if (ID == null) {
								web.loadUrl(homeurl + btn.LinkUrl);
							} else {
								web.loadUrl(homeurl + btn.LinkUrl + "?a=" + ID);
							}

							bitmap2 = imageArr[3];
							bt4.setImageBitmap(bitmap2);
							bt2.setImageBitmap(imageArr2[1]);
							bt3.setImageBitmap(imageArr2[2]);
							bt1.setImageBitmap(imageArr2[0]);
							bt5.setImageBitmap(imageArr2[4]);
							Log.i("aaaa", "bytes: " + homeurl + btn.LinkUrl
									+ "?a=" + ID);
						}
					});
				}
				break;
			case 5:
				if (bitmap != null) {
					tv5.setText(btn.Title);
					bt5.setImageBitmap(bitmap);
					menu_bottom5.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWaitDialog("正在加载数据");
							if (ID == null) {
								web.loadUrl(homeurl + btn.LinkUrl);
							} else {
								web.loadUrl(homeurl + btn.LinkUrl + "?a=" + ID);
							}

							Log.i("aaaa", "bytes: " + homeurl + btn.LinkUrl
									+ "?a=" + ID);

							bitmap2 = imageArr[4];
							bt5.setImageBitmap(bitmap2);
							bt2.setImageBitmap(imageArr2[1]);
							bt3.setImageBitmap(imageArr2[2]);
							bt4.setImageBitmap(imageArr2[3]);
							bt1.setImageBitmap(imageArr2[0]);

						}
					});
				}
				break;

			case 123:
				// The dialog is skipped when no update path came with the menu.
				if(!TextUtils.isEmpty(client_updateUrl)){
					dialog(client_updateUrl);
				}
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Turns on JavaScript and DOM storage. LOAD_NO_CACHE always fetches pages from the network.
	 * Database and app-cache paths point at files dir + "/webcache", the same folder
	 * clearWebViewCache deletes.
	 */
	private void initWebView() {
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不从缓存，直接从网络加载
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME;
		web.getSettings().setDatabasePath(cacheDirPath);
		web.getSettings().setAppCachePath(cacheDirPath);
		web.getSettings().setAppCacheEnabled(true);

	}

	/**
	 * 清除webView的缓存
	 */
	public void clearWebViewCache() {
		// 清除缓存
		try {
			// Removes the two WebView databases by name; a failure is printed and the directory
			// cleanup still runs.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		File appCacheDir = new File(getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME);
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath()
				+ "/webviewCache");
		Log.e(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());
		Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
		// Each cache folder is deleted recursively, and only if it exists.
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}

	/**
	 * 获取http请求的图片流
	 * 
	 * @param url
	 *            请求的url
	 * @return Bitmap
	 */
	public static Bitmap getHttpBitmap(String url) {
		// Returns null when the URL is malformed, the connection or read fails, or the bytes are
		// not a decodable image, because every exception is caught and printed. The 6000 ms limit
		// covers only connecting, and the call blocks its thread, so it must run off the main
		// thread, as getCode does.
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			// 设置超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			bitmap = BitmapFactory.decodeStream(is);
			// 关闭数据流
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * 递归删除文件和文件夹
	 * 
	 * @param file
	 *            要删除的根目录
	 */
	public void deleteFile(File file) {
		Log.i(TAG, "delete file path=" + file.getAbsolutePath());

		// Children are deleted before their directory, because File.delete does not remove a
		// directory that still has contents.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			// For a plain file this second delete returns false and changes nothing.
			file.delete();
		} else {
			Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
		}
	}

	/**
	 * Back steps through the WebView's history first; only when there is no history does the
	 * default handling, such as finishing the activity, run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// go_back

		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {

			web.goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Must run after setContentView(R.layout.ss), since findViewById searches the current layout
	 * and returns null before it is set.
	 */
	private void getView() {

		web = (WebView) findViewById(R.id.webView1);
		bt1 = (ImageView) findViewById(R.id.img1);
		bt2 = (ImageView) findViewById(R.id.img2);
		bt3 = (ImageView) findViewById(R.id.img3);
		bt4 = (ImageView) findViewById(R.id.img4);
		bt5 = (ImageView) findViewById(R.id.img5);

		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		tv4 = (TextView) findViewById(R.id.tv4);
		tv5 = (TextView) findViewById(R.id.tv5);

		menu_bottom1 = (LinearLayout) findViewById(R.id.menu_bottom1);
		menu_bottom2 = (LinearLayout) findViewById(R.id.menu_bottom2);
		menu_bottom3 = (LinearLayout) findViewById(R.id.menu_bottom3);
		menu_bottom4 = (LinearLayout) findViewById(R.id.menu_bottom4);
		menu_bottom5 = (LinearLayout) findViewById(R.id.menu_bottom5);

	}

}
