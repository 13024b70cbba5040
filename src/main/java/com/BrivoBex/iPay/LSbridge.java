package com.BrivoBex.iPay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.BrivoBex.apkupdate.Config;
import com.BrivoBex.data.LSCustomerData;
import com.BrivoBex.data.LSPlatformData;
import com.BrivoBex.dispatch.LSDispatchPay;
import com.BrivoBex.util.ResHelper;
import com.altavio.baselib.DispatcherWrapper;
import com.altavio.baselib.ExitCallBack;
import com.altavio.baselib.LSDispatcherCallback;
import com.altavio.baselib.util.Logs;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@SuppressLint("ShowToast")
public class LSbridge implements LSStandard {
	public static final int ACTION_INIT = 0x01;
	public static final int ACTION_INVOKE = 0x02;
	public static final int ACTION_EXECUTE = 0x03;
	public static final int ACTION_DESTROY = 0X04;

	public static final int DO_INIT = 0x01;
	public static final int DO_INVOKE = 0x02;
	/**
	 * 执行js脚本的操作
	 */
	public static final int DO_EXECUTE = 0x03;
	/**
	 * 进行销毁环境操作
	 */
	public static final int DO_DESTROY = 0X04;

	private static LSbridge bridge = null;
	private static DexClassLoader dexClassLoader = null;

	private static final String apkpath = "com/BrivoBex/iPay/";

	public Handler m_do_handler = new Handler() {
		public void handleMessage(Message msg) {
			DispatcherWrapper warpper = (DispatcherWrapper) msg.obj;
			switch (msg.what) {
			case DO_INIT:
				pay.init(warpper);
				break;
			case DO_DESTROY:
				pay.destroy(warpper);
				break;
			case DO_INVOKE:
				pay.invokeActivity(warpper);
				break;
			case DO_EXECUTE:
				pay.execute(warpper);
				break;
			}
		}
	};

