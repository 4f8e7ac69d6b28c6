// Stand-in for the Facebook SDK 3.x WebDialog: the feed dialog is a plain local dialog that posts to the test account's feed or is cancelled.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int postCount = 0;

	private final OnCompleteListener onCompleteListener;
	private boolean completed = false;

	WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
		super(context);
		onCompleteListener = listener;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		// Only the name and link parameters are shown; any other feed parameters are ignored.
		text.setText(parameters.getString("name", "") + "\n" + parameters.getString("link", ""));
		content.addView(text);
		Button post = new Button(context);
		post.setText("Post");
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle();
				// The post id is a local running count, not an id from Facebook, and it restarts
				// with the process.
				values.putString("post_id", "standin_post_" + (++postCount));
				complete(values, null);
			}
		});
		content.addView(post);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		content.addView(cancel);
		setContentView(content);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(new Bundle(), new FacebookOperationCanceledException("User canceled the dialog."));
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed && onCompleteListener != null) {
			completed = true;
			onCompleteListener.onComplete(values, error);
		}
		dismiss();
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.context = context;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}
}
