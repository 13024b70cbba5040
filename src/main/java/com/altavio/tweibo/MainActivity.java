/*
 * Test screen for the weibo wrapper. onCreate registers the activity with TWeibo, initialises the
 * async HTTP client and wires three buttons to TWeibo's auth, delete and publish calls with fixed
 * arguments. Only the auth button reports back, by showing the result code and the WEIBO_RESULT
 * string from the callback's bundle in a toast.
 */
package com.altavio.tweibo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.weibo.sdk.android.api.FriendAPI;
import com.tencent.weibo.sdk.android.api.LbsAPI;
import com.tencent.weibo.sdk.android.api.TimeLineAPI;
import com.tencent.weibo.sdk.android.api.UserAPI;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import httpClient.HttpCoreAsync;

public class MainActivity extends Activity {


	private FriendAPI friendAPI;
	private WeiboAPI weiboAPI;
	private UserAPI userAPI;
	private TimeLineAPI timeLineAPI;
	private LbsAPI lbsAPI;
	private String accessToken=null;
	private Location mLocation;
	private PopupWindow loadingWindow=null;
	private ProgressBar progressBar=null;
	private HttpCallback mCallBack;
	private Context context=null;
	private String requestFormat = "json";
	//定位经纬度
	private double longitude=0.0;
	private double latitude=0.0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		TWeibo.setActivity(this);
		// Runs during onCreate, before any click handler can queue a request through
		// HttpCoreAsync.
		HttpCoreAsync.getInstance().init(this);
		Button auth =(Button)findViewById(R.id.Auth);
		auth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TWeibo.auth(MainActivity.this, 1, "1234", "1111", new WeiboCallback() {
					@Override
					public void onAuthResult(int result, Bundle bundle) {
						// If the bundle lacks that key, getString yields null and the toast shows
						// the text null.
						Toast.makeText(MainActivity.this, "auth " + result + ": "
								+ bundle.getString(WeiboCallback.WEIBO_RESULT), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		Button deleteAuth = (Button)findViewById(R.id.deleteAuth);
		deleteAuth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TWeibo.deleteWeibo();
			}
		});

		Button publishWeibo = (Button)findViewById(R.id.publishWeibo);
		publishWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Publishes the fixed text 12345; no result is shown for this call or for the
				// delete button.
				TWeibo.addWeibo(MainActivity.this,"12345",1);
			}
		});
	}

}
