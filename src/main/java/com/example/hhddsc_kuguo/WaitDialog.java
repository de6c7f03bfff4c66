/*
 * A full-width dialog that shows one line of text. The constructor inflates the layout and looks
 * up the text view, so setContent works at any point after construction. Pressing Back closes the
 * dialog and also finishes the Activity it was built with.
 */
package com.example.hhddsc_kuguo;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class WaitDialog extends Dialog {

	private TextView dialog_wait_msg_tv;
	private Activity context;

	public WaitDialog(Activity context, int theme) {
		super(context, theme);
		this.context = context;
		initDialog();
	}

	public WaitDialog(Activity context) {
		this(context, R.style.confirm_dialog2);
	}

	private void initDialog() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wait_layout,
				null);
		setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setCanceledOnTouchOutside(true); // 是否点击空白区消失
		Window window = getWindow();
		ViewGroup.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;

		dialog_wait_msg_tv = (TextView) findViewById(R.id.dialog_wait_msg_tv);

	}

	public void setContent(String content) {
		dialog_wait_msg_tv.setText(content);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back both dismisses the dialog through super and ends the owning Activity, so leaving
		// the wait screen also leaves that page.
		context.finish();
	}

}
