/*
 * Stand-in for the Tencent Weibo SDK (screen that shows a reply). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GeneralDataShowActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("data"));
		setContentView(text);
	}
}
