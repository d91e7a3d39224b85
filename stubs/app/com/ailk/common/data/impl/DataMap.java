// Stand-in for the hybrid container's data map: a HashMap whose toString() is JSON (made by Gson),
// nested maps and beans rendered by their fields, nulls kept.
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	@Override
	public String toString() {
		return GSON.toJson(this);
	}
}
