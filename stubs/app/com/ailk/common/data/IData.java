// Stand-in for the hybrid container's data map interface: a String-keyed map whose toString()
// is JSON.
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {
}
