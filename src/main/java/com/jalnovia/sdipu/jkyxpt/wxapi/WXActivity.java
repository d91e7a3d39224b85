/*
 * Shares a web page to WeChat friends or to WeChat Moments through ShareSDK's one-key share. Both
 * public methods read the title, link, description and image URL from positions 0 to 3 of the
 * argument array. They put these in a map and pass it, with the platform name, to showShare, which
 * fills an OnekeyShare and shows it.
 */
package com.jalnovia.sdipu.jkyxpt.wxapi;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 功    能： 微信分享插件
 */
public class WXActivity extends Plugin {
	public WXActivity(IWadeMobile wademobile) {
		super(wademobile);
	}

	public void shareWXFriends(JSONArray arr) throws Exception {
		// Each entry is cast to String, so a missing index or a non-string value throws before
		// anything is shared.
		String title = (String) arr.get(0);
		String sendurl = (String) arr.get(1);
		String content = (String) arr.get(2);
		String imgurl = (String) arr.get(3);

		Map<String, String> param = new HashMap<>();
		param.put("title", title);
		param.put("sendurl", sendurl);
		param.put("content", content);
		param.put("imgurl", imgurl);

		showShare(Wechat.NAME, param, 1);
	}

	public void shareWXCircle(JSONArray arr) throws Exception {
		String title = (String) arr.get(0);
		String sendurl = (String) arr.get(1);
		String content = (String) arr.get(2);
		String imgurl = (String) arr.get(3);

		Map<String, String> param = new HashMap<>();
		param.put("title", title);
		param.put("sendurl", sendurl);
		param.put("content", content);
		param.put("imgurl", imgurl);

		showShare(WechatMoments.NAME, param, 1);
	}

	private void showShare(String platform, Map<String, String> param, int flag) {
		// The SDK is initialized on every share, before the share dialog is built.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setPlatform(platform);
		oks.setTitle(param.get("title"));
		oks.setText(param.get("content"));
		oks.setImageUrl(param.get("imgurl"));
		oks.setUrl(param.get("sendurl"));
		oks.show(context);
	}
}
