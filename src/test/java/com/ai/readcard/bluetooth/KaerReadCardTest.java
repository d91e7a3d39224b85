/*
 * Robolectric tests of a KT-named reader driven through the reader window. Setup connects to it.
 * One test makes a full read, where OK prints the card as JSON, closes the window and drops the
 * link. The other makes a read that fails once the reader stops answering. The helpers and the
 * card come from BtReaderClientTest and SSReadCardTest. reset runs before and after each test, so
 * client state does not carry over.
 */
package com.ai.readcard.bluetooth;

import static com.brisara.client.BtReaderClientTest.CARD;
import static com.brisara.client.BtReaderClientTest.MAC;
import static com.brisara.client.BtReaderClientTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brisara.client.BtReaderClient;
import com.brisara.client.BtReaderClientTest;
import com.jalnovia.jkyxpt.R;
import com.jalnovia.sdipu.jkyxpt.popactivity;

import host.reader.ReaderDevice;
import host.reader.Readers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KaerReadCardTest {
	/**
	 * RSSI -40; the reader answers with CARD until setOn(false).
	 */
	private final ReaderDevice reader = new ReaderDevice("KT-8001", MAC, -40, CARD);
	private View pop;

	/** Opens the reader window, searches, taps the KT row and waits for the connected state. */
	@Before
	public void connect() throws Exception {
		BtReaderClientTest.reset();
		Readers.add(reader);
		Robolectric.buildActivity(popactivity.class).setup().get().findViewById(R.id.textView).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		SSReadCardTest.search(pop);
		ListView list = pop.findViewById(R.id.list_menu);
		// The KT reader must be the first listed row.
		assertEquals("KT-8001", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// The ll panel turning visible shows the link is up; breakLink appears with it.
		waitFor(() -> pop.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, pop.findViewById(R.id.breakLink).getVisibility());
	}

	@After
	public void tearDown() {
		BtReaderClientTest.reset();
	}

	@Test
	public void readListsTheCardAndOkHandsItOn() throws Exception {
		pop.findViewById(R.id.btnDk).performClick();
		// OK becomes visible once the card rows are listed.
		waitFor(() -> pop.findViewById(R.id.OK).getVisibility() == View.VISIBLE);
		ListAdapter rows = ((ListView) pop.findViewById(R.id.list_menu)).getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
			shown.append(rows.getItem(i)).append('\n');
		// Birth is shown as year, month and day with Chinese units, unlike the raw digits the SS
		// test expects.
		assertEquals("姓名：张三\n性别：男\n民族：汉族\n出生：1990年5月3日\n住址：北京市东城区景山前街4号\n"
				+ "身份证号：110101199005030012\n签发机关：北京市公安局东城分局\n有效期：20100101-20300101\n",
				shown.toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// OK prints its JSON result on stdout. Stdout is captured as UTF-8 to keep the Chinese
		// text intact, and restored in finally even if the click throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			pop.findViewById(R.id.OK).performClick();
		} finally {
			System.setOut(out);
		}
		String result = printed.toString("UTF-8");
		// ret_code 1 marks a card that was handed on.
		assertTrue(result, result.contains("\"ret_code\":1") && result.contains("\"name\":\"张三\"")
				&& result.contains("\"birth\":\"1990年5月3日\""));
		// OK also closes the window.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		waitFor(() -> "连接断开，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// Real time passes first, then the looper runs what was posted meanwhile. The link must
		// stay down and the latest toast must stay unchanged.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BtReaderClient.is_bt_connect);
		assertEquals("连接断开，请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readerNotAnsweringFailsTheReadAndBreakLinkCloses() throws Exception {
		// From here on the reader does not answer, so the read fails.
		reader.setOn(false);
		pop.findViewById(R.id.btnDk).performClick();
		waitFor(() -> "读取身份证失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("读取身份证失败", ShadowToast.getTextOfLatestToast());
		// isReadCard is back to false once the read has failed.
		assertFalse(BtReaderClient.isReadCard);
		pop.findViewById(R.id.breakLink).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> "连接断开，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// Breaking the link hides the ll panel again.
		assertEquals(View.INVISIBLE, pop.findViewById(R.id.ll).getVisibility());
		assertFalse(BtReaderClient.is_bt_connect);
	}
}
