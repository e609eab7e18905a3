/*
 * Binds the device to a server URL by matching it against license records and storing that URL in
 * the JS_CONFIG shared preferences. A record line reads id:checksum:url, where checksum is the
 * SHA-1 hex from chksum over the id, a class-derived key and the url. use_default_setting,
 * use_usb, use_last_lic and checkLicense_by_url_old scan such records from system folders, mounted
 * volumes, a fixed sdcard folder or an HTTP response. init writes these records from a host file
 * and a device list. checkLicense_by_url instead compares an MD5 of the server URL with a file
 * served there, and reports the result through MessageManager.
 */
package com.prisavo.wae.jsobject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Activator extends WaeAbstractJsObject {
	
	/**
	 * Timeouts in seconds; both network checks multiply them by 1000 for HttpURLConnection.
	 */
	int connectTimeout = 5;
	int readTimeout = 5;
	
	@Override
	protected void init(){
		// The boolean result is dropped, so a missing host or device file just means no
		// tva_lic.lst gets written.
		crypt_license_file();
	}
	
	/**
	 * ===== Helper functions =====
	 */
	
	public String searchPathOnUSB(String path){
		// Scans every mount point in /proc/mounts, not only USB ones, and returns the first whose
		// folder holds a readable file named path; returns null when the mount table can't be read
		// or nothing matches.
		List<String> line_list = null;
		try{
			FileInputStream fr = new FileInputStream("/proc/mounts");
			line_list = IOUtils.readLines(fr);
			fr.close();
		}
		catch(FileNotFoundException e){
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
		}
		catch(IOException e){
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
		}
		if(line_list == null){
			return null;
		}
		for (String line : line_list){
			// A mount line is "device mountpoint fstype options ...", so parts[1] is the mount
			// point; e.g. "/dev/sda1 /mnt/usb vfat rw 0 0" leads to a check of
			// /mnt/usb/tva_host.txt.
			String[] parts = line.split("\\s+");
			if(parts.length > 2){
				if(parts[1].isEmpty() == false){
					String mount_path = parts[1];
					File file = new File(mount_path + "/" + path);
					if(file.canRead()){
						return mount_path;
					}
				}
			}
		}
		return null;
	}
	
	String chksum(String deviceid, String appname){
		// The key is a fixed prefix plus this class's simple name, so renaming the class changes
		// every checksum and no existing record will verify.
		String secret = "talmefen." + this.getClass().getSimpleName();
		String dataToChecksum = deviceid + secret + appname;
		String checksum = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
	        md.update(dataToChecksum.getBytes());
	        // The result is 40 lowercase hex characters for SHA-1's 20 bytes; null is returned
	        // only if SHA-1 isn't available.
	        byte[] digest = md.digest();
	        
			StringBuffer hexString = new StringBuffer();
	        for (int i=0;i<digest.length;i++) {
	            String byteHex = Integer.toHexString(0xFF & digest[i]);
	            // toHexString drops leading zeros, so byte 0x0a gives "a" and gets a "0" in front
	            // to keep two digits per byte.
	            if (byteHex.length() < 2) hexString.append(0);
	            hexString.append(byteHex);
	        }
	        checksum = hexString.toString();
		}
		catch (Exception e) {
			Log.d("TvaConfig", "TvaConfig : system don't support SHA1 , exception is " + e.getLocalizedMessage());
			return null;
		}
		return checksum;
	}
	
	public boolean crypt_license_file(){
		// Looks on mounted volumes first, then the system folders; tva_devlist.txt and the output
		// tva_lic.lst must sit in the same folder as tva_host.txt.
		String path = searchPathOnUSB("tva_host.txt");
		if(path == null){
			path = searchPathOnSys("tva_host.txt");
		}
		if(path == null){
			return false;
		}
		
		String host_url;
		try{
			FileInputStream fr = new FileInputStream(path + "/tva_host.txt");
			host_url = IOUtils.toString(fr);
			// All whitespace, including a trailing newline, is removed, so the host file may hold
			// the URL on one line in any layout.
			host_url = host_url.replaceAll("\\s+","");
		}
		catch(FileNotFoundException e){
			Log.e("TvaConfig", "TvaConfig: read hostfile meet " + e.getLocalizedMessage());
			return false;
		}
		catch(IOException e){
			Log.e("TvaConfig", "TvaConfig: read hostfile meet " + e.getLocalizedMessage());
			return false;
		}
		
		List<String> mac_lines;
		try{
			FileInputStream fr = new FileInputStream(path + "/tva_devlist.txt");
			mac_lines = IOUtils.readLines(fr);
		}
		catch(FileNotFoundException e){
			Log.e("TvaConfig", "TvaConfig: read maclist meet " + e.getLocalizedMessage());
			return false;
		}
		catch(IOException e){
			Log.e("TvaConfig", "TvaConfig: read maclist meet " + e.getLocalizedMessage());
			return false;
		}
		
		try{
			FileOutputStream fw = new FileOutputStream(path + "/tva_lic.lst");

			for (String mac : mac_lines){
				// Lines shorter than 4 characters, such as blank ones, are skipped.
				if(mac.length() < 4){
					continue;
				}
				mac = mac.replaceAll("\\s+","").toLowerCase();
				// Each record is written as "mac:checksum:url" with a CRLF ending, the mac
				// lowercased and stripped of whitespace.
				String chk = chksum(mac, host_url.toLowerCase());
				String record = mac + ":" + chk + ":" + host_url + "\r\n";
				fw.write(record.getBytes());
			}
			fw.close();
		}
		catch(FileNotFoundException e){
			Log.e("TvaConfig", "TvaConfig: write out file meet " + e.getLocalizedMessage());
			return false;
		}
		catch(IOException e){
			Log.e("TvaConfig", "TvaConfig: write out file meet " + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
	
	public String searchPathOnSys(String path){
		// Needs view.activity to be set, since the app's private files folder is one of the
		// candidates.
		String data_path = view.activity.getFilesDir().getAbsolutePath() + "/tva/";
		String[] paths = {Environment.getExternalStorageDirectory().getPath() + "/tva/", 
						  data_path, 
						  "/mnt/sdcard/tva/",
						  "/mnt/sdcard/",
						  "/data/etc/tva/",
						  "/syste/etc/tva/",
						  "/system/etc/" };
		// Folders are tried in array order and the first one with a readable file wins; entries
		// end with "/", and the extra slash in the built path is accepted by File.
		for (String mount_path : paths){
			File file = new File(mount_path + "/" + path);
			if(file.canRead()){
				return mount_path;
			}
		}
		return null;
	}
	
	/**
	 * ==== JS Functions =====
	 */
	
	public boolean has_default_setting(){
		// Only checks that some system folder holds a readable tva_lic.lic; the file isn't opened
		// or verified here.
		String path = searchPathOnSys("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);

		if(path != null){
			return true;
		}
		return false;
	}
	
	public boolean use_default_setting(){
		// Returns true only for the first record that matches this device and whose checksum
		// verifies; a missing file, no match or a read error all give false.
		String path = searchPathOnSys("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		if(path == null){
			return false;
		}
		
		String device_id = new DeviceIDUtil(view.activity).getDeviceID();
		// The ID is lowercased and its first character dropped; a record matches when this string
		// starts with the record's id, so an id may be a prefix of the full ID. An empty ID makes
		// substring(1) throw.
		device_id = device_id.toLowerCase().substring(1);
		
		try {
			FileInputStream fis = new FileInputStream(path+"/tva_lic.lic");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = br.readLine();
			while(line != null){
				if(line.length() < 4){
					line = br.readLine();
					continue;
				}
				String[] parts = line.split("[:\\s]+",3);
				if(parts.length < 3){
					line = br.readLine();
					continue;
				}
				if(device_id.startsWith(parts[0]) == true){
					// The checksum is recomputed from the record's own id and URL, so editing
					// either one in the file makes the record fail to verify.
					String t_checksum = chksum(parts[0], parts[2]);
					if(t_checksum.equals(parts[1])){
						String appname = parts[2];
						SharedPreferences sharedPref = view.activity.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
						// The two keys are written by two separate commits; MODE_MULTI_PROCESS is
						// passed so other processes reading JS_CONFIG reload the file.
						sharedPref.edit().putString("mainhosturl", appname).commit();
						sharedPref.edit().putString("auth_chksum", t_checksum).commit();
						br.close();
						fis.close();
						return true;
					}
				}

				line = br.readLine();
			}
			try {
				br.close();
				fis.close();
			}catch(IOException e){}
		} catch (java.io.FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
			return false;
		}
		catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
			return false;
		}
		return false;
	}
	
	public boolean set_serverurl(String url)
	{
		// An empty auth_chksum stores the URL with no license checksum; checkLicense_by_url calls
		// this after its MD5 check passes.
		SharedPreferences sharedPref = view.activity.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
		sharedPref.edit().putString("mainhosturl", url).commit();
		sharedPref.edit().putString("auth_chksum", "").commit();  //clear auth data
		return true;
	}
	public boolean set_serverurl_2(String url, String auth)
	{
		// Stores a caller-supplied checksum with the URL; checkLicense_by_url_old passes the
		// checksum it has just verified.
		SharedPreferences sharedPref = view.activity.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
		sharedPref.edit().putString("mainhosturl", url).commit();
		sharedPref.edit().putString("auth_chksum", auth).commit();
		return true;
	}

	public boolean set_serverurl_onetime(String url)
	{
		SharedPreferences sharedPref = view.activity.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
		sharedPref.edit().putString("mainhosturl", url).commit();
		sharedPref.edit().putString("auth_chksum", "onetime").commit();  //mark as one-time authentication
		return true;
	}
	public boolean has_usb(){
		// Only checks that some mounted volume holds a readable tva_lic.lic.
		String path = searchPathOnUSB("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		
		if(path != null){
			return true;
		}
		return false;
	}
	
	public boolean use_usb(){
		// Same record scan and preference writes as use_default_setting, but the file comes from
		// the first mount point in /proc/mounts that has it.
		String path = searchPathOnUSB("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		if(path == null){
			return false;
		}
		
		String device_id = new DeviceIDUtil(view.activity).getDeviceID();
		device_id = device_id.toLowerCase().substring(1);
		
		try {
			FileInputStream fis = new FileInputStream(path+"/tva_lic.lic");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = br.readLine();
			while(line != null){
				if(line.length() < 4){
					line = br.readLine();
					continue;
				}
				String[] parts = line.split("[:\\s]+",3);
				if(parts.length < 3){
					line = br.readLine();
					continue;
				}
				if(device_id.startsWith(parts[0]) == true){
					String t_checksum = chksum(parts[0], parts[2]);
					if(t_checksum.equals(parts[1])){
						String appname = parts[2];
						SharedPreferences sharedPref = view.activity.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
						sharedPref.edit().putString("mainhosturl", appname).commit();
						sharedPref.edit().putString("auth_chksum", t_checksum).commit();
						br.close();
						fis.close();
						return true;
					}
				}
				line = br.readLine();
			}
			try {
				br.close();
				fis.close();
			}catch(IOException e){}
		} catch (java.io.FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
			return false;
		}
		catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
			return false;
		}
		return false;
	}
	
	public boolean has_last_lic(){
		// Tests only that the file exists at the fixed /sdcard/tva path, not that it is readable.
		File f = new File("/sdcard/tva/"+"tva_lic.lic");
		if(f.exists())
			return true;
		return false;
	}
	
	public boolean use_last_lic(){
		// No search is done; a missing file shows up as the FileNotFoundException branch and
		// returns false.
		String path = "/sdcard/tva/";
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path + "tva_lic.lic");
		
		String device_id = new DeviceIDUtil(view.activity).getDeviceID();
		device_id = device_id.toLowerCase().substring(1);

		try {
			FileInputStream fis = new FileInputStream(path+"/"+"tva_lic.lic");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = br.readLine();
			while(line != null){
				if(line.length() < 4){
					line = br.readLine();
					continue;
				}
				String[] parts = line.split("[:\\s]+",3);
				if(parts.length < 3){
					line = br.readLine();
					continue;
				}
				// Records are matched and verified by the same rules as use_default_setting.
				if(device_id.startsWith(parts[0]) == true){
					String t_checksum = chksum(parts[0], parts[2]);
					if(t_checksum.equals(parts[1])){
						String appname = parts[2];
						SharedPreferences sharedPref = view.activity.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
						sharedPref.edit().putString("mainhosturl", appname).commit();
						sharedPref.edit().putString("auth_chksum", t_checksum).commit();
						return true;
					}
				}
				line = br.readLine();
			}
			try {
				br.close();
				fis.close();
			}catch(IOException e){}
		} catch (java.io.FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
			return false;
		}
		catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
			return false;
		}
		return false;
	}
	
	public void log(String message) {
		// Messages reach logcat only while WaeWebChromeClient's console flag is on.
		if (!WaeWebChromeClient.isOutputConsoleMessage)
			return;
		Log.d("Activator", message);
	}

	public static String stringToMD5(String strSrc){
		// Hashes the platform-encoded bytes; returns null if no MD5 provider exists.
		byte[] bt = strSrc.getBytes();
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		md.update(bt);
		// BigInteger drops leading zero nibbles, so the loop pads back to 32 characters; e.g. a
		// 31-digit result gets one "0" in front.
		String strDes = new BigInteger(1, md.digest()).toString(16); //to HexString
		//To 32bit
		while (strDes.length() < 32){
			strDes = new StringBuffer("0").append(strDes).toString();
		}
		return strDes;
	}

	public void checkLicense_by_url(final String server_url) {
		log("checkLicense_by_url:" + server_url);
		// The request runs on a new thread and this method returns at once; every result reaches
		// the page through MessageManager with this object's objectId.
		final String licurl = server_url + "/tva_server.lic";
		log("checkLicense_by_url::::" + licurl);

		new DeviceIDUtil(view.activity).getDeviceID().toLowerCase().substring(1);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(licurl).openConnection();
					connection.setConnectTimeout(connectTimeout * 1000);
					connection.setReadTimeout(readTimeout * 1000);
					//设置Get
					connection.setRequestMethod("GET");
					//获得Server的响应消息码
					int responseCode = connection.getResponseCode();
					log("responseCode::::" + responseCode);
					// Any status other than 200 is reported as "Fail" rather than "Error".
					if (responseCode != HttpURLConnection.HTTP_OK) {
						MessageManager.sendMessage(view, objectId, "Fail", "No license file for server!");
						return;
					}else {
						//获得inputstream
						InputStream inputStream = connection.getInputStream();
						log("inputStream::::" + inputStream);
						if (inputStream != null) {
							String content = IOUtils.toString(inputStream);
							log("content::::" + content);
							if (content != null && !content.isEmpty()) {
								content = content.trim();
								String md5 = stringToMD5(server_url + "/tva_server.lic?v=1");
								log("server_url: " + server_url + ":" + md5 + ":" + content);
								if (!md5.equalsIgnoreCase(content)) {
									MessageManager.sendMessage(view, objectId, "Fail", "Invalid license file for server ");
									return;
								} else {
									// On success the URL is stored with a cleared checksum, and
									// "Success" carries the URL back to the page.
									set_serverurl(server_url);
									MessageManager.sendMessage(view, objectId, "Success", server_url);
									try {
										inputStream.close();
									} catch (IOException e) {}
									return;
								}
							} else {
								MessageManager.sendMessage(view, objectId, "Fail", "No license file for server ");
								return;
							}
						}else {
							MessageManager.sendMessage(view, objectId, "Fail", "No license file for server or network failed!");
							return;
						}
					}
				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch(ProtocolException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
				// Reached only after an exception, since every other branch returns, so connection
				// and read failures are all reported as "Error".
				MessageManager.sendMessage(view, objectId, "Error", "Server connect failed!");
			}

		}).start();
	}

	public void checkLicense_by_url_old(final String licurl) {
		// Fetches licurl and scans the response line by line by the same record rules as the
		// file-based checks.
		log("checkLicense_by_url" + licurl);
		DeviceIDUtil deviceidUtil = new DeviceIDUtil(view.activity);
		String deviceId = deviceidUtil.getDeviceID();
		deviceId = deviceId.toLowerCase().substring(1);

		// The ID is computed on the calling thread and held in a final local so the worker thread
		// can read it.
		final String finalDeviceId = deviceId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(licurl).openConnection();
					connection.setConnectTimeout(connectTimeout * 1000);
					connection.setReadTimeout(readTimeout * 1000);
					//设置Get
					connection.setRequestMethod("GET");
					//获得Server的响应消息码
					int responseCode = connection.getResponseCode();
					// A non-200 status or a null stream falls through to the "Error" message at
					// the end, the same as a connection failure.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// 获的响应消息流
						InputStream inputStream = connection.getInputStream();
						if (inputStream != null) {
							//查询key
							BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
							String line = br.readLine();
							while (line != null) {
								if (line.length() < 4) {
									line = br.readLine();
									continue;
								}
								String[] parts = line.split("[:\\s]+", 3);
								if (parts.length < 3) {
									line = br.readLine();
									continue;
								}
								if (finalDeviceId.startsWith(parts[0]) == true) {
									String t_checksum = chksum(parts[0], parts[2]);
									log("TvaConfig: check chksum :" + parts[1] + ":" + t_checksum + ":" + parts[2] + ":");

									if (t_checksum.equals(parts[1])) {
										log("TvaConfig: found lic for " + parts[0]);
										String appname = parts[2];
										// The first verified record for this device is stored with
										// its checksum and reported as "Success"; a full scan
										// without a match is reported as "Fail".
										set_serverurl_2(appname, t_checksum);
										MessageManager.sendMessage(view, objectId, "Success", appname);
										br.close();
										inputStream.close();
										return;
									}
								}
								line = br.readLine();
							}
							try {
								br.close();
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							MessageManager.sendMessage(view, objectId, "Fail", "No license for device!");
							return;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				MessageManager.sendMessage(view, objectId, "Error", "Server connect failed!");
			}

		}).start();

	}
}
