/*
 * Stand-in for the 360 game SDK (sign-in, billing and anti-addiction service, not rebuilt). It
 * answers each request by its function_code: login and switch account give a fresh authorization
 * code, pay answers unpaid (only a test sets it paid), exit asks the player in a dialog, the
 * anti-addiction query tells the real-name status that registration records.
 */
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
	/** Payments succeed only when a test sets this. */
	private static boolean paid = false;
	/** 0: no real-name information, 1: minor, 2: adult. Registration records an adult. */
	private static int realNameStatus = 0;

	public static void init(Activity activity, boolean isLandScape, IDispatcherCallback callback) {
		callback.onFinished("{\"error_code\":0}");
	}

	/** The stand-in holds nothing to release. */
	public static void destroy(Context context) {
	}

	public static void invokeActivity(Context context, Intent intent, final IDispatcherCallback callback) {
		int functionCode = intent.getIntExtra("function_code", 0);
		if (functionCode == 9) {
			new AlertDialog.Builder(context).setMessage("Exit the game?")
					.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onFinished("{\"which\":1}");
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onFinished("{\"which\":0}");
						}
					}).show();
			return;
		}
		context.startActivity(intent);
		switch (functionCode) {
		case 1:
		case 14:
			String code = UUID.randomUUID().toString().replace("-", "");
			callback.onFinished("{\"errno\":0,\"data\":{\"code\":\"" + code + "\"}}");
			break;
		case 2:
			callback.onFinished(paid ? "{\"error_code\":0,\"error_msg\":\"paid\"}"
					: "{\"error_code\":1,\"error_msg\":\"unpaid\"}");
			break;
		case 10:
			realNameStatus = 2;
			callback.onFinished("{\"error_code\":0}");
			break;
		default:
			callback.onFinished(null);
			break;
		}
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		if (intent.getIntExtra("function_code", 0) == 11) {
			callback.onFinished("{\"error_code\":0,\"content\":{\"ret\":[{\"status\":" + realNameStatus + "}]}}");
		} else {
			callback.onFinished(null);
		}
	}
}
