/*
 * Wraps an Android Toast so toasts can be switched off for the whole process. The first makeText
 * runs init, which enables them only if a debug marker file exists at the external storage root;
 * otherwise show only logs the message.
 */
package com.talmefen.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class MyToast {
	public static String MyToastDebugFile="tva_toast.debug";
	public static boolean isShowToast = true;
	public static boolean hasInitized = false;
	Toast toast = null;
	String msg;
	public void show(){
		if(toast==null) return;
		if(!isShowToast) {
			Log.i("ShowToast","MyToast is disable: "+msg);
			return;
		}
		toast.show();
	}
	public static void init(){
		synchronized (MyToast.MyToastDebugFile) {
			if (new File(Environment.getExternalStorageDirectory().getPath()+"/"+MyToastDebugFile).exists())	isShowToast=true;
			else isShowToast=false;
			hasInitized = true;
		}
	}
	public static MyToast makeText(Context context, String text, int duration){
		// After the first init, the marker file is not checked again unless init is called
		// directly.
		if(!hasInitized) init();
		MyToast toast = new MyToast();
		toast.toast = Toast.makeText(context, text, duration);
		toast.msg = text;
		return toast;
	}
}
