/*
 * Robolectric tests of the QCloudVODPlayer module and QCloudVODPlayerActivity, built on
 * PageExample's helpers: each test opens a page, hands script calls to the module, advances the
 * main looper and checks toasts, error dialogs, placeholder and player views, orientation and the
 * inserted player's margins. The simulated device set in setUp prepares any source in 500 ms and
 * plays it for 3000 ms, so idling 1000 ms reaches VideoRootFrame status 4 and idling 4000 ms
 * reaches status 5. Error cases register an IOException for a URL, which VideoRootFrame catches
 * and reports later on the main looper, so tests idle before reading dialogs.
 */
package com.qcloud.player.vod;

import static com.qcloud.player.vod.PageExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.qcload.playersdk.ui.VideoRootFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class QCloudVODPlayerTest {
	/**
	 * Toast text the tests expect both after a play call and after a placeholder tap made before
	 * playback ends.
	 */
	private static final String BUFFERING = "正在缓冲资源...";
	/**
	 * Script arguments placing the player at left margin 10, top margin 20, 160 wide and 90 high,
	 * as assertGeometry then checks.
	 */
	private static final String AT_10_20 = "{\"videoUrl\":\"http://host/a.m3u8\",\"x\":10,\"y\":20,\"w\":160,\"h\":90}";
	private QCloudVODPlayer module;

	@Before
	public void setUp() {
		// Runs before openPage and any play call, so every MediaPlayer created gets the 3000 ms
		// duration and 500 ms preparing time.
		device();
		module = openPage();
	}

	private static String url(String url) {
		return "{\"videoUrl\":\"" + url + "\"}";
	}

	/**
	 * ShadowMediaPlayer throws this IOException when the URL is set as data source; VideoRootFrame
	 * catches it, releases its player and posts onError, so the message arrives only once the
	 * looper runs.
	 */
	private static void refuse(String url, String message) {
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException(message));
	}

	/**
	 * startNext returns null when no activity was requested, so get() then throws a
	 * NullPointerException.
	 */
	private QCloudVODPlayerActivity newWin(String url) throws Exception {
		call(module, "playInNewWin", url(url));
		return startNext().get();
	}

	/** The error dialog's message since the last call, or null. */
	private static String dialog() {
		// The 100 ms idle lets a posted onError run; the reset makes the next call return null
		// unless a new dialog appears.
		idle(100);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return shown == null ? null : shadowOf(shown).getMessage().toString();
	}

	private View inWindow(String name) {
		// Child 0 of the window is the web view, so child 1 is the player view the module
		// inserted.
		return window(module).getChildAt(1).findViewById(id(name));
	}

	private void assertGeometry(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) window(module).getChildAt(1).getLayoutParams();
		assertArrayEquals(new int[] {x, y, w, h}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
	}

	@Test
	public void playInNewWinStartsTheActivityThatPlaysTheUrl() throws Exception {
		call(module, "playInNewWin", url("http://host/a.mp4"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(QCloudVODPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://host/a.mp4", started.getStringExtra("videoUrl"));
		Activity activity = startNext().get();
		// 1000 ms covers the 500 ms preparing time, so the player has started and reports status
		// 4.
		idle(1000);
		assertEquals(4, ((VideoRootFrame) activity.findViewById(id("qplayer"))).getCurrentStatus());
		assertEquals(View.GONE, activity.findViewById(id("qplayerimg")).getVisibility());
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playInCurWinInsertsThePlayerAndShowsItOncePlaying() throws Exception {
		call(module, "playInCurWin", AT_10_20);
		assertGeometry(10, 20, 160, 90);
		assertEquals(View.VISIBLE, inWindow("qplayerimg").getVisibility());
		idle(1000);
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, inWindow("qplayerimg").getVisibility());
		assertEquals(View.VISIBLE, inWindow("qplayer").getVisibility());
	}

	@Test
	public void aRefusedSourceShowsTheErrorAndItsButtonClosesTheActivity() throws Exception {
		refuse("http://host/a.mp4", "Response code: 403");
		call(module, "playInCurWin", url("http://host/a.mp4"));
		assertEquals("播放失败，没有权限播放该视频!", dialog());
		QCloudVODPlayerActivity activity = newWin("http://host/a.mp4");
		idle(100);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("播放失败，没有权限播放该视频!", shadowOf(shown).getMessage().toString());
		assertFalse(activity.isFinishing());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void errorMessagesMapToTheirTexts() throws Exception {
		String[][] cases = {{null, "无法播放该视频!"}, {"Unable to connect to host", "无法播放该视频,请检查网络!"},
				{"Response code: 403", "播放失败，没有权限播放该视频!"}, {"Response code: 416", "播放失败，无法解析视频格式!"},
				{"gone", "无法播放该视频!gone"}};
		// Each case uses its own URL, because refusals are registered per data source; both the
		// current-window and new-window paths must give the same text, and a message matching no
		// known case is expected appended to the generic text.
		for (int i = 0; i < cases.length; i++) {
			String source = "http://host/" + i + ".mp4";
			refuse(source, cases[i][0]);
			call(module, "playInCurWin", url(source));
			assertEquals(cases[i][1], dialog());
			newWin(source);
			assertEquals(cases[i][1], dialog());
		}
	}

	@Test
	public void anUnknownTypeIsReportedAndStillPlayed() throws Exception {
		// avi is not among the known suffixes; the test expects a dialog naming it while playback
		// still reaches status 4.
		call(module, "playInCurWin", url("http://host/clip.avi"));
		assertEquals("暂不支持的视频格式[avi]", dialog());
		idle(1000);
		assertEquals(4, ((VideoRootFrame) inWindow("qplayer")).getCurrentStatus());
		newWin("http://host/clip.avi");
		assertEquals("暂不支持的视频格式[avi]", dialog());
	}

	@Test
	public void typeRuleCutsTheQueryAndIgnoresCase() throws Exception {
		// The query after ? is expected to be cut and case ignored, so a.M3U8?t=1 counts as known
		// and raises no dialog.
		String[] known = {"a.mp4", "a.M3U8?t=1", "a.mkv", "a.mp3", "a.ts", "a.webm", "a.aac"};
		for (String name : known) {
			call(module, "playInCurWin", url("http://host/" + name));
			assertNull(name, dialog());
			newWin("http://host/" + name);
			assertNull(name, dialog());
		}
		// With no dot suffix the whole URL is expected inside the brackets of the message.
		call(module, "playInCurWin", url("http://host/live"));
		assertEquals("暂不支持的视频格式[http://host/live]", dialog());
	}

	@Test
	public void fullScreenTurnsLandscapeAndFillsTheWindow() throws Exception {
		Activity page = (Activity) module.getContext();
		call(module, "playInCurWin", AT_10_20);
		// A tap on VideoRootFrame calls its full-screen handler, so performClick toggles full
		// screen.
		inWindow("qplayer").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
		assertGeometry(0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		QCloudVODPlayerActivity activity = newWin("http://host/a.mp4");
		activity.findViewById(id("qplayer")).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		activity.findViewById(id("qplayer")).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void leavingFullScreenRestoresTheGivenOrDefaultGeometry() throws Exception {
		Activity page = (Activity) module.getContext();
		call(module, "playInCurWin", AT_10_20);
		inWindow("qplayer").performClick();
		inWindow("qplayer").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
		assertGeometry(10, 20, 160, 90);
		// Removing the first player makes the next one child 1; with no x, y, w or h, optInt
		// yields 0 for each, and the test expects the default geometry instead of a 0x0 box.
		window(module).removeViewAt(1);
		call(module, "playInCurWin", url("http://host/a.mp4"));
		assertGeometry(0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		inWindow("qplayer").performClick();
		inWindow("qplayer").performClick();
		assertGeometry(0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Test
	public void tappingThePlaceholderAfterAnErrorPlaysAgain() throws Exception {
		refuse("http://host/a.mp4", "Response code: 403");
		call(module, "playInCurWin", url("http://host/a.mp4"));
		assertNotNull(dialog());
		// After the failure VideoRootFrame has released its MediaPlayer; the tap is expected to
		// try the same URL again and meet the same registered exception.
		inWindow("qplayerimg").performClick();
		assertEquals("播放失败，没有权限播放该视频!", dialog());
	}

	@Test
	public void placeholderTapFollowsThePlayerStatus() throws Exception {
		call(module, "playInCurWin", url("http://host/a.mp4"));
		QCloudVODPlayerActivity activity = newWin("http://host/a.mp4");
		// No time has passed, so both players are still preparing when their placeholders are
		// tapped.
		ShadowToast.reset();
		inWindow("qplayerimg").performClick();
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.findViewById(id("qplayerimg")).performClick();
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
		// 4000 ms passes 500 ms of preparing plus 3000 ms of playing, so both players complete
		// with status 5.
		idle(4000);
		assertEquals(5, ((VideoRootFrame) inWindow("qplayer")).getCurrentStatus());
		// After completion the in-window placeholder is expected to hide on tap, while the
		// activity's placeholder stays visible.
		inWindow("qplayerimg").setVisibility(View.VISIBLE);
		inWindow("qplayerimg").performClick();
		assertEquals(View.GONE, inWindow("qplayerimg").getVisibility());
		assertEquals(5, ((VideoRootFrame) inWindow("qplayer")).getCurrentStatus());
		activity.findViewById(id("qplayerimg")).setVisibility(View.VISIBLE);
		activity.findViewById(id("qplayerimg")).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(id("qplayerimg")).getVisibility());
	}

	@Test
	@Config(instrumentedPackages = "com.qcloud.player.vod") // its clock is then the simulated one
	public void backWarnsThenFinishesWithinTwoSeconds() throws Exception {
		QCloudVODPlayerActivity activity = newWin("http://host/a.mp4");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		idle(2100); // watched a while: the simulated clock starts near 0
		// The first press is expected to be consumed, warn with a toast and leave the activity
		// open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
		idle(2100);
		// More than two seconds after the warning, so this press is not expected to finish the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		idle(1900);
		// 1900 ms after the previous press lies within two seconds, so this one finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cleanUpReleasesThePlayers() throws Exception {
		// The second current-window call is expected to replace the first player; the child count
		// of 2 and the replaced player's status 1 check this.
		call(module, "playInCurWin", url("http://host/a.mp4"));
		VideoRootFrame replaced = (VideoRootFrame) inWindow("qplayer");
		call(module, "playInCurWin", url("http://host/a.mp4"));
		call(module, "playInNewWin", url("http://host/a.mp4"));
		ActivityController<QCloudVODPlayerActivity> activity = startNext();
		idle(1000);
		VideoRootFrame inWindow = (VideoRootFrame) inWindow("qplayer");
		VideoRootFrame inActivity = (VideoRootFrame) activity.get().findViewById(id("qplayer"));
		// Any player still alive would reach status 5 during the 4000 ms idle; status 1 on each
		// shows release reset it.
		module.onClean();
		activity.destroy();
		idle(4000);
		assertEquals(1, replaced.getCurrentStatus());
		assertEquals(2, window(module).getChildCount());
		assertEquals(1, inWindow.getCurrentStatus());
		assertEquals(1, inActivity.getCurrentStatus());
	}
}
