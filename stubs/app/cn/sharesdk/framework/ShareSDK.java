// Stand-in for ShareSDK, which no registry serves: nothing to set up, as shares go straight to
// the WeChat app by intent (see OnekeyShare).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
