/*
 * Full-screen activity that plays the single URL passed in the videoUrl extra, using the same
 * player layout as the in-window module. onCreate finds the player and its image and builds a
 * one-entry list typed from the URL extension. It registers the state and error listener before
 * starting playback, then attaches the full-screen and tap handlers. A playback error or
 * unsupported extension opens a dialog whose button finishes the activity, the back key needs two
 * quick presses to exit, and onDestroy releases the player.
 */
package com.qcloud.player.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.ArrayList;
import java.util.List;

public class QCloudVODPlayerActivity extends Activity {

	private VideoRootFrame player;
	private Toast toast;
	private ImageView playerImage;
	private AlertDialog.Builder mAlert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(UZResourcesIDFinder.getResLayoutID("qcloud_player_window"));
		player = findViewById(UZResourcesIDFinder.getResIdID("qplayer"));
		playerImage = findViewById(UZResourcesIDFinder.getResIdID("qplayerimg"));
		
		List<VideoInfo> videos = new ArrayList<>();
		VideoInfo video = new VideoInfo();
		// getVideoType calls indexOf on this value, so every launch must supply the videoUrl
		// extra.
		video.url = getIntent().getStringExtra("videoUrl");
		video.type = getVideoType(video.url);
		video.description = "标清";
		videos.add(video);
		// Statuses 2 and 3 replace any pending toast with the same toast text, and 3 also swaps
		// the image for the player; 1 and all other values are ignored.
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
						toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
					}else if(newStatus == 3){
						if (toast != null) {
							toast.cancel();
							toast = null;
						}
						toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
						player.setVisibility(View.VISIBLE);
						playerImage.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onError(Exception e) {
				// 播放错误
				String errStr = e.getMessage();
				// Same message mapping as the in-window module, but the result goes to the exit
				// dialog rather than a plain alert.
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
				showExitWin(errStr);
			}
		});
		player.play(videos);
		// Only the requested orientation changes here; unlike the in-window module, no layout
		// params are set.
		player.setToggleFullScreenHandler(new UiChangeInterface() {
			@Override
			public void OnChange() {
				// 全屏状态发生变化
				if (player.isFullScreen()) {
					// 设置为竖屏
					 QCloudVODPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					// 设置为横屏
					QCloudVODPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
		// Status 2 shows the toast and status 3 also reveals the player; other statuses are
		// ignored, whereas the in-window module restarts playback.
		playerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = player.getCurrentStatus();
				if(status == 2){
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
		            toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
		            toast.show();
				}else if(status == 3){
					player.setVisibility(View.VISIBLE);
					playerImage.setVisibility(View.GONE);
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
		            toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
		            toast.show();
				}
			}
		});
	}
	/**
	 * Same dialog as the module's alert, except that confirming it also finishes the activity, so
	 * each error ends playback once acknowledged.
	 */
	private void showExitWin(String info){
		mAlert = new AlertDialog.Builder(this);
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
						QCloudVODPlayerActivity.this.finish();
					}
				});
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		mAlert.show();
	}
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
			// The exit dialog opens during onCreate, but MP4 is still returned and playback starts
			// with it before the user responds.
			String videoType = temp.substring(temp.lastIndexOf(".") + 1);
			showExitWin("暂不支持的视频格式["+videoType+"]");
		}
		return type;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity owns this player instance, so its resources are freed here rather than
		// through the module's onClean.
		player.release();
		player = null;
		playerImage = null;
	}
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A press more than 2000 ms after the last hint shows the hint again and restarts the
            // window, e.g. presses at t and t+1500 finish, while presses at t and t+2500 show the
            // hint twice; the event is consumed either way.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(getApplicationContext(), "再按一次退出播放",
                        Toast.LENGTH_SHORT);
                toast.show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
}
