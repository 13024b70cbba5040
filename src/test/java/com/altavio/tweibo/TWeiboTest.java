/*
 * Tests TWeibo authorization against a local GameServer that BIND_URL points at, turning each
 * callback into a "status result openId" string in a shared list. setUp clears the cached TSWeibo
 * and SelfWeibo instances and builds a MainActivity whose persistent store holds tokens and ids
 * across calls within one test. auth starts one authorization, idles the main looper until one
 * more result has arrived, and returns that result. The tests cover binding versus logging in,
 * expiry through AUTHORIZETIME, failure on a dead or non-JSON server, posting and deleting, and
 * SharedStorage.
 */
package com.altavio.tweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.BrivoBex.Waits;
import com.sun.net.httpserver.HttpServer;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.GeneralDataShowActivity;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TWeiboTest {
	/**
	 * Results are appended in arrival order, so the result of the n-th auth call sits at index
	 * n-1, which auth relies on.
	 */
	private final List<String> results = new CopyOnWriteArrayList<String>();
	private final WeiboCallback callback = new WeiboCallback() {
		@Override
		public void onAuthResult(int status, Bundle data) {
			// For example, status 0 with result "bound" and open id "abc" is stored as "0 bound
			// abc".
			results.add(status + " " + data.getString(WEIBO_RESULT) + " " + data.getString(WEIBO_OPENID));
		}
	};
	private GameServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(0);
		// Every authorization in a test goes to this server unless the test points BIND_URL
		// elsewhere first.
		Util.getConfig().setProperty("BIND_URL", server.url());
		// Clearing the cached instances keeps a token or API object from an earlier test out of
		// this one.
		ReflectionHelpers.setStaticField(TSWeibo.class, "weibo", null);
		ReflectionHelpers.setStaticField(SelfWeibo.class, "selfWeibo", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Authorizes with the given type and returns the result it reports. */
	private String auth(int type) throws Exception {
		// With two earlier results, count is 3, the wait ends once a third arrives, and that
		// result is read at index 2.
		final int count = results.size() + 1;
		TWeibo.auth(activity, type, "1234", "1111", callback);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return results.size() >= count;
			}
		});
		return results.get(count - 1);
	}

	/** A TS result less the open id, after checking that it is the stored one. */
	private String withoutOpenId(String result) {
		// Requires the last word to equal the stored OPEN_ID; cutting at the last space turns "0
		// bound abc" into "0 bound".
		assertTrue(result.endsWith(" " + stored("OPEN_ID")));
		return result.substring(0, result.lastIndexOf(' '));
	}

	private String stored(String key) {
		return Util.getSharePersistent(activity, key);
	}

	@Test
	public void tsAuthSignsInBindsThenLogsInUntilTheTokenExpires() throws Exception {
		// The first TS authorization binds, storing a non-empty ACCESS_TOKEN and the app id "1234"
		// that auth passes.
		assertEquals("0 bound", withoutOpenId(auth(TWeibo.TS)));
		String token = stored("ACCESS_TOKEN");
		assertFalse(token.isEmpty());
		assertEquals("1234", stored(WeiboCallback.WEIBO_GAME_APPID));

		// With a stored token, the next authorization logs in and keeps that token.
		assertEquals("0 logged in", withoutOpenId(auth(TWeibo.TS)));
		assertEquals(token, stored("ACCESS_TOKEN"));

		// Setting AUTHORIZETIME to "0" makes the next authorization bind again and store a
		// different token.
		Util.saveSharePersistent(activity, "AUTHORIZETIME", "0");
		assertEquals("0 bound", withoutOpenId(auth(TWeibo.TS)));
		assertFalse(token.equals(stored("ACCESS_TOKEN")));
	}

	@Test
	public void tsAuthWithoutReadableReplyReportsException() throws Exception {
		// Nothing listens at this address, so the bind request fails and the status is 1.
		Util.getConfig().setProperty("BIND_URL", Waits.deadUrl());
		assertEquals("1 exception", withoutOpenId(auth(TWeibo.TS)));
		HttpServer unreadable = Waits.unreadableServer();
		Util.getConfig().setProperty("BIND_URL", Waits.url(unreadable));
		// A reply that is not JSON gives the same failure as no reply.
		assertEquals("1 exception", withoutOpenId(auth(TWeibo.TS)));
		unreadable.stop(0);
	}

	@Test
	public void selfAuthBindsOnceThenLogsIn() throws Exception {
		HttpServer unreadable = Waits.unreadableServer();
		Util.getConfig().setProperty("BIND_URL", Waits.url(unreadable));
		// SELF results end with the "1111" passed to auth; after a failed bind, SELF_OPEN_ID stays
		// empty.
		assertEquals("1 exception 1111", auth(TWeibo.SELF));
		assertEquals("", SharedStorage.getInstance().get(activity, "SELF_OPEN_ID"));
		unreadable.stop(0);

		// A binding the server refuses is not kept.
		HttpServer refusing = Waits.server("{\"node\":1004,\"status\":1,\"state\":\"refused\"}");
		Util.getConfig().setProperty("BIND_URL", Waits.url(refusing));
		// A JSON reply with status 1 reports its state text, here "refused", and is not stored.
		assertEquals("1 refused 1111", auth(TWeibo.SELF));
		assertEquals("", SharedStorage.getInstance().get(activity, "SELF_OPEN_ID"));
		refusing.stop(0);

		Util.getConfig().setProperty("BIND_URL", server.url());
		assertEquals("0 bound 1111", auth(TWeibo.SELF));
		assertEquals("1111", SharedStorage.getInstance().get(activity, "SELF_OPEN_ID"));
		// Once SELF_OPEN_ID holds "1111", the next SELF authorization logs in.
		assertEquals("0 logged in 1111", auth(TWeibo.SELF));

		// A QIHU authorization reports nothing within 300 ms, so only the four SELF results
		// remain.
		TWeibo.auth(activity, TWeibo.QIHU, "1234", "1111", callback);
		Waits.idle(300);
		assertEquals(4, results.size());
	}

	@Test
	public void postingNeedsAuthorizationAndDeleteRemovesIt() throws Exception {
		// Without a stored token, posting starts no activity.
		TWeibo.addWeibo(activity, "hello", TWeibo.TS);
		assertNull(shadowOf(activity).getNextStartedActivity());

		auth(TWeibo.TS);
		TWeibo.addWeibo(activity, "hello", TWeibo.TS);
		// After authorization, a post opens GeneralDataShowActivity, and its "data" extra holds
		// the reply with the posted text.
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(GeneralDataShowActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(shown.getStringExtra("data").contains("\"text\":\"hello\""));
		assertEquals("成功", ShadowToast.getTextOfLatestToast());

		// Deleting clears ACCESS_TOKEN to an empty string, after which posts start nothing again.
		TWeibo.deleteWeibo();
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", stored("ACCESS_TOKEN"));
		TWeibo.addWeibo(activity, "again", TWeibo.TS);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Authorized again, posts go through API objects that hold the new token.
		auth(TWeibo.TS);
		TWeibo.addWeibo(activity, "again", TWeibo.TS);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("data").contains("again"));
		// The TSWeibo instance's accessToken matches the newly stored token after authorizing
		// again.
		assertEquals(stored("ACCESS_TOKEN"), ReflectionHelpers.getField(TSWeibo.getInstance(), "accessToken"));
	}

	@Test
	public void sharedStorageKeepsValuesUntilCleared() {
		SharedStorage storage = SharedStorage.getInstance();
		// put returns true for string, long and boolean values alike, and each is read back with
		// its typed getter.
		assertTrue(storage.put(activity, "name", "value"));
		assertTrue(storage.put(activity, "count", 42L));
		assertTrue(storage.put(activity, "flag", true));
		assertEquals("value", storage.get(activity, "name"));
		assertEquals(42L, storage.getLong(activity, "count"));
		assertTrue(storage.getBoolean(activity, "flag"));

		// Clearing one key keeps the others.
		assertTrue(storage.clear(activity, "name"));
		assertEquals("", storage.get(activity, "name"));
		assertEquals(42L, storage.getLong(activity, "count"));
		assertTrue(storage.getBoolean(activity, "flag"));
	}
}
