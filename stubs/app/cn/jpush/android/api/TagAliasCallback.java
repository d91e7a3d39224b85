// Stand-in for the JPush client SDK, which no registry serves: told how setting alias and tags
// went (0 done, 6002 timed out).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
