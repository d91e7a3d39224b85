/*
 * Boots popactivity, prints its view tree and writes a screenshot of the decor view. When a
 * plug-in is named, it grants permissions and sets host values, builds the plug-in with a page
 * object bound to the activity, and calls the method with the JSON arguments. It then feeds an
 * optional geocoder address and GPS fix and runs the looper for three seconds of clock. Finally it
 * prints the activities started and the log lines tagged with the plug-in's class name, while
 * callbacks are printed as they arrive.
 */
package com.jalnovia.sdipu.jkyxpt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a start: launches popactivity, prints its screen and saves a screenshot
 * (target/start.png). Given -Dplugin=class -Dmethod=name -Dargs='[json]', it then creates that
 * plug-in through the container stand-in on the started Activity, calls the method as the page
 * would and prints each callback. Host values: -DandroidId, -Dsim, -Dfix=lat,lng, -Daddress.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		final Activity activity = Robolectric.buildActivity(popactivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen of " + activity.getClass().getName());
		print(activity.findViewById(android.R.id.content), "");
		// NATIVE graphics mode makes draw paint real pixels into the bitmap; its size is that of
		// the laid-out decor view.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot target/start.png " + shot.getWidth() + "x" + shot.getHeight());

		String plugin = System.getProperty("plugin");
		// Without a plugin property the run ends after the screen dump and screenshot.
		if (plugin == null || plugin.isEmpty()) {
			return;
		}
		hostValues(activity);
		IWadeMobile page = new IWadeMobile() {
			public Activity getActivity() {
				return activity;
			}

			public void callback(String result) {
				System.out.println("== callback " + result);
			}
		};
		// The class needs a public constructor taking IWadeMobile and the method must take one
		// JSONArray, or reflection throws and the run fails.
		Plugin p = (Plugin) Class.forName(plugin).getConstructor(IWadeMobile.class).newInstance(page);
		String method = System.getProperty("method");
		System.out.println("== calling " + plugin + "." + method + System.getProperty("args", "[]"));
		p.getClass().getMethod(method, JSONArray.class).invoke(p, new JSONArray(System.getProperty("args", "[]")));
		shadowOf(Looper.getMainLooper()).idle();
		// The method has already run, so the plug-in's LocationClient field is filled when
		// geocoderAddress looks for it.
		geocoderAddress(p);
		String fix = System.getProperty("fix");
		if (fix != null) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			// fix is "lat,lng": the first part is latitude, the second longitude; a value without
			// a comma throws.
			location.setLatitude(Double.parseDouble(fix.split(",")[0]));
			location.setLongitude(Double.parseDouble(fix.split(",")[1]));
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE))
					.simulateLocation(location);
		}
		// 30 rounds move the looper clock 3 s in 100 ms steps and sleep 600 ms of real time so
		// other threads can progress.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		ShadowActivity.IntentForResult forResult;
		// Both queues are drained so each started activity is printed once, starts for result
		// first.
		while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			System.out.println("== started for result, code " + forResult.requestCode + ": " + forResult.intent.toUri(0));
		}
		Intent started;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("== started " + started.toUri(0));
		}
		// Only lines tagged with the plug-in's simple class name are printed.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(p.getClass().getSimpleName())) {
			System.out.println("== log " + log.tag + ": " + log.msg);
		}
	}

	private static void hostValues(Activity activity) {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Each host value is set only when its property is given; otherwise the Robolectric
		// defaults stay.
		if (System.getProperty("androidId") != null) {
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
					System.getProperty("androidId"));
		}
		if (System.getProperty("sim") != null) {
			shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
					.setSimSerialNumber(System.getProperty("sim"));
		}
	}

	/** Robolectric keeps Geocoder answers per instance: give the address to the plug-in's client. */
	private static void geocoderAddress(Plugin p) throws Exception {
		if (System.getProperty("address") == null) {
			return;
		}
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, System.getProperty("address"));
		// Only the plug-in class's own declared fields are searched; each holding a LocationClient
		// has that client's private geocoder answer with the single address.
		for (Field f : p.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (f.get(p) instanceof LocationClient) {
				Field g = LocationClient.class.getDeclaredField("geocoder");
				g.setAccessible(true);
				shadowOf((Geocoder) g.get(f.get(p))).setFromLocation(Collections.singletonList(address));
			}
		}
	}

	private static void print(View view, String indent) {
		// A view without an id prints none; otherwise getResourceEntryName gives the id's resource
		// name.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x"
				+ view.getHeight() + (view.isClickable() ? " clickable" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children print two spaces deeper, depth first.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
