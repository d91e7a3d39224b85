// Stand-in for the JPush client SDK, which no registry serves: keeps this device's alias and tags
// in SharedPreferences and answers through the callback on the main thread: 0 when a network is
// connected, 6002 (timeout, nothing kept) when none is.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	static final String PREFS = "jpush_alias_tags";

	/**
	 * A null alias or null tags leave that part unchanged; an empty alias or tag set clears it.
	 */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only connectivity sets the code; JPush also rejects invalid alias or tags with codes
		// such as 6003, which this stub never gives.
		final int code = info != null && info.isConnected() ? 0 : 6002;
		if (code == 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
			if (alias != null) {
				editor.putString("alias", alias);
			}
			if (tags != null) {
				editor.putStringSet("tags", new HashSet<>(tags));
			}
			editor.apply();
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(code, alias, tags);
				}
			});
		}
	}
}
