/*
 * Lets web-page script play one video, either in a separate activity or in a player view placed
 * over the current web window. playInCurWin inflates the player layout, gives it a one-entry list
 * typed from the URL extension, inserts it at the requested rectangle, then wires the state,
 * error, tap and full-screen callbacks. These callbacks share the player, its window view, the
 * toast and the stored x, y, w and h, so a later call releases and removes the earlier player
 * before replacing them; onClean releases whatever player is left.
 */
package com.qcloud.player.vod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

public class QCloudVODPlayer extends UZModule{
	private VideoRootFrame player;
	private Toast toast;
	private ImageView playerImage;
	private AlertDialog.Builder mAlert;
	private View playerWin;
	private int viewX,viewY,viewWidth,viewHeight;
	
	public QCloudVODPlayer(UZWebView webView) {
		super(webView);
	}

	/**
	 * Only videoUrl is passed on; the activity reads it back under the same extra key and does all
	 * player setup itself.
	 */
	@UzJavascriptMethod
	public void jsmethod_playInNewWin(final UZModuleContext moduleContext) {
		//启动播放器窗口
		Intent itPlayer = new Intent(getContext(), QCloudVODPlayerActivity.class);
        itPlayer.putExtra("videoUrl", moduleContext.optString("videoUrl"));
        startActivity(itPlayer);
	}
	
