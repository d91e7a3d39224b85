/*
 * Shows the main layout without a title bar. Each tap on its text view builds a new card-reading
 * popup anchored to that view and shows it.
 */
package com.jalnovia.sdipu.jkyxpt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ai.readcard.bluetooth.ReadCardPopWindow;
import com.jalnovia.jkyxpt.R;

public class popactivity extends Activity {
	private ScorllWebView webView;
	private TextView textVewi;

	private ReadCardPopWindow pop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		webView = (ScorllWebView) findViewById(R.id.webview);
		textVewi = (TextView) findViewById(R.id.textView);

		textVewi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop = new ReadCardPopWindow(popactivity.this, textVewi,null);
				pop.showPopMenu();
			}
		});

	}

}
