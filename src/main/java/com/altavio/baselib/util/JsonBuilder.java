/*
 * Collects key-value pairs into one JSONObject through chained put calls; a pair JSONObject
 * rejects is printed and skipped, so chaining continues.
 */
package com.altavio.baselib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建协议使用的JSON字符串
 */
public class JsonBuilder {
	private final JSONObject json = new JSONObject();

	public JsonBuilder put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public String toJsonString() {
		return json.toString();
	}
}
