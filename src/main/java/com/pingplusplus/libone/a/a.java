/*
 * Payment-channel picker shown as a full-width DialogFragment anchored to the bottom of the
 * screen. The static factory puts bill, url and customer into the arguments and sets the static
 * callback g; onAttach replaces g with the host Activity when that Activity is a
 * PayResultCallBack, and it also starts a data-collection record. After the view exists, a()
 * builds and sorts the channel entries from PingppOnePayment settings, and a(View) binds them to
 * the ListView. A tap locks further taps, maps the row's label to a channel code and passes bill,
 * url, the code and this fragment to PayActivity.a. Results come back through a(Intent), and
 * onDestroy reports the last one to g.
 */
package com.pingplusplus.libone.a;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pingplusplus.android.PingppDataCollection;
import com.pingplusplus.android.PingppObject;
import com.pingplusplus.libone.PayActivity;
import com.pingplusplus.libone.PayResultCallBack;
import com.pingplusplus.libone.PingppOnePayment;
import com.pingplusplus.libone.a_2;
import com.pingplusplus.libone.b;
import com.pingplusplus.libone.d;
import com.pingplusplus.libone.g;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a extends DialogFragment
  implements AdapterView.OnItemClickListener, g
{
  /**
   * Static show flags copied from PingppOnePayment in a(): a for wechat, b for upacp, c for
   * alipay, d_2 for bfb, e for jdpay and f for nocard. Each flag travels with its channel entry.
   */
  public static boolean a;
  public static boolean b;
  public static boolean c;
  public static boolean d_2;
  public static boolean e;
  public static boolean f;
  /**
   * Static callback shared by every instance. The factory sets it, onAttach may overwrite it, and
   * onDestroy passes this.result to its getPayResult.
   */
  public static PayResultCallBack g = null;

  /**
   * When true at onResume, the flag is reset and the dialog is dismissed.
   */
  public static boolean h = false;
  private b adapter;
  private List channels;
  private ListView listView;
  /**
   * The Intent reported in onDestroy. It starts as a "user cancel" result with code 0 and is
   * replaced by whatever a(Intent) receives.
   */
  private Intent result;
  /**
   * Guard against double taps: cleared on a tap, and set again when a result arrives or the
   * permission is denied.
   */
  private boolean clickable = true;
  /**
   * Channel code waiting on the READ_PHONE_STATE request; onPermissionResult uses it once the
   * permission is granted.
   */
  private String pendingChannel;
  private String bill;
  private String url;
  private static int upacpIndex;
  private static int alipayIndex;
  private static int wechatIndex;
  private static int bfbIndex;
  private static int jdpayIndex;

  private int getScreenHeight(Context context)
  {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    return displayMetrics.heightPixels;
  }

  /**
   * bill and url go into the arguments bundle so that onCreate reads them from there. The callback
   * is stored in the static g rather than in the bundle.
   */
  public static a a(String bill, String customer, String url, PayResultCallBack callBack)
  {
    a dialog = new a();

    Bundle bundle = new Bundle();
    bundle.putString("bill", bill);
    bundle.putString("url", url);
    bundle.putString("customer", customer);
    dialog.setArguments(bundle);

    g = callBack;

    return dialog;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    onPermissionResult(requestCode, grantResults);
  }

  private void onPermissionResult(int requestCode, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // Request code 1 is the only one handled. A grant resumes the parked channel; a denial shows
      // a toast and re-enables taps.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        PayActivity.a(getActivity(), this.bill, this.url, this.pendingChannel, this);
      }
      else
      {
        Toast.makeText(getActivity(), "没有权限", Toast.LENGTH_SHORT).show();

        this.clickable = true;
      }

      break;
    }

  }

  private void setListViewHeight(ListView listView)
  {
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null)
    {
      return;
    }
    // Each row is measured with measure(0, 0), an unspecified spec, and the heights are summed;
    // divider heights are added only when the rows fit in half the screen. Example: 5 rows of 120
    // px with 2 px dividers on a 1920 px screen give 600 <= 960, so the height is 600 + 2*4 = 608.
    // Nine such rows give 1080 > 960, so the height is capped at 960.
    int totalHeight = 0;
    for (int position = 0; position < listAdapter.getCount(); position++)
    {
      View itemView = listAdapter.getView(position, null, listView);
      itemView.measure(0, 0);
      totalHeight += itemView.getMeasuredHeight();
    }
    ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();

    // the list takes at most half of the screen height
    if (totalHeight <= getScreenHeight(getActivity()) / 2)
    {
      layoutParams.height = (totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1));
    }
    else
    {
      layoutParams.height = (getScreenHeight(getActivity()) / 2);
    }
    listView.setLayoutParams(layoutParams);
  }

  private void pay(String channelName)
  {
    // The tapped row is identified by its displayed label, compared against the same string
    // resources a() used, and turned into the channel code passed on. A label that matches none
    // starts nothing.
    String alipayName = getString(d.a(getActivity(), "string", "pingpp_alipay"));
    if (alipayName.equals(channelName))
    {
      PayActivity.a(getActivity(), this.bill, this.url, "alipay", this);
    }
    else
    {
      String upacpName = getString(d.a(getActivity(), "string", "pingpp_upacp"));
      if (upacpName.equals(channelName))
      {
        // Two channels need READ_PHONE_STATE. Without it, the code is parked in pendingChannel and
        // the flow continues in onRequestPermissionsResult under request code 1.
        int permission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE");
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
          this.pendingChannel = "upacp";
          requestPermissions(new String[] { "android.permission.READ_PHONE_STATE" }, 1);
        }
        else
        {
          PayActivity.a(getActivity(), this.bill, this.url, "upacp", this);
        }
      }
      else
      {
        String wechatName = getString(d.a(getActivity(), "string", "pingpp_wechat"));
        if (wechatName.equals(channelName))
        {
          PayActivity.a(getActivity(), this.bill, this.url, "wx", this);
        }
        else {
          String bfbName = getString(d.a(getActivity(), "string", "pingpp_bfb"));
          if (bfbName.equals(channelName)) {
            int permission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE");
            if (permission != PackageManager.PERMISSION_GRANTED)
            {
              this.pendingChannel = "bfb";
              requestPermissions(new String[] { "android.permission.READ_PHONE_STATE" }, 1);
            }
            else
            {
              PayActivity.a(getActivity(), this.bill, this.url, "bfb", this);
            }
          }
          else {
            String jdpayName = getString(d.a(getActivity(), "string", "pingpp_jdpay_wap"));
            if (jdpayName.equals(channelName))
              PayActivity.a(getActivity(), this.bill, this.url, "jdpay_wap", this);
          }
        }
      }
    }
    this.listView.setOnItemClickListener(this);
  }

  public void a()
  {
    // Current PingppOnePayment settings are read each time the view is created, so changes made
    // before the dialog is shown take effect.
    b = PingppOnePayment.SHOW_CHANNEL_UPACP;
    c = PingppOnePayment.SHOW_CHANNEL_ALIPAY;
    a = PingppOnePayment.SHOW_CHANNEL_WECHAT;
    d_2 = PingppOnePayment.SHOW_CHANNEL_BFB;
    e = PingppOnePayment.SHOW_CHANNEL_JDPAY;
    f = PingppOnePayment.SHOW_CHANNEL_NOCARD;
    alipayIndex = PingppOnePayment.CHANNEL_ALIPAY_INDEX;
    upacpIndex = PingppOnePayment.CHANNEL_UPACP_INDEX;
    wechatIndex = PingppOnePayment.CHANNEL_WECHAT_INDEX;
    bfbIndex = PingppOnePayment.CHANNEL_BFB_INDEX;
    jdpayIndex = PingppOnePayment.CHANNEL_JDPAY_INDEX;
    this.channels = new ArrayList();
    // Each entry holds an icon id, its label, its index and its show flag; pay() later matches on
    // that label.
    this.channels.add(new a_2(d.a(getActivity(), "drawable", "pingpp_alipay"), 
      getString(d.a(getActivity(), "string", "pingpp_alipay")), alipayIndex, c));

    this.channels.add(new a_2(d.a(getActivity(), "drawable", "pingpp_wepay"), 
      getString(d.a(getActivity(), "string", "pingpp_wechat")), wechatIndex, a));

    this.channels.add(new a_2(d.a(getActivity(), "drawable", "pingpp_baidupay"), 
      getString(d.a(getActivity(), "string", "pingpp_bfb")), bfbIndex, d_2));

    this.channels.add(new a_2(d.a(getActivity(), "drawable", "pingpp_jingdongpay"), 
      getString(d.a(getActivity(), "string", "pingpp_jdpay_wap")), jdpayIndex, e));

    this.channels.add(new a_2(d.a(getActivity(), "drawable", "pingpp_unipay"), 
      getString(d.a(getActivity(), "string", "pingpp_upacp")), upacpIndex, b));

    // drop the channels that are not to be shown
    int index = 0;
    // Removing an entry shifts the next one into the same slot, so index is decremented to check
    // that slot again. For example, with flags true, false, false the loop removes entry 1 and
    // then the new entry 1, leaving a single entry.
    while (index < this.channels.size())
    {
      if (!((a_2)this.channels.get(index)).d())
      {
        this.channels.remove(this.channels.get(index));
        index--;
      }
      index++;
    }
    // Collections.sort uses the entries' natural ordering, so the order shown comes from a_2's
    // comparison and not from the order they were added.
    Collections.sort(this.channels);
    this.adapter = new b(getActivity(), this.channels);
    // Default result reported if nothing comes back before the fragment is destroyed.
    this.result = new Intent();
    this.result.putExtra("result", "user cancel");
    this.result.putExtra("code", 0);
  }

  @Override
  public void a(Intent intent)
  {
    this.clickable = true;
    // Every incoming result replaces the stored one. Code -1 also closes the dialog; any other
    // code keeps it open with taps re-enabled, so another channel can be chosen.
    int code = intent.getExtras().getInt("code");
    this.result = intent;
    if ((code == -1) && (getDialog() != null)) {
      getDialog().dismiss();
    }
  }

  public void a(View view)
  {
    this.listView = ((ListView)view.findViewById(d.a(getActivity(), "id", "lv_pay_channel")));
    this.listView.setAdapter(this.adapter);

    setListViewHeight(this.listView);
    this.listView.setOnItemClickListener(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Each attach creates a new data-collection record, which onDestroy sends and clears.
    PingppObject.getInstance().dataCollection = new PingppDataCollection(activity);
    PingppObject.getInstance().dataCollection.sdkType = 1;
    PingppObject.getInstance().isOne = true;
    try
    {
      // If the host Activity is not a PayResultCallBack, the cast fails, the stack trace is
      // printed and g keeps the factory's callback.
      g = (PayResultCallBack)activity;
    } catch (ClassCastException exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    this.url = arguments.getString("url");

    this.bill = arguments.getString("bill");
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Dialog anchored to the bottom at full width; touching outside it cancels it.
    Dialog dialog = new Dialog(getActivity(), d.a(getActivity(), "style", "CustomPayDialog"));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    dialog.setContentView(d.a(getActivity(), "layout", "fragment_pay_way_dialog"));

    dialog.setCanceledOnTouchOutside(true);
    Window window = dialog.getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.gravity = Gravity.BOTTOM;

    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;

    window.setAttributes(attributes);

    window.setWindowAnimations(d.a(getActivity(), "style", "mystyle"));
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(d.a(getActivity(), "layout", "fragment_pay_way_dialog"), container, false);
    return view;
  }

  @Override
  public void onDestroy()
  {
    // Reports whatever this.result holds, which is the default cancel Intent when nothing came
    // back. It then sends the collected data and clears the shared PingppObject state.
    if (g != null) {
      g.getPayResult(this.result);
    }
    if (PingppObject.getInstance().dataCollection != null)
    {
      PingppObject.getInstance().dataCollection.sendToServer();
      PingppObject.getInstance().isOne = false;
      PingppObject.getInstance().dataCollection = null;
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    if (this.clickable)
    {
      // Only the first tap goes through until a(Intent) or a permission denial sets clickable back
      // to true.
      this.clickable = false;
      String channelName = ((a_2)this.channels.get(position)).b();
      pay(channelName);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (h)
    {
      h = false;
      dismiss();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    // a() must run before a(View), because a() creates the adapter that a(View) sets on the list.
    super.onViewCreated(view, savedInstanceState);
    a();
    a(view);
  }
}
