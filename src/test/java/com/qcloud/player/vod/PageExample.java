package com.qcloud.player.vod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The start: does the engine's part for one script call given on the command line,
 * -Dcall=playInCurWin -Dargs='{"videoUrl":...}', and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
	/** Opens a page, an Activity whose window is a RelativeLayout holding the web view, and loads the module on it. */
	static QCloudVODPlayer openPage() {
		// Robolectric.setupActivity creates and resumes the activity, so the page is already
		// showing when the module is loaded on it.
		Activity page = Robolectric.setupActivity(Activity.class);
		RelativeLayout window = new RelativeLayout(page);
		// The web view takes the activity as its context, so module.getContext() is this activity,
		// which window() and several tests cast it to.
		UZWebView webView = new UZWebView(page);
		// The web view must already sit in the layout before the module is built, since inserted
		// players go into the web view's parent.
		window.addView(webView);
		// window() expects this layout as child 0 of the content view, with the web view at index
		// 0 inside it.
		page.setContentView(window);
		return new QCloudVODPlayer(webView);
	}

	/** Hands one script call to the module's method marked for scripts, as the engine does. */
	static void call(QCloudVODPlayer module, String name, String args) throws Exception {
		// getMethod finds only public methods, and throws NoSuchMethodException when no method has
		// the jsmethod_ name.
		Method method = QCloudVODPlayer.class.getMethod("jsmethod_" + name, UZModuleContext.class);
		// A public jsmethod_ method without the script marker is refused as well.
		if (!method.isAnnotationPresent(UzJavascriptMethod.class)) throw new NoSuchMethodException(name);
		// Malformed args throw JSONException here, and an exception from the module comes back
		// wrapped in InvocationTargetException.
		method.invoke(module, new UZModuleContext(new JSONObject(args)));
	}

	/** The simulated device plays any source for 3 s, after 0.5 s of preparing. */
	static void device() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
	}

	/** Starts the activity the module asked for, as Android would. */
	static ActivityController<QCloudVODPlayerActivity> startNext() {
		// getNextStartedActivity consumes the intent, so a second call returns the next one or
		// null.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Null means the call started nothing, as playInCurWin does.
		return started == null ? null : Robolectric.buildActivity(QCloudVODPlayerActivity.class, started).setup();
	}

	/** The page's window, the layout that holds the web view. */
	static RelativeLayout window(QCloudVODPlayer module) {
		// Index 0 is the layout set in openPage; players the module inserts come after the web
		// view inside it.
		return (RelativeLayout) ((ViewGroup) ((Activity) module.getContext()).findViewById(android.R.id.content)).getChildAt(0);
	}

	static void idle(long millis) {
		// Runs every main-looper task due within the given time, such as prepare completions and
		// posted error reports.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static int id(String name) {
		return UZResourcesIDFinder.getResIdID(name);
	}

	@Test
	public void run() throws Exception {
		device();
		QCloudVODPlayer module = openPage();
		call(module, System.getProperty("call", "playInCurWin"), System.getProperty("args", "{}"));
		// This peeks, so startNext below still finds the intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (intent != null)
			System.out.println("started " + intent.getComponent().getClassName() + " videoUrl=" + intent.getStringExtra("videoUrl"));
		ActivityController<QCloudVODPlayerActivity> started = startNext();
		Activity shown = started != null ? started.get() : (Activity) module.getContext();
		VideoRootFrame player = (VideoRootFrame) shown.findViewById(id("qplayer"));
		int toasts = 0;
		AlertDialog dialog = null;
		String state = null;
		// Eight rounds of 500 ms make 4 s, which is past the 0.5 s of preparing plus 3 s of
		// playing, so the ended status is printed too.
		for (int i = 0; i < 8; i++) {
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
			}
			String now = "player status " + player.getCurrentStatus() + ", placeholder "
					+ (shown.findViewById(id("qplayerimg")).getVisibility() == View.VISIBLE ? "shown" : "hidden");
			if (!now.equals(state)) System.out.println(state = now);
			idle(500);
		}
		RelativeLayout window = window(module);
		// Starting at 1 skips the web view.
		for (int i = 1; i < window.getChildCount(); i++) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) window.getChildAt(i).getLayoutParams();
			System.out.println("player window in the page at " + lp.leftMargin + "," + lp.topMargin + " sized " + lp.width + "x" + lp.height);
		}
		module.onClean();
		System.out.println("page closed; player status: " + player.getCurrentStatus());
	}
}
