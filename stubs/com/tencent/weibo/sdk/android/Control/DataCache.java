/*
 * Stand-in for the Tencent Weibo SDK (cached callbacks). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.Control;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
	public static Map<String, DataCallBack> dataMap = new HashMap<String, DataCallBack>();
}
