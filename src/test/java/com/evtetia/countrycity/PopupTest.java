/*
 * Opens the against-time popup from the menu, closes it with back, and checks, by scanning every
 * live thread's stack, that no thread is still inside PopupManager.showAgainstTimeStart.
 */
package com.evtetia.countrycity;

import static com.evtetia.countrycity.DeviceHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;

import com.evtetia.objects.Card;

import app.popup.PopupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The popups, each shown by a worker thread of its own, as the menu shows them. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	@Test
	public void aPopupClosedByBackEndsTheThreadThatShowedIt() throws Exception {
		DeviceHost.prepareMuted();
		Card me = DeviceHost.user("ppPM", "Popper", "Popper");
		Intent intent = new Intent().putExtra("profile_details", (Parcelable) me);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		menu.findViewById(R.id.IVagainstTime).performClick();
		waitFor(() -> DeviceHost.popupWith(R.id.BstartWait) != null, 10000);
		Dialog popup = ShadowDialog.getLatestDialog();
		// The worker thread must be seen inside the show method while the popup is up; otherwise
		// the final wait could pass without that thread ever having run.
		assertTrue(showing("showAgainstTimeStart"));
		// Posting to the popup's own view runs onBackPressed on the UI thread, where a real back
		// press would arrive.
		popup.findViewById(R.id.BstartWait).post(popup::onBackPressed);
		waitFor(() -> !popup.isShowing() && !showing("showAgainstTimeStart"), 5000);
	}

	/** Whether a live thread is inside the popup method of that name. */
	private static boolean showing(String method) {
		// A frame anywhere in a stack counts, so a thread that is deeper in a call made from the
		// show method still counts as showing.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(PopupManager.class.getName()) && frame.getMethodName().equals(method))
					return true;
		return false;
	}
}
