package com.example.hhddsc_kuguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.hhddsc_kuguo.service.UpdateService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xutils.x;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {
	/**
	 * Every host's files are copied from here, and the menu and update file are read from here
	 * again as the expected content.
	 */
	private static final Path START_SHOP = Path.of("stubs/shop/www.shop-b.example");
	/**
	 * The temporary root the server serves: one folder per host name.
	 */
	private static Path shop;
	private static Process server;
	/**
	 * JUnit makes a new test object per test, so the screens and handed-on intents of one test
	 * never reach the next.
	 */
	private final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();

	/** The tests' own shop: the start's shop under each host, served by stubs/ShopServer.java. */
	@BeforeClass
	public static void startShop() throws Exception {
		shop = Files.createTempDirectory("shop");
		for (String host : new String[] {"www.mall-b.example", "www.shop-b.example", "www.shop-a.example"}) {
			try (Stream<Path> files = Files.walk(START_SHOP)) {
				// Files.walk lists a folder before its contents, and copying a folder makes an
				// empty one, so each parent exists before its files; the first entry is START_SHOP
				// itself, which relativizes to "" and so creates the host folder.
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, shop.resolve(host).resolve(START_SHOP.relativize(file).toString()));
				}
			}
		}
		// Returns only once the server accepts connections on port 80.
		server = Phone.shop(shop.toString());
	}

	@AfterClass
	public static void stopShop() throws Exception {
		Phone.stop(server);
	}

	@Before
	public void offerVersion102() throws IOException {
		// Rewritten before every test because some tests change or delete menu files.
		menu("www.mall-b.example", "1.0.2", "0");
		menu("www.shop-b.example", "1.0.2", "0");
		menu("www.shop-a.example", "1.0.2", "0");
	}

	/** The start shop's menu with another version and update type; its first title is the host. */
	private static void menu(String host, String ver, String updateType) throws IOException {
		Files.writeString(shop.resolve(host + "/common/appmenu"), Files.readString(START_SHOP.resolve("common/appmenu"))
				.replace("1.0.2", ver).replace("\"UpdateType\": \"0\"", "\"UpdateType\": \"" + updateType + "\"")
				.replace("首页", host));
	}

	private void runUntil(BooleanSupplier done) throws Exception {
		// At most 100 rounds of 100 ms, so up to 10 s of app clock, before the final assert fails
		// the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			phone.run(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String titles(Activity shop) {
		String titles = "";
		for (int id : new int[] {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5}) {
			titles += ((TextView) shop.findViewById(id)).getText() + " ";
		}
		return titles.trim();
	}

	private static int pixel(Activity shop, int id) {
		// Top-left pixel colour of a button image; the cast requires a bitmap drawable, so any
		// other drawable throws.
		return ((BitmapDrawable) ((ImageView) shop.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private Activity openMenuShop() throws Exception {
		Activity shop = phone.open(new Intent(app, MainActivity.class));
		// With the start menu the fifth title is 我的, so this waits until the downloaded menu has
		// set all five buttons.
		runUntil(() -> titles(shop).endsWith("我的"));
		return shop;
	}

	/** Presses 确认 in the update dialog and checks that the installer gets the shop's update file. */
	private void confirmInstallsTheUpdate() throws Exception {
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The installer intent names no activity of the app, so Phone collects it in elsewhere
		// instead of opening it; this waits for the download thread.
		runUntil(() -> !phone.elsewhere.isEmpty());
		Intent install = phone.elsewhere.get(0);
		// The download is saved under the app name plus .apk in external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "商城.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
		// Byte-for-byte equal to the file the server offers, so the whole body was written.
		assertArrayEquals(Files.readAllBytes(START_SHOP.resolve("download/shop.apk")), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void appStartMakesThePoolAndInitialisesXUtils() {
		// Checked with no screen opened, so both must be set up by the application alone.
		assertNotNull(MyApplication.executorService);
		assertSame(MyApplication.getApplication(), x.app());
	}

	@Test
	public void splashOpensTheShopAfterThreeSeconds() throws Exception {
		Activity splash = phone.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(splash instanceof WelocmeActivity);
		// At 2.9 s the splash is still in front; by 3.1 s it is finishing and the shop screen is
		// on top, so the switch falls between the two.
		phone.run(2900);
		assertSame(splash, phone.top());
		phone.run(200);
		assertTrue(splash.isFinishing());
		assertTrue(phone.top() instanceof temp_MainActivity);
	}

	@Test
	public void shopPageShowsTheWaitDialogWhileAPageLoads() throws Exception {
		Activity shop = phone.open(new Intent(app, temp_MainActivity.class));
		WebView web = shop.findViewById(R.id.wb_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		Dialog first = ShadowDialog.getShownDialogs().get(0);
		assertEquals("http://www.mall-b.example", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
		assertEquals("请稍等", ((TextView) first.findViewById(R.id.dialog_wait_msg_tv)).getText().toString());
		assertTrue(first.isShowing());
		// Phone is not stepped here, so the test calls the page client itself.
		client.onPageFinished(web, web.getUrl());
		assertFalse(first.isShowing());

		web.loadUrl("http://www.mall-b.example/cart");
		long started = SystemClock.uptimeMillis();
		client.onPageStarted(web, web.getUrl(), null);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		// Up to 100 rounds of 20 ms of real time while the main looper runs what is due; the
		// dialog must close on its own.
		for (int i = 0; i < 100 && again.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(again.isShowing());
		// And not before 10 s of app clock have passed since the page started.
		assertTrue(SystemClock.uptimeMillis() - started >= 10000);
	}

	@Test
	public void updateCheckOffersOnlyANewerVersion() throws Exception {
		// Each case is version, update type and expected buttons: 1.0.2 and 1.1 offer the update,
		// with 取消 hidden for type 1; 0.9.5, the text null and a failed request show no dialog.
		String[][] cases = {{"1.0.2", "0", "确认 取消"}, {"1.0.2", "1", "确认"}, {"1.1", "0", "确认 取消"}, {"0.9.5", "0", ""},
				{"null", "0", ""}, {"", "", ""}};
		for (String[] c : cases) {
			// The failed request comes last so the other cases still find the file; @Before writes
			// it again for the next test.
			if (c[0].isEmpty()) {
				Files.delete(shop.resolve("www.mall-b.example/common/appmenu")); // a failed request
			} else {
				menu("www.mall-b.example", c[0], c[1]);
			}
			// Clears the previous case's dialog so only this case's can be found.
			ShadowAlertDialog.reset();
			phone.open(new Intent(app, temp_MainActivity.class));
			if (c[2].isEmpty()) {
				// Nothing should appear, so the full 10 s of app clock pass before looking.
				phone.run(10000);
			} else {
				runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// "确认" alone when the negative button is hidden, "确认 取消" when both show, "" with no
			// dialog.
			String buttons = dialog == null ? "" : dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					+ (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE ? " 取消" : "");
			assertEquals(c[0] + " " + c[1], c[2], buttons);
			assertTrue(dialog == null || "发现新版本".equals(shadowOf(dialog).getTitle().toString()));
		}
	}

	@Test
	public void confirmDownloadsTheUpdateForTheInstaller() throws Exception {
		phone.open(new Intent(app, temp_MainActivity.class));
		confirmInstallsTheUpdate();
	}

	@Test
	public void aFailedDownloadStopsWithoutTheInstaller() throws Exception {
		// A path the server answers with 404, so reading the download fails.
		Intent intent = new Intent(app, UpdateService.class).putExtra("Key_App_Name", "商城")
				.putExtra("Key_Down_Url", "http://www.mall-b.example/download/missing.apk");
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().get();
		// Called directly, without Phone, so the download thread runs alone and is polled in real
		// time for up to 2 s.
		service.onStartCommand(intent, 0, 1);
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// No activity was started, so nothing was handed to the installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backOnTheWaitDialogClosesTheScreen() throws Exception {
		Activity shop = phone.open(new Intent(app, temp_MainActivity.class));
		// Back on the wait dialog shown at opening must finish the screen, not just close the
		// dialog.
		ShadowDialog.getShownDialogs().get(0).onBackPressed();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void menuShopBuildsTheBottomButtonsFromTheMenu() throws Exception {
		Activity shop = openMenuShop();
		WebView web = shop.findViewById(R.id.webView1);
		assertEquals("http://www.shop-b.example", shadowOf(web).getLastLoadedUrl());
		assertEquals("www.shop-b.example 分类 切换 购物车 我的", titles(shop));
		// Taken before any click, while the second button is unchosen.
		int unchosen = pixel(shop, R.id.img2);
		shop.findViewById(R.id.menu_bottom2).performClick();
		assertEquals("http://www.shop-b.example/category", shadowOf(web).getLastLoadedUrl());
		// Orange for the chosen button, grey for the others; choosing the second turns the first
		// grey.
		assertEquals(0xFFFF6D00, pixel(shop, R.id.img2));
		assertEquals(0xFF9E9E9E, unchosen);
		assertEquals(unchosen, pixel(shop, R.id.img1));
	}

	@Test
	public void eachButtonGetsItsOwnImageFromAMenuOfFourOrSixAndATwoPartVersionIsNewer() throws Exception {
		menu("www.shop-b.example", "1.1", "0");
		Path menuB = shop.resolve("www.shop-b.example/common/appmenu"), menuA = shop.resolve("www.shop-a.example/common/appmenu");
		// In shop-b's menu home_a becomes home_b and the entry ending in "/user" is removed,
		// leaving four buttons; shop-a's menu gets a sixth entry titled 6.
		Files.writeString(menuB, Files.readString(menuB).replace("home_a", "home_b").replaceAll(",\\s*\\{[^{]*\"/user\"}", ""));
		Files.writeString(menuA, Files.readString(menuA).replace("\"/user\"}", "\"/user\"}, {\"Title\": \"6\"}"));
		List<Throwable> crashes = new Vector<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // on a phone, any thread's crash ends the app
		Activity shop = phone.open(new Intent(app, MainActivity.class));
		Thread.sleep(1000); // the menu thread fetches every image before the screen sets the first button
		// Four titles end in 购物车, and a dialog shows that the two-part version 1.1 is offered.
		runUntil(() -> titles(shop).endsWith("购物车") && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(0xFFFF6D00, pixel(shop, R.id.img1));
		assertEquals(0xFF9E9E9E, pixel(shop, R.id.img2));
		shop.findViewById(R.id.menu_bottom3).performClick();
		// Shop-a's six-entry menu still fills the five buttons with its first five titles.
		runUntil(() -> titles(shop).equals("www.shop-a.example 分类 切换 购物车 我的"));
		// A version with a non-number part; switching back must still show shop-b's menu and crash
		// no thread.
		Files.writeString(menuB, Files.readString(menuB).replace("1.1", "1.0.x"));
		shop.findViewById(R.id.menu_bottom3).performClick();
		runUntil(() -> titles(shop).startsWith("www.shop-b.example"));
		// Any uncaught exception from any thread during the test fails here.
		assertEquals(List.of(), crashes);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void thirdButtonSwitchesShopsAndOffersUpdatesOnTheDefaultOnly() throws Exception {
		Activity shop = openMenuShop();
		WebView web = shop.findViewById(R.id.webView1);
		shop.findViewById(R.id.menu_bottom3).performClick();
		// A switch loads the other shop's address with a trailing slash.
		assertEquals("http://www.shop-a.example/", shadowOf(web).getLastLoadedUrl());
		runUntil(() -> titles(shop).startsWith("www.shop-a.example"));
		// Still one alert dialog after switching to shop-a, though its menu also offers 1.0.2;
		// switching back to shop-b adds a second.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
		shop.findViewById(R.id.menu_bottom3).performClick();
		assertEquals("http://www.shop-b.example/", shadowOf(web).getLastLoadedUrl());
		runUntil(() -> titles(shop).startsWith("www.shop-b.example"));
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
	}

	@Test
	public void menuShopConfirmDownloadsTheUpdateForTheInstaller() throws Exception {
		openMenuShop();
		confirmInstallsTheUpdate();
	}

	@Test
	public void aClickedLinkIsLoadedAndItsNumberBecomesTheID() throws Exception {
		Activity shop = openMenuShop();
		WebView web = shop.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client loads the link itself and returns true, so the WebView does not load it
		// again.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://13800138000.host.example/item"));
		assertEquals("http://13800138000.host.example/item", shadowOf(web).getLastLoadedUrl());
		shop.findViewById(R.id.menu_bottom4).performClick();
		// The number in the link's host goes to the cart page as parameter a.
		assertEquals("http://www.shop-b.example/cart?a=13800138000", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "http://m.host.example/");
		File id = new File(Environment.getExternalStorageDirectory(), "ID.txt");
		// After the next link the number is also written to ID.txt in external storage.
		assertEquals("13800138000", Files.readString(id.toPath()));
	}

	@Test
	public void backGoesBackInThePageThenLeaves() throws Exception {
		Activity shop = openMenuShop();
		WebView web = shop.findViewById(R.id.webView1);
		shop.findViewById(R.id.menu_bottom2).performClick();
		// One step lets Phone push the category page into the WebView's history, so there is a
		// page to go back to.
		phone.run(100);
		// Back is consumed and returns to the shop's root page without closing the screen.
		assertTrue(shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("http://www.shop-b.example", web.getUrl());
		assertFalse(shop.isFinishing());
		// With no page left to go back to, a full back press closes the screen.
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shop.isFinishing());
	}

	@Test
	public void clearCacheDeletesTheDatabasesAndCacheFoldersRecursively() throws Exception {
		MainActivity shop = (MainActivity) openMenuShop();
		File webviewCache = new File(shop.getCacheDir(), "webviewCache");
		File appCache = new File(shop.getFilesDir(), "webcache");
		// A nested folder under webviewCache and a flat one under webcache, each holding a file,
		// so only a recursive delete removes them.
		for (File folder : new File[] {new File(webviewCache, "a/b"), appCache}) {
			assertTrue(folder.mkdirs() && new File(folder, "page").createNewFile());
		}
		// An empty database, so the check also covers deleting the databases.
		shop.openOrCreateDatabase("webview.db", 0, null).close();
		shop.clearWebViewCache();
		assertFalse(webviewCache.exists() || appCache.exists() || shop.getDatabasePath("webview.db").exists());
	}
}