	@UzJavascriptMethod
	public void jsmethod_playInCurWin(final UZModuleContext moduleContext) {
		String videoUrl = moduleContext.optString("videoUrl");
		viewX = moduleContext.optInt("x");
		viewY = moduleContext.optInt("y");
		viewWidth = moduleContext.optInt("w");
		viewHeight = moduleContext.optInt("h");
		// A zero width or height becomes MATCH_PARENT or WRAP_CONTENT, e.g. w 0, h 200, y 60 gives
		// a full-width view 200 high and 60 down; the stored values are reused when the
		// full-screen toggle restores the window.
		if(viewWidth==0)viewWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
		if(viewHeight==0)viewHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
		
		// A player from an earlier call is released and taken out of the window before it is replaced.
		if(player!=null){
			player.release();
			removeViewFromCurWindow(playerWin);
		}
		// Inflated with no parent, so its layout params come only from the insert call below.
		playerWin = RelativeLayout.inflate(mContext, UZResourcesIDFinder.getResLayoutID("qcloud_player_window"), null);
		player = playerWin.findViewById(UZResourcesIDFinder.getResIdID("qplayer"));
		playerImage = playerWin.findViewById(UZResourcesIDFinder.getResIdID("qplayerimg"));
		List<VideoInfo> videos = new ArrayList<>();
		VideoInfo video = new VideoInfo();
		video.url = videoUrl;
		video.type = getVideoType(videoUrl);
		video.description = "标清";
		videos.add(video);
		player.play(videos);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth,viewHeight);
		lp.leftMargin = viewX;
		lp.topMargin = viewY;
		insertViewToCurWindow(playerWin, lp);
		// Status 1 is ignored, 2 and 3 replace any pending toast with the same toast text, and 4
		// and 5 hide the image and show the player; other values do nothing.
		player.setListener(new PlayerListener() {
			@Override
			public void onStateChanged(int newStatus) {
				// 播放器所处状态发生变化
				if(newStatus != 1){
					if(newStatus == 2){
						if (toast != null) {
							toast.cancel();
							toast = null;
						}
						toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
					}else if(newStatus == 3){
						if (toast != null) {
							toast.cancel();
							toast = null;
						}
						toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
					}else if(newStatus == 4){
						playerImage.setVisibility(View.GONE);
						player.setVisibility(View.VISIBLE);
					}else if(newStatus == 5){
						playerImage.setVisibility(View.GONE);
						player.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void onError(Exception e) {
				// 播放错误
				String errStr = e.getMessage();
				// Known message fragments map to fixed texts and a null message to the plain text;
				// any other message is appended to that text, so the raw error still reaches the
				// user.
				if (errStr == null)
					errStr = "无法播放该视频!";
				else if (errStr.contains("Unable to connect to"))
					errStr = "无法播放该视频,请检查网络!";
				else if (errStr.contains("Response code: 403"))
					errStr = "播放失败，没有权限播放该视频!";
				else if (errStr.contains("Response code: 416"))
					errStr = "播放失败，无法解析视频格式!";
				else
					errStr = "无法播放该视频!"+errStr;
				showAlert(errStr);
			}
		});
		// Acts on the player's current status: 2 shows the toast, 3 reveals the player and shows
		// the toast, 5 only reveals the player, and any other status calls play() again.
		playerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = player.getCurrentStatus();
				if(status == 2){
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
		            toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
		            toast.show();
				}else if(status == 3){
					player.setVisibility(View.VISIBLE);
					playerImage.setVisibility(View.GONE);
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
		            toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
		            toast.show();
				}else if(status == 5){
					playerImage.setVisibility(View.GONE);
					player.setVisibility(View.VISIBLE);
				}else{
					player.play();
				}
			}
		});
		// When the player reports full screen, the window returns to its stored rectangle and
		// portrait is requested; otherwise it is stretched to fill the parent and landscape is
		// requested.
		player.setToggleFullScreenHandler(new UiChangeInterface() {
			@Override
			public void OnChange() {
				// 全屏状态发生变化
				if (player.isFullScreen()) {
					// 设置为竖屏
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					playerWin.setLayoutParams(getLayoutParams(false));
				} else {
					// 设置为横屏
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					playerWin.setLayoutParams(getLayoutParams(true));
				}
			}
		});
	}
	/**
	 * Windowed params are the stored x, y, w and h the window was inserted with, MATCH_PARENT or
	 * WRAP_CONTENT fallbacks included.
	 */
	private ViewGroup.LayoutParams getLayoutParams(boolean fullscreen){
		RelativeLayout.LayoutParams lp;
		// Margins are zeroed so the stretched view starts at the parent's corner rather than at
		// the stored x and y.
		if(fullscreen){
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = 0;
			lp.topMargin = 0;
		}else{
			lp = new RelativeLayout.LayoutParams(viewWidth,viewHeight);
			lp.leftMargin = viewX;
			lp.topMargin = viewY;
		}
		return lp;
	}
	@Override
	protected void onClean() {
		super.onClean();
		// The field holds only the most recently created player, so only that one is released
		// here.
		if(player!=null)player.release();
	}
	
	/**
	 * The dialog cannot be cancelled, and its only button dismisses it and clears mAlert; any
	 * showing toast is cancelled first so it does not stay over the dialog.
	 */
	private void showAlert(String info){
		mAlert = new AlertDialog.Builder(mContext);
		mAlert.setTitle("错误：");
		mAlert.setMessage(info);
		// 设置参数
		mAlert.setCancelable(false);
		mAlert.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						mAlert = null;
					}
				});
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		mAlert.show();
	}
	
	/**
	 * Drops everything from the first '?', lowercases the rest and matches the extension, e.g.
	 * clip.M3U8?t=1 becomes clip.m3u8 and yields HLS.
	 */
	@SuppressLint("DefaultLocale")
	private VideoInfo.VideoType getVideoType(String fileName) {
		VideoInfo.VideoType type = VideoInfo.VideoType.MP4; // 默认的
		String temp;
		if (fileName.indexOf("?") > -1) {
			temp = (fileName.split("\\?"))[0];
		} else {
			temp = fileName;
		}
		temp = temp.toLowerCase();
		if (temp.endsWith(".mp4")) {
			type = VideoInfo.VideoType.MP4;
		} else if (temp.endsWith(".m3u8")) {
			type = VideoInfo.VideoType.HLS;
		} else if (temp.endsWith(".mkv")) {
			type = VideoInfo.VideoType.MKV;
		} else if (temp.endsWith(".mp3")) {
			type = VideoInfo.VideoType.MP3;
		} else if (temp.endsWith(".ts")) {
			type = VideoInfo.VideoType.TS;
		} else if (temp.endsWith(".webm")) {
			type = VideoInfo.VideoType.WEBM;
		} else if (temp.endsWith(".aac")) {
			type = VideoInfo.VideoType.AAC;
		} else {
			// An unknown extension raises an alert naming the text after the last dot, e.g. flv
			// for movie.flv, yet MP4 is still returned; with no dot, lastIndexOf gives -1 and the
			// whole string is shown.
			String videoType = temp.substring(temp.lastIndexOf(".") + 1);
			showAlert("暂不支持的视频格式["+videoType+"]");
		}
		return type;
	}
}
