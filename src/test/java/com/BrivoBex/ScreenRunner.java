/*
 * Builds the screen class named by the screen property, or com.altavio.baselib.MainActivity by
 * default, prints its view tree and options menu, then clicks each id in the click property. After
 * start and after each click it pumps the main looper and prints new toasts and started intents
 * until a full second passes with nothing new.
 */
package com.BrivoBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.BrivoBex.dispatch.LSDispatchPay;
import com.tencent.weibo.sdk.android.api.util.Util;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Starts one screen under Robolectric, its host, and prints its views; then clicks the buttons
 * named by id and prints what follows. The bridges talk to the game server stand-in on 127.0.0.1.
 * mvn -q test -Dtest=ScreenRunner -Dscreen=com.BrivoBex.QihuPay.MainActivity -Dclick=login,pay
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRunner {
	private Activity activity;
	private int toastsShown = 0;

	@Test
	public void run() throws Exception {
		GameServer server = new GameServer(0);
		LSDispatchPay.userUrl = server.url();
		LSDispatchPay.moneyUrl = server.url();
		Util.getConfig().setProperty("BIND_URL", server.url());
		String screen = System.getProperty("screen", "com.altavio.baselib.MainActivity");
		// asSubclass throws ClassCastException if the named class is not an Activity.
		activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class)).setup().get();
		System.out.println("Screen " + screen + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("  Menu item " + idName(item.getItemId()) + " \"" + item.getTitle() + "\"");
		}
		printWhatFollows();
		String clicks = System.getProperty("click", "");
		// An empty property means no clicks; splitting "" on commas would give one empty id.
		for (String id : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
			System.out.println("Click " + id);
			// The id name is resolved in the activity's own package before the view is looked up
			// and clicked.
			activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
			printWhatFollows();
		}
		server.stop();
	}

	/**
	 * Walks the tree depth first, two more spaces of indent per level; TextView subclasses such as
	 * Button also print their text.
	 */
	private void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) {
			line += " #" + idName(view.getId());
		}
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * getResourceEntryName throws for an id with no entry, which then prints as its number.
	 */
	private String idName(int id) {
		try {
			return activity.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return String.valueOf(id);
		}
	}

	/** Runs the main looper until nothing new happens for a second, printing toasts and started screens. */
	private void printWhatFollows() throws Exception {
		// quietSince restarts whenever a toast or intent is printed, so the loop ends only after a
		// second with neither.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 1000) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
			// toastsShown lives across calls, so each toast is printed once even though
			// getShownToasts lists all toasts so far.
			for (; toastsShown < toasts.size(); toastsShown++) {
				System.out.println("  Toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
				quietSince = System.currentTimeMillis();
			}
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				System.out.println("  Started: " + started + " " + started.getExtras());
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
	}
}