	public Handler callBackDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			DispatcherWrapper warpper = (DispatcherWrapper) msg.obj;
			switch (msg.what) {
			case ACTION_INIT:
				warpper.back.onFinish(warpper.respJson);
				break;
			case ACTION_EXECUTE:
				warpper.back.onFinish(warpper.respJson);
				break;
			case ACTION_INVOKE:
				warpper.back.onFinish(warpper.respJson);
				break;
			}
		}
	};

	private long lastTime = 0;
	private Class<?> payClazz;
	private LSDispatchPay pay;
	private Object payObj;
	private LSStandard dispatch;

	private LSbridge() {
	}

	public static LSbridge getInstance() {
		if (bridge == null) {
			bridge = new LSbridge();
			bridge.pay = new LSDispatchPay();
		}
		return bridge;
	}

	public void init(Activity activity, String json, LSDispatcherCallback back) {
		ResHelper.init(activity);
		LSCustomerData.getInstance().setActivity(activity);
		LSPlatformData.platformStatus = 1;
		DispatcherWrapper wrapper = new DispatcherWrapper(activity, ACTION_INIT, json, callBackDataHandler, back);
		Message message = Message.obtain(m_do_handler, DO_INIT, wrapper);
		m_do_handler.sendMessage(message);
	}

	public void destroy(Activity context) {
		LSPlatformData.platformStatus = 2;
		DispatcherWrapper wrapper = new DispatcherWrapper(context, ACTION_DESTROY, null, callBackDataHandler, null);
		Message message = Message.obtain(m_do_handler, DO_DESTROY, wrapper);
		m_do_handler.sendMessage(message);
	}

	public void invokeActivity(Activity context, String json, LSDispatcherCallback back) {
		Logs.d("cocos2d-x debug info", "iPay invokeActivity json=" + json);

		/**
		 * 计费太密集，过了一秒才可以再次进入
		 */
		long current = System.currentTimeMillis();
		if (lastTime == 0 || current - lastTime >= 1000) {
			lastTime = current;
		} else {
			Logs.d("cocos2d-x debug info", "计费太频繁，稍后再试");
			return;
		}
		DispatcherWrapper wrapper = new DispatcherWrapper(context, ACTION_INVOKE, json, callBackDataHandler, back);
		Message message = Message.obtain(m_do_handler, DO_INVOKE, wrapper);
		m_do_handler.sendMessage(message);
	}

	public void execute(Activity context, String json, LSDispatcherCallback back) {
		Logs.d("cocos2d-x debug info", "iPay execute json=" + json);
		DispatcherWrapper wrapper = new DispatcherWrapper(context, ACTION_EXECUTE, json, callBackDataHandler, back);
		Message message = Message.obtain(m_do_handler, DO_EXECUTE, wrapper);
		m_do_handler.sendMessage(message);
	}

	public LSStandard getDispatch() {
		return dispatch;
	}

	public void setDispatch(LSStandard dispatch) {
		this.dispatch = dispatch;
	}

	/**
	 * 将内置的apk拷贝到sd卡，并启动安装界面
	 * 
	 * @param activity
	 */
	public void install(Activity activity) {
		Config.globalContext = activity;
		// 判断是否存在sd卡
		if (Config.sdcardExist()) {
			// 获取sd卡路径
			File sdfile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Env.targetJarCode
					+ ".apk");
			Log.d("cocos2d-x debug info", sdfile.getPath());
			Log.d("cocos2d-x debug info", Environment.getExternalStorageState());
			// Copied every time, so a file that something else left under this name is replaced,
			// not installed; if the copy fails, nothing is installed.
			Log.d("cocos2d-x debug info", "copy apk .............");
			InputStream sourceFileIs = this.getClass()
					.getClassLoader()
					.getResourceAsStream(
							"com/BrivoBex/iPay/" + Env.targetJarCode + ".apk");
			try {
				FileUtils.copy(sourceFileIs, sdfile);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (sdfile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(sdfile),
						"application/vnd.android.package-archive");
				activity.startActivity(intent);
			} else {
				Log.d("cocos2d-x debug info", " file not exists");
			}
		} else {
			Log.d("cocos2d-x debug info", "sdcard not exists");
		}
	}

	/**
	 * 加载jar文件
	 * 
	 * @throws Exception
	 */
	private void initLoad() throws Exception {
		try {
			System.out.println("iPay->开始拷贝文件.....");
			int version = Env.getLocationMaxNewSdk();
			File jarTarget = new File(Env.getSdkDir(), version + ".apk");
			if (!jarTarget.exists()) {
				System.out.println("iPay->开始拷贝文件..1...");
				InputStream sourceFileIs = this.getClass()
						.getClassLoader()
						.getResourceAsStream(
								apkpath + Env.targetJarCode + ".apk");
				if (null == sourceFileIs) {
					URL fileURL;
					fileURL = this.getClass().getClassLoader()
							.getResource(apkpath + Env.targetJarCode + ".apk");
					sourceFileIs = new FileInputStream(new File(
							fileURL.getFile()));
				}

				// 在本地创建一个dex要释放的文件
				jarTarget = new File(Env.getSdkDir(), Env.targetJarCode
						+ ".apk");
				FileUtils.copy(sourceFileIs, jarTarget);

			}

			if (jarTarget.exists()) {
				dexClassLoader = new DexClassLoader(jarTarget
						.getAbsolutePath(), jarTarget.getParent(), null,
						ClassLoader.getSystemClassLoader());
			} else {
				jarTarget = new File(Config.globalContext.getFilesDir()
						.getAbsolutePath(), Env.targetJarCode + ".apk");
				if (!jarTarget.exists()) {
					InputStream sourceFileIs = this.getClass().getClassLoader()
							.getResourceAsStream(apkpath + Env.targetJarCode + ".apk");

					if (null == sourceFileIs) {
						URL fileURL = this.getClass().getClassLoader()
								.getResource(apkpath + Env.targetJarCode + ".apk");
						sourceFileIs = new FileInputStream(new File(fileURL.getFile()));
					}

					// 在本地创建一个dex要释放的文件
					FileUtils.copy(sourceFileIs, jarTarget);
				}
				if (jarTarget.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(jarTarget),
							"application/vnd.android.package-archive");
				} else {
					Log.d("cocos2d-x debug info", "file 不存在");
				}
			}
			System.out.println("开始拷贝文件....." + jarTarget.getAbsolutePath());
		} catch (Exception e) // 异常处理
		{
			e.printStackTrace();
			File jarTarget = new File(Config.globalContext.getFilesDir()
					.getAbsolutePath(), Env.targetJarCode + ".apk");
			if (!jarTarget.exists()) {
				InputStream sourceFileIs = this.getClass().getClassLoader()
						.getResourceAsStream(
								apkpath + Env.targetJarCode + ".apk");
				if (null == sourceFileIs) {

					URL fileURL = this.getClass().getClassLoader()
							.getResource(
									apkpath + Env.targetJarCode + ".apk");
					sourceFileIs = new FileInputStream(new File(
							fileURL.getFile()));
				}
				// 在本地创建一个dex要释放的文件
				FileUtils.copy(sourceFileIs, jarTarget);
			}
			dexClassLoader = new DexClassLoader(jarTarget
					.getAbsolutePath(), jarTarget.getParent(), null,
					ClassLoader.getSystemClassLoader());
		}
	}

	/**
	 * 判断音乐是否开启
	 * 
	 * @return
	 */
	public boolean isOpenMusic() {
		return pay.isOpenMusic();

	}

	/** 跳转到更多游戏 */
	public void moreGame(Context context) {
		pay.moreGame(context);
	}

	/** 跳转到退出游戏 */
	public void exit(Activity activity, ExitCallBack call) {
		pay.exit(activity, call);
	}
}
