/*
 * Splash screen: shows the welcome layout with no title bar, then after 3000 ms on the UI thread
 * opens temp_MainActivity and finishes itself, so Back does not return here.
 */
package com.example.hhddsc_kuguo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class WelocmeActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		setNextPager();
	}
	
	private void setNextPager(){
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				Intent intent = new Intent(WelocmeActivity.this, temp_MainActivity.class);
				startActivity(intent);
				finish();
			}
			
		}, 3000);
	}
	
}
