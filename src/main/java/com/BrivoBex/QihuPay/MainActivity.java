package com.BrivoBex.QihuPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.BrivoBex.dispatch.LSDispatchPay;

public class MainActivity extends Activity {
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
		}
	};
	
	private LSDispatchPay pay = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		new Intent();
		pay = new LSDispatchPay();
		
		Button login = (Button)findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isLandScape", true);
				intent.putExtra("isBgTransparent", true);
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
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
