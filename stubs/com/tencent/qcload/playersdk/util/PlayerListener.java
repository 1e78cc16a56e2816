// Stand-in for the player SDK: hears the player's status and errors.
package com.tencent.qcload.playersdk.util;

public interface PlayerListener {
	void onStateChanged(int newStatus);

	void onError(Exception e);
}
