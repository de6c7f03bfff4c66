/*
 * Process-wide setup: on start it stores itself for the static getApplication() lookup, creates
 * the shared three-thread pool only if none exists yet, and initialises the xUtils library with
 * debug logging on.
 */
package com.example.hhddsc_kuguo;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.x;

public class MyApplication extends Application{
	//创建一个MyApplication的静态对象
	private static MyApplication application;
	public static ExecutorService executorService;
	@Override
	public void onCreate() {
		application=this;
		//初始化线程池
		if(executorService==null){
			executorService=Executors.newFixedThreadPool(3);
		}
		x.Ext.init(this);
		x.Ext.setDebug(true); // 输出debug日志
		super.onCreate();
	}
	
	public static MyApplication getApplication(){
		return application;
	}
	
}
