/*
 * Robolectric tests of the JPushAlias plug-in. An alias is stored in the jpush_alias_tags
 * preferences only when it is valid. A set that times out is tried again 60 s later once the
 * network is up. Clearing empties both alias and tags.
 */
package com.ai.jpush.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.jalnovia.sdipu.jkyxpt.popactivity;
import com.wade.mobile.frame.IWadeMobile;

import java.time.Duration;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JPushAliasTest {
	private Activity activity;
	private JPushAlias plugin;
	private SharedPreferences kept;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(popactivity.class).setup().get();
		// Any callback to the page fails the test, so the calls under test must report nothing
		// back.
		plugin = new JPushAlias(new IWadeMobile() {
			public Activity getActivity() { return activity; }
			public void callback(String result) { throw new AssertionError(result); }
		});
		kept = activity.getSharedPreferences("jpush_alias_tags", 0);
	}

	private void alias(String alias) throws Exception {
		plugin.setUserAliasForjPush(new JSONArray().put(alias));
		// Idling the main looper runs the work the plug-in posted, before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void wait60s() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
	}

	@Test
	public void aliasKeptWhenNetworkUp() throws Exception {
		alias("user_01");
		assertEquals("user_01", kept.getString("alias", null));
		// On a normal set, the plug-in's log must not contain 6002.
		assertFalse(ShadowLog.getLogsForTag("JPushAlias").toString().contains("6002"));
	}

	@Test
	public void emptyOrInvalidAliasSendsNothing() throws Exception {
		alias("");
		alias("a b");
		// Neither the empty alias nor the one with a space reaches the preferences.
		assertNull(kept.getString("alias", null));
		// Chinese characters, digits and every allowed symbol pass together.
		alias("张三_@!#$&*+=.|9");
		assertEquals("张三_@!#$&*+=.|9", kept.getString("alias", null));
	}

	@Test
	public void timeoutRetriedAfter60sOnlyWhileConnected() throws Exception {
		ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
		NetworkInfo up = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network the first set fails, and nothing is kept after 60 s.
		cm.setActiveNetworkInfo(null);
		alias("user_01");
		wait60s();
		assertNull(kept.getString("alias", null));
		// The network is back before the timeout answer arrives: the plug-in tries again 60 s on.
		plugin.setUserAliasForjPush(new JSONArray().put("user_02"));
		// runOneTask runs only the next posted task, before the network comes back.
		shadowOf(Looper.getMainLooper()).runOneTask();
		cm.setActiveNetworkInfo(up);
		// At 59 s the retry has not run yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(kept.getString("alias", null));
		wait60s();
		// The retried set stores the second alias.
		assertEquals("user_02", kept.getString("alias", null));
	}

	@Test
	public void clearRemovesAliasAndTags() throws Exception {
		// Alias and tags are set directly through JPushInterface, so there is something to clear.
		JPushInterface.setAliasAndTags(activity, "user_01", Set.of("vip"), null);
		plugin.clearJpushTagsAndAlias(new JSONArray());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", kept.getString("alias", null));
		// Clearing leaves an empty alias and an empty tag set, not missing keys.
		assertEquals(Set.of(), kept.getStringSet("tags", null));
	}
}
