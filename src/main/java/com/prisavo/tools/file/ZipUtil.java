/*
 * Extracts a zip archive into a target directory with java.util.zip. Both public overloads lead
 * into the private File/String method. That method walks the entries with a ZipInputStream but
 * reads each entry's bytes from a ZipFile opened on the same archive, so the archive is open twice
 * at once. Any IOException stops the work and returns false, and files written before it stay in
 * place.
 */
package com.prisavo.tools.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private static final String TAG = "ZIP";

	/**
	 * 解压一个压缩文档 到指定位置
	 * @param zipFile 压缩文件
	 * @param outPath 解压目录
	 * @return
	 */
	public static boolean unzip(File zipFile, File outPath) {
		return unzip(zipFile, outPath.getAbsolutePath());
	}

	/**
	 * 解压文件
	 * @param zipFileString 压缩文件名
	 * @param outPathString 解压路径
	 * @return 解压是否成功 
	 */
	public static boolean unzip(String zipFileString, String outPathString) {
		return unzip(new File(zipFileString), outPathString);
	}

	private static boolean unzip(File zipFile, String outPath) {
		Log.d(TAG, " unzip start time: " + System.currentTimeMillis());

		if (!zipFile.exists()) {
			System.err.println("Zip File is't exists!");
			return false;
		}

		try (ZipFile zipfile = new ZipFile(zipFile);
				ZipInputStream zipStream = new ZipInputStream(new FileInputStream(
						zipFile))) {
			// Each entry path is checked against this canonical form. With outPath /data/out,
			// entry ../x resolves to /data/x, which does not start with /data/out/, so that entry
			// is skipped.
			String canonicalOutPath = new File(outPath).getCanonicalPath();

			ZipEntry zipEntry = null;
			String szName = "";
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				szName = zipEntry.getName();
				szName = outPath + "/" + szName;

				// 跳过会解压到目标目录之外的条目
				if (!new File(szName).getCanonicalPath().startsWith(
						canonicalOutPath + File.separator)) {
					continue;
				}

				if (zipEntry.isDirectory()) {
					// 如果指定文件不存在，则创建该目录
					File folder = new File(szName);
					if (!folder.exists()) {
						folder.mkdirs();
					}

				} else {

					String dir = szName.substring(0, szName.lastIndexOf("/"));
					File folder = new File(dir);
					if (!folder.exists()) {
						// 如果指定文件夹不存在，则创建该文件夹
						folder.mkdirs();
					}

					// 将解压出来的文件写到指定路径
					File file = new File(szName);
					if (!file.exists()) {
						file.createNewFile();
					}

					// FileOutputStream truncates an existing file, so extracting again overwrites
					// earlier contents. The copy runs in 1024-byte chunks until read returns -1.
					try (BufferedOutputStream outStream = new BufferedOutputStream(
							new FileOutputStream(file));
							BufferedInputStream inStream = new BufferedInputStream(
									zipfile.getInputStream(zipEntry))) {
						byte[] buffer = new byte[1024];
						int readLen = inStream.read(buffer);
						while (readLen != -1) {
							outStream.write(buffer, 0, readLen);
							readLen = inStream.read(buffer);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Log.d(TAG, "unzip end time:" + System.currentTimeMillis());
		return true;

	}
}
