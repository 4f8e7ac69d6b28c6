// Stand-in for the Facebook SDK 3.x FacebookDialog: there is no Facebook app here, so the native share dialog is never available.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookException;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	/** Never reached while canPresentShareDialog is false; with no Facebook app it has nothing to hand the share to. */
	public void present() {
		throw new FacebookException("The Facebook app is not installed.");
	}
}
