// Stand-in for the player SDK: one source to play.
package com.tencent.qcload.playersdk.util;

public class VideoInfo {
	public enum VideoType {
		MP4, HLS, MKV, MP3, TS, WEBM, AAC
	}

	public String url;
	public VideoType type;
	public String description;
}
