// Stand-in for the hybrid-app engine that loads the module: a module bound to one page.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	/** the page's activity */
	protected Activity mContext;
	private UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = (Activity) webView.getContext();
	}

	public Context getContext() {
		return mContext;
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	/** Adds the view to the page's window, the layout that holds the web view. */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		((ViewGroup) mWebView.getParent()).addView(view, params);
	}

	/** Takes a view that insertViewToCurWindow added out of the page's window. */
	public void removeViewFromCurWindow(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) parent.removeView(view);
	}

	/** The engine calls this when the page closes. */
	protected void onClean() {
	}
}
