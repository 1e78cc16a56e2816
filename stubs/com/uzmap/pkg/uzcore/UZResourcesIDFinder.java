// Stand-in for the hybrid-app engine that loads the module: finds the application's resources by name.
package com.uzmap.pkg.uzcore;

import android.app.ActivityThread;
import android.app.Application;

public class UZResourcesIDFinder {
	public static int getResLayoutID(String name) {
		return getId(name, "layout");
	}

	public static int getResIdID(String name) {
		return getId(name, "id");
	}

	private static int getId(String name, String type) {
		Application app = ActivityThread.currentApplication();
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}
