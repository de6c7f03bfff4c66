/*
 * Robolectric tests of the object returned by a.a, shown as a dialog from a plain
 * FragmentActivity. They check which channels it lists and in what order, the channel code a
 * choice passes on, the phone-state permission two channels ask for, and what reaches the caller
 * when it closes. The channel switches and indexes in PingppOnePayment, PayActivity's answers and
 * a.h are static and outlive a test. For that reason @Before turns all five channels on in a fixed
 * order and @After resets the answers. Every result handed back is collected in results.
 */
package com.pingplusplus.libone.a;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.example.hhddsc_kuguo.R;
import com.pingplusplus.android.PingppObject;
import com.pingplusplus.libone.PayActivity;
import com.pingplusplus.libone.PingppOnePayment;
import com.pingplusplus.libone.a_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayChannelDialogTest {
	private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";
	private final List<Intent> results = new ArrayList<>();
	/**
	 * Created, started and resumed for each test; its fragment manager shows the dialog, and its
	 * started-for-result activities carry the permission requests.
	 */
	private final ActivityController<FragmentActivity> caller = Robolectric.buildActivity(FragmentActivity.class).setup();
	private a dialog;

	@Before
	public void enableAllChannels() {
		PingppOnePayment.SHOW_CHANNEL_WECHAT = PingppOnePayment.SHOW_CHANNEL_UPACP = PingppOnePayment.SHOW_CHANNEL_ALIPAY = true;
		PingppOnePayment.SHOW_CHANNEL_BFB = PingppOnePayment.SHOW_CHANNEL_JDPAY = true;
		// Indexes 1 to 5 fix the list order: 微信支付, 银联支付, 支付宝, 百度钱包, 京东支付.
		PingppOnePayment.CHANNEL_WECHAT_INDEX = 1;
		PingppOnePayment.CHANNEL_UPACP_INDEX = 2;
		PingppOnePayment.CHANNEL_ALIPAY_INDEX = 3;
		PingppOnePayment.CHANNEL_BFB_INDEX = 4;
		PingppOnePayment.CHANNEL_JDPAY_INDEX = 5;
	}

	@After
	public void answerUnpaid() {
		// Resets PayActivity to answer unpaid and a.h to false for the next test.
		PayActivity.answerPaid(false);
		a.h = false;
	}

	/** As the README's example shows it. */
	private void show() {
		dialog = a.a("bill", "customer", "http://pay.example/charge", results::add);
		dialog.show(caller.get().getSupportFragmentManager(), "pay");
		// Runs pending main-thread work so the list exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return dialog.getDialog().findViewById(R.id.lv_pay_channel);
	}

	private String names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			// Reads b() of each row's item.
			names.add(((a_2) list().getItemAtPosition(i)).b());
		}
		return names.toString();
	}

	private void choose(String name) {
		for (int i = 0; i < list().getCount(); i++) {
			if (((a_2) list().getItemAtPosition(i)).b().equals(name)) {
				// Clicks every matching row through the list's own click path, with a freshly made
				// row view.
				list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's answer to the permission request, as the system hands it back. */
	private void answerPermission(int result) {
		// The permission request goes out as an activity started for result by the caller and must
		// ask for READ_PHONE_STATE only.
		Intent request = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] {PHONE_STATE}, names);
		// Feeds the answer back to the caller the way the system returns a permission result.
		shadowOf(caller.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	@Test
	public void listsTheEnabledChannelsInIndexOrderInAtMostHalfTheScreen() {
		PingppOnePayment.SHOW_CHANNEL_BFB = false;
		show();
		assertEquals("[微信支付, 银联支付, 支付宝, 京东支付]", names());
		int height = list().getLayoutParams().height;
		// Positive and at most half the screen height in pixels, e.g. at most 960 on a 1920-pixel
		// screen.
		assertTrue(height > 0 && height <= caller.get().getResources().getDisplayMetrics().heightPixels / 2);
	}

	@Test
	public void choosingAChannelPaysWithItsCode() {
		show();
		for (String[] channel : new String[][] {{"支付宝", "alipay"}, {"微信支付", "wx"}, {"京东支付", "jdpay_wap"}}) {
			choose(channel[0]);
			// Each choice's code reaches PayActivity.channel.
			assertEquals(channel[1], PayActivity.channel);
		}
	}

	@Test
	public void unionPayAndBaiduAskForThePhoneStateFirst() {
		show();
		PayActivity.channel = null;
		choose("银联支付");
		// Without the permission nothing is paid until the request is answered.
		assertNull(PayActivity.channel);
		answerPermission(PERMISSION_DENIED);
		// A denial shows the toast 没有权限.
		assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
		choose("百度钱包");
		answerPermission(PERMISSION_GRANTED);
		assertEquals("bfb", PayActivity.channel);
		// Once the app holds the permission, 银联支付 pays at once with no request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
		choose("银联支付");
		assertEquals("upacp", PayActivity.channel);
	}

	@Test
	public void closingWithoutPayingAnswersUserCancelAndHandsOnTheReport() {
		show();
		// Present while the dialog is shown and cleared to null after it closes.
		assertNotNull(PingppObject.getInstance().dataCollection);
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing without paying gives one result with "user cancel" and code 0.
		assertEquals("user cancel", results.get(0).getStringExtra("result"));
		assertEquals(0, results.get(0).getIntExtra("code", 1));
		assertNull(PingppObject.getInstance().dataCollection);
	}

	@Test
	public void theCallerGetsTheLastAnswerAndAPaidOneClosesTheDialog() {
		show();
		choose("支付宝");
		// An unpaid answer leaves the dialog open and sends the caller nothing.
		assertTrue(dialog.getDialog().isShowing());
		PayActivity.answerPaid(true);
		choose("微信支付");
		shadowOf(Looper.getMainLooper()).idle();
		// Only the paid answer reached the caller, and the dialog was removed.
		assertEquals(1, results.size());
		assertEquals("success", results.get(0).getStringExtra("result"));
		assertFalse(dialog.isAdded());
	}

	@Test
	public void settingHClosesTheDialogOnItsNextResume() {
		show();
		a.h = true;
		// After a pause and resume of the caller, the dialog must be gone and a.h false again.
		caller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isAdded());
		assertFalse(a.h);
	}
}
