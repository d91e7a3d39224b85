/*
 * Tests the page plug-ins, each built with an IWadeMobile whose activity is a started popactivity
 * and whose callback appends to page: the device mark, opening a local file, location through
 * startBMKLocation, and sharing. Location tests feed positions with fix, which sets the plug-in's
 * geocoder answer and simulates a GPS location. They then move the looper clock with idle to reach
 * the plug-in's timeouts. setLocate outcomes go to listener, which writes them to told.
 */
package com.jalnovia.sdipu.jkyxpt.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ai.utils.LocationSuccessListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.JsonParser;
import com.jalnovia.sdipu.jkyxpt.GetMarkNumber;
import com.jalnovia.sdipu.jkyxpt.OpenFiles;
import com.jalnovia.sdipu.jkyxpt.popactivity;
import com.jalnovia.sdipu.jkyxpt.startBMKLocation;
import com.jalnovia.sdipu.jkyxpt.wxapi.WXActivity;
import com.wade.mobile.frame.IWadeMobile;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Each plug-in made as the container makes it, on the started launcher, its callbacks kept. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * What the plug-in sends back to the page, one JSON string per callback.
	 */
	private final List<String> page = new ArrayList<>();
	/**
	 * setLocate outcomes: "ok " plus the address on success, the message on failure.
	 */
	private final List<String> told = new ArrayList<>();
	private Activity activity;
	private IWadeMobile host;
	private final LocationSuccessListener listener = new LocationSuccessListener() {
		public void onLocationSuccess(BDLocation l) { told.add("ok " + l.getAddrStr()); }
		public void onLocationFailture(String msg) { told.add(msg); }
	};

	@Before
	public void start() {
		activity = Robolectric.buildActivity(popactivity.class).setup().get();
		host = new IWadeMobile() {
			public Activity getActivity() { return activity; }
			public void callback(String result) { page.add(result); }
		};
		// Both permissions are granted up front so the plug-ins may read the phone state and the
		// location.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * idleFor moves the paused looper's clock and runs the tasks due by then, so timeouts fire
	 * without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void fix(startBMKLocation plugin, String address) throws Exception {
		// The geocoder is private in LocationClient, which is private in the plug-in, so both are
		// reached by reflection.
		Geocoder geocoder = (Geocoder) field(field(plugin, "mLocationClient"), "geocoder");
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		// A null address makes the geocoder answer with no results, which is a fix without an
		// address.
		shadowOf(geocoder).setFromLocation(address == null ? Collections.emptyList() : List.of(a));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(36.65);
		l.setLongitude(117.12);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(l);
		// Runs right away the tasks the new position posted.
		idle(0);
	}

	@Test
	public void getMethodsSendsAndroidIdAndSimSerial() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimSerialNumber("89860012345678901234");
		new GetMarkNumber(host).GetMethods(new JSONArray());
		// The two sides are compared as parsed JSON, so key order and spacing do not matter.
		assertEquals(JsonParser.parseString("{\"MarkID\":\"9774d56d682e549c\",\"Number\":\"89860012345678901234\"}"),
				JsonParser.parseString(page.get(0)));
	}

	@Test
	public void openLocalFileStartsViewForResult() throws Exception {
		new OpenFiles(host).openLocalFile(new JSONArray("[\"file:///sdcard/Download/a.pdf\"]"));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals(Uri.parse("file:///sdcard/Download/a.pdf"), started.intent.getData());
		// The file is opened for a result with request code 0.
		assertEquals(0, started.requestCode);
	}

	@Test
	public void locationWithoutAddressKeepsTryingThenSendsAndStops() throws Exception {
		startBMKLocation plugin = new startBMKLocation(host);
		plugin.DCBTPlugin(new JSONArray());
		idle(0);
		fix(plugin, null);
		LocationClient client = (LocationClient) field(plugin, "mLocationClient");
		// A fix without an address leaves flag at LOCFAIL, sends nothing and keeps the client
		// running.
		assertEquals(startBMKLocation.LOCFAIL, field(plugin, "flag"));
		assertTrue(page.isEmpty());
		assertTrue(client.isStarted());
		idle(1000);
		fix(plugin, "山东省济南市历下区经十路1号");
		// jd carries the longitude 117.12 and wd the latitude 36.65 of the fix; after sending, the
		// client must be stopped.
		assertEquals(List.of("{\"location_code\":\"1\",\"key\":{\"dz\":\"山东省济南市历下区经十路1号\",\"jd\":117.12,\"wd\":36.65}}"), page);
		assertFalse(client.isStarted());
	}

	@Test
	public void setLocateToldOnceOfSuccessAndANewCallGetsItsOwn20s() throws Exception {
		startBMKLocation plugin = new startBMKLocation(host);
		plugin.DCBTPlugin(new JSONArray());
		plugin.setLocate(listener);
		fix(plugin, "济南市");
		// Timeline: success at 0 s; a fix without an address and a second setLocate at 10 s; at 20
		// s nothing new, so the first call's timer reports no failure after its success; at 30 s,
		// 20 s after the second call, only that call fails.
		idle(10000);
		fix(plugin, null);
		plugin.setLocate(listener);
		idle(10000);
		assertEquals(List.of("ok 济南市"), told);
		idle(10000);
		assertEquals(List.of("ok 济南市", "定位失败"), told);
	}

	@Test
	public void setLocateFailsAfter20sWithoutFix() throws Exception {
		startBMKLocation plugin = new startBMKLocation(host);
		plugin.DCBTPlugin(new JSONArray());
		plugin.setLocate(listener);
		// The failure comes at exactly 20000 ms and not 1 ms earlier.
		idle(19999);
		assertTrue(told.isEmpty());
		idle(1);
		assertEquals(List.of("定位失败"), told);
		assertFalse(((LocationClient) field(plugin, "mLocationClient")).isStarted());
		// setLocate outcomes go only to the listener, not to the page.
		assertTrue(page.isEmpty());
	}

	@Test
	public void shareHandsTheFourValuesToWeChatChatOrMoments() throws Exception {
		// Arguments in order: title, link, body text, image link.
		JSONArray args = new JSONArray("[\"标题\",\"https://example.org/n/1\",\"正文\",\"https://example.org/i.png\"]");
		for (String screen : new String[] {"ShareImgUI", "ShareToTimeLineUI"}) {
			if (screen.equals("ShareImgUI")) {
				new WXActivity(host).shareWXFriends(args);
			} else {
				new WXActivity(host).shareWXCircle(args);
			}
			Intent i = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, i.getAction());
			// Each method targets a fixed component in the same package: shareWXFriends
			// ShareImgUI, shareWXCircle ShareToTimeLineUI.
			assertEquals("com.tencent.mm.ui.tools." + screen, i.getComponent().getClassName());
			assertEquals("com.tencent.mm", i.getComponent().getPackageName());
			assertEquals("标题", i.getStringExtra(Intent.EXTRA_SUBJECT));
			// The text extra is the body, a newline, then the link; the image link goes in the
			// "imageUrl" extra.
			assertEquals("正文\nhttps://example.org/n/1", i.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals("https://example.org/i.png", i.getStringExtra("imageUrl"));
		}
	}
}
