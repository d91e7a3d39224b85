/*
 * Shows a titleless dialog whose one TextView displays a caller-supplied message, and keeps a
 * boolean flag that callers set and that cancel and dismiss reset to false. The constructor text
 * is held until onCreate inflates the layout, and is then applied through setMessage.
 */
package com.ai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.jalnovia.jkyxpt.R;

/**
 * 进度对话框
 */
public class LoadingDialog extends Dialog {

	private TextView message;
	private String mContent;
	private boolean tag;

	public LoadingDialog(Context context, String content) {
		super(context, R.style.CustomDialog);
		this.mContent = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_progress_dialog);

		findViewById(R.id.mrootView);

		message = (TextView) findViewById(R.id.text);
		setMessage(mContent);
	}


	/**
	 * 动态修改提示文字
	 * 
	 * @param tip
	 */
	public void setMessage(String tip) {
		// Before onCreate the view is null, so earlier calls are dropped and do not replace the
		// constructor text.
		if (null != message) {
			message.setText(tip);
		}
	}
	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}

	@Override
	public void cancel() {
		tag = false;
		super.cancel();
	}

	@Override
	public void dismiss() {
		tag = false;
		super.dismiss();
	}
}
