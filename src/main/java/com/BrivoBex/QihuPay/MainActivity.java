/*
 * Demo screen that drives LSDispatchPay. It initializes the dispatcher once in onCreate, and each
 * button packs a login or payment request into Intent extras. request() turns those extras into
 * JSON for LSDispatchPay.invokeActivity, and every result comes back through the single handler as
 * a toast of the response JSON.
 */
package com.BrivoBex.QihuPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.BrivoBex.dispatch.LSDispatchPay;
import com.altavio.baselib.DispatcherWrapper;
import com.altavio.baselib.io.LSProtocolConfigs;
import com.altavio.baselib.util.JsonBuilder;

public class MainActivity extends Activity {
	/**
	 * The no-argument Handler binds to the thread that creates the activity, so handleMessage runs
	 * there. Every message must carry a DispatcherWrapper in obj; any other object fails the cast.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DispatcherWrapper wrapper = (DispatcherWrapper) msg.obj;
			Toast.makeText(MainActivity.this, wrapper.respJson, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * request() uses this field, not the local Button also named pay further down.
	 */
	private LSDispatchPay pay = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		pay = new LSDispatchPay();
		pay.init(new DispatcherWrapper(this, LSProtocolConfigs.LS_FUNCTION_CODE_INIT, null, handler, null));
		
		Button login = (Button)findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// node picks the operation; request() reads it back as the wrapper's function code
				// and also copies it into the JSON.
				intent.putExtra("node", LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN);
				intent.putExtra("isLandScape", true);
				intent.putExtra("isBgTransparent", true);
				intent.putExtra("PAY_UID", "14428FCB69B3FEC94AE7D8C70DF3FE83");
				intent.putExtra("PRODUCTID", "101");
				intent.putExtra("CHANNELID", "10004");
				request(intent);
			}
		});
		
		Button pay = (Button)findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("PAY_UID", "14428FCB69B3FEC94AE7D8C70DF3FE83");
				intent.putExtra("PRODUCTID", "101");
				intent.putExtra("total", 100);
				intent.putExtra("goodID", "4000");
				intent.putExtra("CHANNELID", "10004");
				intent.putExtra("node", LSProtocolConfigs.LS_FUNCTION_CODE_PAY);
				intent.putExtra("USERNAME", "player");
				intent.putExtra("APPNAME", "QihuPay");
				intent.putExtra("isLandScape", true);
				intent.putExtra("isBgTransparent", true);
				request(intent);
			}
		});
	}

	/**
	 * Hands the request in the intent's extras on to pay as its JSON; the response comes to handler.
	 */
	private void request(Intent intent) {
		JsonBuilder json = new JsonBuilder();
		Bundle extras = intent.getExtras();
		// Every extra is copied under its own key, because the dispatcher reads PAY_UID, total,
		// isLandScape and the rest back by these names.
		for (String key : extras.keySet()) {
			json.put(key, extras.get(key));
		}
		// If the node extra were absent, LS_FUNCTION_CODE_UNKOWN would be sent instead.
		pay.invokeActivity(new DispatcherWrapper(this, intent.getIntExtra("node", LSProtocolConfigs.LS_FUNCTION_CODE_UNKOWN), json.toJsonString(), handler, null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
