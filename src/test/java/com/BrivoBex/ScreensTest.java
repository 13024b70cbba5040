/*
 * Checks that four activities each show the same five labelled, visible buttons and, where
 * expected, an options menu led by Settings, then runs two flows against a local GameServer: login
 * and pay on the QihuPay screen, and authorize, publish and delete authorization on the tweibo
 * screen.
 */
package com.BrivoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.BrivoBex.dispatch.LSDispatchPay;
import com.tencent.weibo.sdk.android.api.util.Util;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static void assertOpens(Class<? extends Activity> screen, boolean hasMenu) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// ids and words are paired by index, so both arrays must keep the same order.
		int[] ids = {R.id.Auth, R.id.deleteAuth, R.id.publishWeibo, R.id.login, R.id.pay};
		String[] words = {"Auth", "Delete auth", "Publish weibo", "Login", "Pay"};
		for (int i = 0; i < ids.length; i++) {
			Button button = activity.findViewById(ids[i]);
			assertEquals(words[i], button.getText().toString());
			assertTrue(button.isShown());
		}
		if (hasMenu) {
			RoboMenu menu = new RoboMenu(activity);
			// onCreateOptionsMenu must return true and fill the menu before its first item is
			// checked.
			assertTrue(activity.onCreateOptionsMenu(menu));
			assertEquals("Settings", menu.getItem(0).getTitle().toString());
		}
	}

	@Test
	public void baselibScreenOpens() {
		assertOpens(com.altavio.baselib.MainActivity.class, true);
	}

	@Test
	public void iPayScreenOpens() {
		assertOpens(com.BrivoBex.iPay.MainActivity.class, true);
	}

	@Test
	public void qihuPayScreenOpens() {
		assertOpens(com.BrivoBex.QihuPay.MainActivity.class, true);
	}

	@Test
	public void weiboScreenOpens() {
		assertOpens(com.altavio.tweibo.MainActivity.class, false);
	}

	@Test
	public void qihuPayScreenLogsInAndPaysThroughTheServer() throws Exception {
		GameServer server = new GameServer(0);
		LSDispatchPay.userUrl = server.url();
		LSDispatchPay.moneyUrl = server.url();
		final Activity activity = Robolectric.buildActivity(com.BrivoBex.QihuPay.MainActivity.class).setup().get();
		// The init toast with node 1000 is awaited first so the login click comes after the init
		// reply.
		awaitToast("\"node\":1000");

		activity.findViewById(R.id.login).performClick();
		assertTrue(awaitToast("\"node\":1001").contains("\"status\":\"success\""));
		// Login must also start a screen with function code 1.
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("function_code", 0));

		activity.findViewById(R.id.pay).performClick();
		// peekNextStartedActivity leaves the intent queued, so the wait doesn't consume it before
		// getNextStartedActivity reads it.
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, pay.getIntExtra("function_code", 0));
		assertEquals("Gold x100", pay.getStringExtra("product_name"));
		server.stop();
	}

	@Test
	public void weiboScreenAuthorizesPostsAndDeletesAuthorization() throws Exception {
		GameServer server = new GameServer(0);
		// BIND_URL is pointed at the local server before the screen is built.
		Util.getConfig().setProperty("BIND_URL", server.url());
		Activity activity = Robolectric.buildActivity(com.altavio.tweibo.MainActivity.class).setup().get();

		activity.findViewById(R.id.Auth).performClick();
		assertEquals("auth 0: bound", awaitToast("auth"));

		activity.findViewById(R.id.publishWeibo).performClick();
		// Publishing is checked right after the click without waiting, and its started intent's
		// data must contain 12345.
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("data").contains("12345"));

		activity.findViewById(R.id.deleteAuth).performClick();
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		// Deleting authorization must leave ACCESS_TOKEN stored as an empty string.
		assertEquals("", Util.getSharePersistent(activity, "ACCESS_TOKEN"));
		server.stop();
	}

	/** Waits for a toast whose text contains part, and returns its text. */
	private static String awaitToast(final String part) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				String text = ShadowToast.getTextOfLatestToast();
				return text != null && text.contains(part);
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}
}
