/*
 * Checks three app pieces on the started launcher activity: the LoadingDialog message and tag, the
 * LogHelper enable switch, and the ScorllWebView callbacks when a scroll crosses one screen height
 * in either direction.
 */
package com.jalnovia.sdipu.jkyxpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ai.dialog.LoadingDialog;
import com.ai.logcollector.LogHelper;
import com.ai.utils.ScreenInfo;
import com.jalnovia.jkyxpt.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

	@Test
	public void loadingDialogShowsAndChangesItsMessageAndClearsTagOnClose() {
		Activity activity = Robolectric.buildActivity(popactivity.class).setup().get();
		LoadingDialog dialog = new LoadingDialog(activity, "努力读取中...");
		dialog.show();
		TextView text = (TextView) dialog.findViewById(R.id.text);
		assertEquals("努力读取中...", text.getText().toString());
		dialog.setMessage("努力连接中...");
		assertEquals("努力连接中...", text.getText().toString());
		dialog.setTag(true);
		dialog.cancel();
		// cancel clears the tag; the second round shows that dismiss clears it too and closes the
		// dialog.
		assertFalse(dialog.isTag());
		dialog.setTag(true);
		dialog.show();
		dialog.dismiss();
		assertFalse(dialog.isTag() || dialog.isShowing());
	}

	@Test
	public void logHelperIsSilentUntilEnabledAndLogsNullAsEmpty() {
		LogHelper.enableDefaultLog = false;
		// While enableDefaultLog is false each call returns -1 and writes nothing, so only the two
		// later calls reach the log.
		assertEquals(-1, LogHelper.i("gate", "dropped"));
		assertEquals(-1, LogHelper.w("gate", "dropped"));
		assertTrue(ShadowLog.getLogsForTag("gate").isEmpty());
		LogHelper.enableDefaultLog = true;
		try {
			assertNotEquals(-1, LogHelper.e("gate", null));
			assertNotEquals(-1, LogHelper.d("gate", "kept"));
		} finally {
			// Reset in finally because enableDefaultLog is static and would stay on for other
			// tests.
			LogHelper.enableDefaultLog = false;
		}
		assertEquals(2, ShadowLog.getLogsForTag("gate").size());
		// The null message is logged as an empty string.
		assertEquals("", ShadowLog.getLogsForTag("gate").get(0).msg);
		assertEquals("kept", ShadowLog.getLogsForTag("gate").get(1).msg);
	}

	@Test
	public void webViewReportsCrossingOneScreenHeightOnceEachWay() {
		Activity activity = Robolectric.buildActivity(popactivity.class).setup().get();
		ScorllWebView webView = (ScorllWebView) activity.findViewById(R.id.webview);
		final List<String> calls = new ArrayList<String>();
		webView.setOnScrollListener(new ScorllWebView.OnScrollListener() {
			public void scrollOffSetSmall() {
				calls.add("small");
			}

			public void scrollOffSetOnePageSize() {
				calls.add("page");
			}
		});
		int screen = ScreenInfo.getInstance(activity).screenHeigth;
		// From 0: screen-1 stays below; screen reaches the height, "page"; screen+50 stays above;
		// screen-1 drops below, "small"; 0 stays below; screen crosses again, "page".
		int[] scrolls = { screen - 1, screen, screen + 50, screen - 1, 0, screen };
		for (int y : scrolls) {
			webView.scrollTo(0, y);
			// computeScroll is called after each scrollTo so the view checks the new offset.
			webView.computeScroll();
		}
		assertEquals("[page, small, page]", calls.toString());
	}
}
