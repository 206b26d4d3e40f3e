/*
 * Stand-in for the Appnext ad SDK, which no registry here serves. It shows no ad: it only keeps
 * whether the bubble is visible and the callback for a click on the ad popup, which a test may call.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {
	boolean bubbleVisible;
	public PopupClickedInterface popupClickedCallback;

	public Appnext(Context context) {}

	public void setAppID(String appId) {}

	public void setPopupClickedCallback(PopupClickedInterface callback) {
		popupClickedCallback = callback;
	}

	public void showBubble() {
		bubbleVisible = true;
	}

	public void hideBubble() {
		bubbleVisible = false;
	}

	public boolean isBubbleVisible() {
		return bubbleVisible;
	}
}
