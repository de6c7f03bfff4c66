// Stand-in for the phone that hosts the app (Robolectric is its host): it starts the app as a
// launcher does, runs the app's clock and main looper, starts the activities and services that the
// app asks for, stands in for the WebView's page engine (it tells each page's client that the page
// started, and a step later that it finished, and keeps the history; it loads no page) and prints
// what each screen shows.
// The start:  mvn test -Dtest=Phone  (-Dactivity=MainActivity starts that one instead)
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	/** Intents that name no activity of the app, such as the package installer's. */
	public final List<Intent> elsewhere = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final Map<Object, String> printed = new HashMap<>();
	private final Map<WebView, String> pages = new HashMap<>();

	@Test
	public void start() throws Exception {
		Process shop = shop("stubs/shop");
		try {
			String name = System.getProperty("activity");
			String app = RuntimeEnvironment.getApplication().getPackageName();
			open(name == null || name.isEmpty()
					? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app)
					: new Intent().setClassName(app, name.contains(".") ? name : app + "." + name));
			run(15000);
		} finally {
			stop(shop);
		}
	}

	/** Starts stubs/ShopServer.java on dir, as the README does, and waits until it answers. */
	public static Process shop(String dir) throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", dir)
				.redirectErrorStream(true).redirectOutput(new File("target/shop-server.log")).start();
		for (int i = 0; i < 300 && server.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return server;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the shop server did not start: see target/shop-server.log");
	}

	public static void stop(Process shop) throws InterruptedException {
		shop.destroy();
		shop.waitFor();
	}

	public Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		print(screen.get(), "opens");
		step();
		return screen.get();
	}

	/** The screen in front. */
	public Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/** Lets the app run for millis of its clock, a step of 100 ms at a time. */
	public void run(int millis) throws Exception {
		for (int time = 0; time < millis; time += 100) {
			Thread.sleep(20); // the app's own threads work meanwhile
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			step();
		}
	}

	private void step() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			System.out.println("service " + next.getComponent().getShortClassName() + " starts: " + next.getExtras());
			Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
					.create().startCommand(0, 1);
		}
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null) {
				open(next);
			} else {
				System.out.println("the app hands on: " + next);
				elsewhere.add(next);
			}
		}
		for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
			Activity activity = screen.get();
			if (activity.isFinishing()) {
				screens.remove(screen);
				screen.pause().stop().destroy();
				print(activity, "closes");
				continue;
			}
			List<View> views = new ArrayList<>();
			String texts = texts(activity.getWindow().getDecorView(), views);
			if (!texts.equals(printed.put(activity, texts)) && !texts.isEmpty()) {
				print(activity, "shows " + texts);
			}
			for (View view : views) {
				if (view instanceof WebView) {
					load(activity, (WebView) view);
				}
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			String texts = dialog.isShowing() ? "dialog " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()) : "dialog closed";
			String before = printed.put(dialog, texts);
			if (!texts.equals(before) && (before != null || dialog.isShowing())) {
				System.out.println("  " + texts);
			}
		}
	}

	/** The page engine: a newly loaded page starts now and finishes at the next step. */
	private void load(Activity activity, WebView web) {
		String url = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = pages.get(web);
		if (url == null || client == null || (url + " finished").equals(page)) {
			return;
		}
		if (url.equals(page)) {
			pages.put(web, url + " finished");
			client.onPageFinished(web, url);
		} else {
			pages.put(web, url);
			shadowOf(web).pushEntryToHistory(url);
			print(activity, "page " + url);
			client.onPageStarted(web, url, null);
		}
	}

	private static String texts(View view, List<View> views) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		views.add(view);
		String texts = view instanceof TextView && ((TextView) view).getText().length() > 0
				? "[" + ((TextView) view).getText() + "]" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i), views);
		}
		return texts;
	}

	private static void print(Activity activity, String what) {
		System.out.println(activity.getClass().getSimpleName() + ": " + what);
	}
}
