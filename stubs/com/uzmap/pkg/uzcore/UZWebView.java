// Stand-in for the hybrid-app engine that loads the module: the page's web view.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.webkit.WebView;

public class UZWebView extends WebView {
	public UZWebView(Activity activity) {
		super(activity);
	}
}
