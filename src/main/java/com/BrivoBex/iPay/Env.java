package com.BrivoBex.iPay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.BrivoBex.apkupdate.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 环境配置参数
 */
public class Env {
	public static String logTagPrefix;

	/**
	 * jar包buffer
	 */
	public static final int BUFFER = 8192;
	/**
	 * 此版本对应的dex文件序号
	 */
	public static int targetJarCode = 1;
	
	/**
	 * apk当前版本再服务器的的渠道号
	 */
	private static final String sdkChannelCode = "100000";
	/** 应用编号 */
	private static final String sdkAppCode = "1003";
	/** 存储本地的sd卡 */
	private static boolean saveSdCard = false;
	/** APK更新服务器地址 */
	public static String APK_UPDATE_URL = "http://app.sdkvendor.example/cn/verfiy.do";

	/** SDK结算服务器地址 */
	public static String SDK_PAY_UPDATE_URL = "http://sdk.sdkvendor.example/cn/verfiyPaySdk.do";
	
	//屏幕高度和宽度
	public static int h;
	public static int w;
	public static int hb=533;
	public static int wb=320;

	/** 手机状态 */
	public static HashMap<String, String> phoneStatus = new HashMap<String, String>();

	/** 加载手机信息 */
	public static HashMap<String, String> loadPhoneStatus(Context context) {
		try {

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String model = android.os.Build.MODEL; // 手机型号
			String os = "android" + android.os.Build.VERSION.RELEASE; // 系统版本
			String deviceid = tm.getDeviceId(); // 手机唯一ID
			String tel = tm.getLine1Number(); // 本机电话
			String imei = tm.getSimSerialNumber();// 获得SIM卡的序号
			String imsi = tm.getSubscriberId(); // 获得IMSI
			context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			phoneStatus.put("model", model);
			phoneStatus.put("os", os);
			phoneStatus.put("tel", tel);
			if (deviceid != null && !"".equals(deviceid)) {
				phoneStatus.put("deviceId", deviceid);
			}
			if (imei != null && !"".equals(imei)) {
				phoneStatus.put("imei", imei);
			}
			if (imsi != null && !"".equals(imsi)) {
				phoneStatus.put("imsi", imsi);
			}

			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			phoneStatus.put("packageName", pinfo.applicationInfo.packageName);
			phoneStatus.put("versionCode", String.valueOf(pinfo.versionCode));
			phoneStatus.put("versionName", pinfo.versionName);
			phoneStatus.put("paysdk", String.valueOf(targetJarCode));
			phoneStatus.put("sdkAppCode", sdkAppCode);
			phoneStatus.put("sdkChannelCode", sdkChannelCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return phoneStatus;
	}



	/**
	 * 获取SDK存放路径
	 * 
	 * @return
	 * */
	public static String getSdkDir() {
		String path = Config.globalContext.getFilesDir().getAbsolutePath()
				+ "/letu-sdk-libs/" + sdkAppCode + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return path;
	}

	/**
	 * 获取本地最新版本SDK版本号
	 * 
	 * @return
	 */
	public static int getLocationMaxNewSdk() {
		int versionCode = targetJarCode;
		File file = new File(getSdkDir());
		if (file.exists() && file.isDirectory()) {
			List<File> delFiles = new ArrayList<File>();
			for (File subFile : file.listFiles()) {
				String fileName = subFile.getName();
				if (fileName.endsWith(".apk")) {
					if (subFile.length() <= 0) {
						subFile.delete();
						continue;
					}
					fileName = fileName.substring(0, fileName.indexOf("."));
					if (isNumeric(fileName)) {
						int versionCode0 = Integer.parseInt(fileName);
						if (versionCode0 >= versionCode) {
							versionCode = versionCode0;

						}
						delFiles.add(subFile);
					}
				}
			}
			for (File subFile : delFiles) {
				String fileName = subFile.getName();
				if (!fileName.startsWith("" + versionCode)) {
					subFile.delete();
				}

			}
		}
		return versionCode;

	}

	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}
}
