/* Stand-in for the Appnext ad SDK: called when the user clicks the ad popup. */
package com.appnext.appnextsdk;

public interface PopupClickedInterface {
	void popupClicked();
}
