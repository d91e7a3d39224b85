// Stand-in for ShareSDK's one-key share, which no registry serves: show() hands the share to the
// WeChat app as an ACTION_SEND intent, to its chat or moments screen by platform, with the title,
// text, link and image link.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
	public static final String WECHAT = "com.tencent.mm";
	public static final String CHAT_UI = "com.tencent.mm.ui.tools.ShareImgUI";
	public static final String MOMENTS_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	public static final String EXTRA_IMAGE_URL = "imageUrl";

	private String platform;
	private String title;
	private String text;
	private String imageUrl;
	private String url;

	/** Sharing goes by intent, so there is no single sign-on to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The text sent is the share text followed by the link on its own line. */
	public void show(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// With no platform set, this opens the WeChat chat screen; ShareSDK's OnekeyShare instead
		// shows its panel of platforms to pick from.
		intent.setClassName(WECHAT, WechatMoments.NAME.equals(platform) ? MOMENTS_UI : CHAT_UI);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
		intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("OnekeyShare", "WeChat is not installed");
			Toast.makeText(context, "WeChat is not installed", Toast.LENGTH_SHORT).show();
		}
	}
}
