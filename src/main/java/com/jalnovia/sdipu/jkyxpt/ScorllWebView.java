/*
 * A WebView that tells a listener when its vertical scroll crosses one screen height.
 * computeScroll compares getScrollY with the screen height read at construction. The scorllMore
 * latch makes each crossing fire one callback: scrolling past the height calls
 * scrollOffSetOnePageSize, and scrolling back above it calls scrollOffSetSmall.
 */
package com.jalnovia.sdipu.jkyxpt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.ai.utils.ScreenInfo;

public class ScorllWebView extends WebView {

	public interface OnScrollListener {
		public void scrollOffSetSmall();
		public void scrollOffSetOnePageSize();
	}

	private OnScrollListener onScrollListener;

	public ScorllWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast to Activity, so the view must be created inside an Activity.
		mScreenHeight = ScreenInfo.getInstance((Activity)context).screenHeigth;
	}
	private int mScreenHeight;
	private boolean scorllMore;
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		if (onScrollListener != null&&mScreenHeight>0) {
			int touchOffSet = getScrollY();
			// Example: with a height of 1920, scrollY 2000 fires the one-page callback once, and
			// later values stay silent until scrollY drops below 1920.
			if(touchOffSet>=mScreenHeight&&!scorllMore){
				scorllMore = true;
				onScrollListener.scrollOffSetOnePageSize();
			}else if(touchOffSet<mScreenHeight&&scorllMore){
				scorllMore = false;
				onScrollListener.scrollOffSetSmall();
			}
		}
	}

	public OnScrollListener getOnScrollListener() {
		return onScrollListener;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

}
