// Stand-in for the hybrid-app engine that loads the module: the arguments of one script call.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
	private final JSONObject mArgs;

	public UZModuleContext(JSONObject args) {
		mArgs = args;
	}

	public String optString(String name) {
		return mArgs.optString(name);
	}

	public int optInt(String name) {
		return mArgs.optInt(name);
	}
}
