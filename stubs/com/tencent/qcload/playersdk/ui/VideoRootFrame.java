// Stand-in for the player SDK: a player view that hands the playing on to Android's MediaPlayer.
// Status: 1 idle, 2 preparing, 3 buffering, 4 playing, 5 ended. A tap stands for the full-screen button.
package com.tencent.qcload.playersdk.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;

import java.util.List;

public class VideoRootFrame extends FrameLayout {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer;
	private List<VideoInfo> videos;
	private PlayerListener listener;
	private UiChangeInterface fullScreenHandler;
	private boolean fullScreen;
	private int status = 1;

	public VideoRootFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fullScreenHandler != null) fullScreenHandler.OnChange();
				fullScreen = !fullScreen;
			}
		});
	}

	/** Plays the first source of the list. */
	public void play(List<VideoInfo> videos) {
		this.videos = videos;
		release();
		setStatus(2);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				setStatus(3);
				mp.start();
				setStatus(4);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setStatus(5);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail(new Exception("MediaPlayer error " + what + ", " + extra));
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(videos.get(0).url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			fail(e);
		}
	}

	/** Resumes: prepares the last list again when nothing is prepared, else starts. */
	public void play() {
		if (mediaPlayer == null) {
			if (videos != null) play(videos);
		} else {
			mediaPlayer.start();
			setStatus(4);
		}
	}

	public int getCurrentStatus() {
		return status;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void setToggleFullScreenHandler(UiChangeInterface handler) {
		fullScreenHandler = handler;
	}

	public void release() {
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
		status = 1;
	}

	private void setStatus(int newStatus) {
		status = newStatus;
		if (listener != null) listener.onStateChanged(newStatus);
	}

	// reported on the main thread later, as from the SDK's playback thread
	private void fail(final Exception e) {
		release();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onError(e);
			}
		});
	}
}
