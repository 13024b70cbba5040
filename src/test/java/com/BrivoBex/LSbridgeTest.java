/*
 * Drives LSbridge under Robolectric against a local GameServer that both dispatch URLs point to.
 * Each test starts with a fresh bridge and reset Matrix flags; setUp consumes the init reply, so
 * later counts start at zero. Replies reach results through the shared callback, started screens
 * are read from the activity's shadow, and since replies arrive asynchronously the tests poll with
 * Waits.
 */
package com.BrivoBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.BrivoBex.apkupdate.Config;
import com.BrivoBex.data.LSPlatformData;
import com.BrivoBex.dispatch.LSDispatchPay;
import com.BrivoBex.iPay.Env;
import com.BrivoBex.iPay.LSbridge;
import com.BrivoBex.util.ResHelper;
import com.altavio.baselib.ExitCallBack;
import com.altavio.baselib.LSDispatcherCallback;
import com.qihoopay.insdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LSbridgeTest {
	/**
	 * A login request template whose %d is the node, so String.format(LOGIN, 1001) and
	 * String.format(LOGIN, 1002) differ only there.
	 */
	private static final String LOGIN = "{\"node\":%d,\"isLandScape\":true,\"isBgTransparent\":false,"
			+ "\"PAY_UID\":\"u1\",\"PRODUCTID\":\"101\",\"CHANNELID\":\"10004\"}";
	private static final String PAY = "{\"node\":2002,\"PAY_UID\":\"u1\",\"PRODUCTID\":\"101\",\"CHANNELID\":\"10004\","
			+ "\"total\":100,\"goodID\":\"4000\",\"USERNAME\":\"player\",\"APPNAME\":\"Game\","
			+ "\"isLandScape\":true,\"isBgTransparent\":false}";
	private static final String ANTI_ADDICTION = "{\"node\":1004,\"isLandScape\":true,\"isBgTransparent\":false}";

	/**
	 * A copy-on-write list lets the test poll its size and read entries while the callback appends
	 * from another thread.
	 */
	private final List<JSONObject> results = new CopyOnWriteArrayList<JSONObject>();
	private final LSDispatcherCallback callback = new LSDispatcherCallback() {
		@Override
		public void onFinish(String response) {
			try {
				// Every reply must be JSON; any other text fails the test with an AssertionError
				// carrying the raw reply.
				results.add(new JSONObject(response));
			} catch (Exception e) {
				throw new AssertionError(response, e);
			}
		}
	};
	private GameServer server;
	private Activity activity;
	private LSbridge bridge;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(0);
		LSDispatchPay.userUrl = server.url();
		LSDispatchPay.moneyUrl = server.url();
		// Static singletons and flags outlive a test, so they are reset before the bridge is
		// built, giving each test an unpaid Matrix with real-name status 0.
		ReflectionHelpers.setStaticField(LSbridge.class, "bridge", null);
		ReflectionHelpers.setStaticField(Matrix.class, "paid", false);
		ReflectionHelpers.setStaticField(Matrix.class, "realNameStatus", 0);
		activity = Robolectric.buildActivity(com.BrivoBex.iPay.MainActivity.class).setup().get();
		bridge = LSbridge.getInstance();
		bridge.init(activity, "{}", callback);
		// Init's reply, node 1000 with status 0, is removed so each test counts its own replies
		// from index 0.
		awaitResults(1);
		assertEquals("{\"node\":1000,\"status\":0,\"state\":0}", results.remove(0).toString());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Blocks until at least count replies are collected; replies accumulate, so a test's second
	 * reply needs count 2.
	 */
	private void awaitResults(final int count) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return results.size() >= count;
			}
		});
	}

	/** The intent the 360 stand-in was started with, or null. */
	private Intent sdkScreen() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loginAndSwitchAccountReportTheServersUser() throws Exception {
		// The same request twice in a row checks that only the first is handled.
		bridge.invokeActivity(activity, String.format(LOGIN, 1001), callback);
		bridge.invokeActivity(activity, String.format(LOGIN, 1001), callback);
		awaitResults(1);
		JSONObject login = results.get(0);
		assertEquals(1001, login.getInt("node"));
		assertEquals("success", login.getString("status"));
		// The reported name is "qh_" plus the first six characters of the open id, so an id
		// starting "abcdef" is named "qh_abcdef".
		String user = login.getString("WEIBO_OPENID");
		assertEquals("qh_" + user.substring(0, 6), login.getString("WEIBO_NAME"));
		assertEquals(1, sdkScreen().getIntExtra("function_code", 0));
		// The second call within a second was dropped.
		Waits.idle(300);
		assertEquals(1, results.size());
		assertNull(sdkScreen());

		Thread.sleep(1000);
		bridge.invokeActivity(activity, String.format(LOGIN, 1002), callback);
		awaitResults(2);
		// The 1002 request starts a screen with function code 14 and replies under node 1001 with
		// a different open id than the first login.
		assertEquals(14, sdkScreen().getIntExtra("function_code", 0));
		assertEquals(1001, results.get(1).getInt("node"));
		assertFalse(user.equals(results.get(1).getString("WEIBO_OPENID")));
	}

	@Test
	public void loginWithoutReadableReplyReportsException() throws Exception {
		HttpServer unreadable = Waits.unreadableServer();
		String[] urls = {Waits.deadUrl(), Waits.url(unreadable)};
		// Each URL gets its own call, a second apart, and reply i must carry node 1001 and status
		// exception.
		for (int i = 0; i < urls.length; i++) {
			LSDispatchPay.userUrl = urls[i];
			Thread.sleep(1000);
			bridge.invokeActivity(activity, String.format(LOGIN, 1001), callback);
			awaitResults(i + 1);
			assertEquals(1001, results.get(i).getInt("node"));
			assertEquals("exception", results.get(i).getString("status"));
		}
		unreadable.stop(0);

		// A node the bridge does not know is dropped.
		Thread.sleep(1000);
		bridge.invokeActivity(activity, String.format(LOGIN, 1999), callback);
		Waits.idle(500);
		// Only the two exception replies exist; the 1999 call added none within half a second.
		assertEquals(2, results.size());
	}

	/** Waits for the next screen the bridge starts. */
	private Intent awaitStarted() throws Exception {
		// The anonymous Callable can only capture final locals, so the polled intent is passed out
		// through a one-element array.
		final Intent[] started = new Intent[1];
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	@Test
	public void payCarriesTheGoodAndIsReportedOnlyWhenPaid() throws Exception {
		// While Matrix.paid is false, the pay screen opens with the good's data but no reply
		// follows.
		bridge.invokeActivity(activity, PAY, callback);
		Intent pay = awaitStarted();
		assertEquals(2, pay.getIntExtra("function_code", 0));
		assertEquals("Gold x100", pay.getStringExtra("product_name"));
		assertEquals("100", pay.getStringExtra("amount"));
		assertTrue(pay.getStringExtra("app_order_id").startsWith("101"));
		Waits.idle(300);
		assertTrue(results.isEmpty());

		// With paid set, the same request, sent after a second so it isn't dropped, is reported
		// with status 0, the started screen's order id and money 100.
		ReflectionHelpers.setStaticField(Matrix.class, "paid", true);
		Thread.sleep(1000);
		bridge.invokeActivity(activity, PAY, callback);
		String order = awaitStarted().getStringExtra("app_order_id");
		awaitResults(1);
		JSONObject paid = results.get(0);
		assertEquals(2002, paid.getInt("node"));
		assertEquals(0, paid.getInt("status"));
		assertEquals(order, paid.getString("order"));
		assertEquals(100, paid.getInt("money"));
	}

	@Test
	public void antiAddictionReportsAgeOrOpensRegistration() throws Exception {
		// The first anti-addiction call only opens a screen with function code 10 and sends no
		// reply.
		bridge.execute(activity, ANTI_ADDICTION, callback);
		assertEquals(10, awaitStarted().getIntExtra("function_code", 0));
		Waits.idle(300);
		assertTrue(results.isEmpty());

		// The next call replies with node 1001 and status 2 while realNameStatus is 0; with
		// realNameStatus 1 it replies status 1.
		bridge.execute(activity, ANTI_ADDICTION, callback);
		awaitResults(1);
		assertEquals("{\"node\":1001,\"status\":2,\"state\":0,\"resultStr\":\"您已成年，不受防沉迷限制\"}",
				results.get(0).toString());
		ReflectionHelpers.setStaticField(Matrix.class, "realNameStatus", 1);
		bridge.execute(activity, ANTI_ADDICTION, callback);
		awaitResults(2);
		assertEquals(1, results.get(1).getInt("status"));
		assertEquals("未成年，收益将减半", results.get(1).getString("resultStr"));
	}

	@Test
	public void exitChoiceReachesTheCallbackAndDestroyEndsThePlatform() throws Exception {
		final List<String> choices = new CopyOnWriteArrayList<String>();
		ExitCallBack exit = new ExitCallBack() {
			public void onConfirmExit() { choices.add("confirm"); }
			public void onCancelExit() { choices.add("cancel"); }
		};
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
		// Each button is clicked on a fresh exit dialog, the positive one first, so the choices
		// must read confirm then cancel.
		for (int button : buttons) {
			bridge.exit(activity, exit);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
			Waits.idle(100);
		}
		assertEquals("[confirm, cancel]", choices.toString());

		// After the music and more-game calls, destroy must set the platform status to
		// LS_PLATFORMSTATUS_END.
		assertTrue(bridge.isOpenMusic());
		bridge.moreGame(activity);
		bridge.destroy(activity);
		Waits.idle(100);
		assertEquals(LSPlatformData.LS_PLATFORMSTATUS_END, LSPlatformData.platformStatus);
	}

	@Test
	public void installCopiesTheBuiltInApkOnlyWithExternalStorage() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "1.apk");
		// With external storage removed, install writes no apk and starts no screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		bridge.install(activity);
		assertFalse(apk.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A file left under the name is replaced by the built-in apk before it is installed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.write(apk.toPath(), "other".getBytes());
		bridge.install(activity);
		byte[] builtIn = getClass().getClassLoader().getResourceAsStream("com/BrivoBex/iPay/1.apk").readAllBytes();
		assertArrayEquals(builtIn, Files.readAllBytes(apk.toPath()));
		// The installer intent is ACTION_VIEW with the package-archive MIME type and the copied
		// file's path as data.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(apk.getPath(), view.getData().getPath());
	}

	@Test
	public void utilitiesReadThePhoneTheSdkDirectoryAndResources() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS);
		Map<String, String> phone = Env.loadPhoneStatus(activity);
		assertEquals("com.BrivoBex", phone.get("packageName"));
		assertEquals("1.0", phone.get("versionName"));
		assertEquals("1", phone.get("paysdk"));

		Config.globalContext = activity;
		File sdkDir = new File(Env.getSdkDir());
		assertTrue(sdkDir.isDirectory());
		for (String name : new String[] {"1.apk", "3.apk", "x1.apk"}) {
			Files.write(new File(sdkDir, name).toPath(), new byte[] {1});
		}
		new File(sdkDir, "5.apk").createNewFile();
		// It returns 3 and leaves only 3.apk and x1.apk; a TreeSet sorts the listing because
		// File.list has no fixed order.
		assertEquals(3, Env.getLocationMaxNewSdk());
		assertEquals("[3.apk, x1.apk]", new java.util.TreeSet<String>(java.util.Arrays.asList(sdkDir.list())).toString());
		assertTrue(Env.isNumeric("2024"));
		assertFalse(Env.isNumeric("20a4"));

		// getSdcardPath is the daoyou folder on external storage when mounted and null when
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/daoyou", Config.getSdcardPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(Config.getSdcardPath());
		assertEquals("/mnt/sdcard/", Config.getInitDataDir());

		// ResHelper is cleared so that before init it returns an empty string and a null layout,
		// and after init it reads the app's resources.
		ReflectionHelpers.setStaticField(ResHelper.class, "resHelper", null);
		assertEquals("", ResHelper.getInstances().getString("app_name"));
		assertNull(ResHelper.getInstances().getLayout("activity_main"));
		ResHelper.init(activity);
		assertEquals("AltaVio", ResHelper.getInstances().getString("app_name"));
		assertNotNull(ResHelper.getInstances().getLayout("activity_main"));
	}
}
