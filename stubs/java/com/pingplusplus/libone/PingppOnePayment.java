// Stand-in for the payment SDK (no registry serves it): which channels the dialog lists, and in
// what order. The caller sets them.
package com.pingplusplus.libone;

public class PingppOnePayment {
	public static boolean SHOW_CHANNEL_UPACP;
	public static boolean SHOW_CHANNEL_ALIPAY;
	public static boolean SHOW_CHANNEL_WECHAT;
	public static boolean SHOW_CHANNEL_BFB;
	public static boolean SHOW_CHANNEL_JDPAY;
	public static boolean SHOW_CHANNEL_NOCARD;
	public static int CHANNEL_ALIPAY_INDEX;
	public static int CHANNEL_UPACP_INDEX;
	public static int CHANNEL_WECHAT_INDEX;
	public static int CHANNEL_BFB_INDEX;
	public static int CHANNEL_JDPAY_INDEX;
}
