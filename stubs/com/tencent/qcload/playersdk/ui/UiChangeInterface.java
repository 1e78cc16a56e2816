// Stand-in for the player SDK: hears the full-screen toggle.
package com.tencent.qcload.playersdk.ui;

public interface UiChangeInterface {
	void OnChange();
}
