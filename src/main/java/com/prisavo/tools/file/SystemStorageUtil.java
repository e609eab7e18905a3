package com.prisavo.tools.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 获取系统存储 工具类
 */
public class SystemStorageUtil {
	private final String TALMEFEN_TAG = "TALMEFEN";
	/**
	 * The Context from the first call is kept for getPackageName and never replaced.
	 */
	private Context mCon;
	private static SystemStorageUtil myUtil = null;
	private SystemStorageUtil(Context con) {
		mCon = con;
	}

	public static SystemStorageUtil getSystemStorageUtil(Context con) {
		if (myUtil == null) {
			myUtil = new SystemStorageUtil(con);
		}

		return myUtil;
	}
// Root path fields
	// <外部存储>/TALMEFEN/
	private static File rootFile = null;
	
	public String getRootPath(){ 
		return getRootFile().getAbsolutePath();
	}
	
	/**
	 *  如果 根目录TVATA存在，返回；
	 *  不存在，创建 根目录，返回
	 * @return
	 */
	public  File getRootFile(){
		// Cached statically after the first call. If the directory is later removed, it is not
		// recreated here.
		if (rootFile == null) {
			rootFile = new File(Environment.getExternalStorageDirectory(),
					TALMEFEN_TAG);
			if (!rootFile.exists()) {
				rootFile.mkdirs();
			}
		}
		return rootFile;
	}
	
// APP ROOT path fields; subFiles of TALMEFEN path
	// <外部存储>/TALMEFEN/<包名>
	private static File appRootFile = null;
	public String getAppRootPath() {

		return getAppRootFile().getAbsolutePath();
	}

	/**
	 * 得到每个应用程序根目录，用于存储应用程序在运行过程中使用的文件
	 * @return
	 */
	public  File getAppRootFile() {
		// For package <pkg> this is <external storage>/TALMEFEN/<pkg>. It is cached statically, so it
		// stays fixed for the process.
		if (appRootFile == null) {
			appRootFile = new File(Environment.getExternalStorageDirectory(),
					TALMEFEN_TAG + "/" + mCon.getPackageName());
			if (!appRootFile.exists()) {
				appRootFile.mkdirs();
			}
		}
		return appRootFile;
	}
}
