// Stand-in for the Facebook SDK 3.x Request: a local Graph that knows only "/me", the signed-in test account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.HashMap;
import java.util.Map;

public class Request {

	/** The stand-in's test account (not a real Facebook user). */
	static final String TEST_USER_ID = "100000000000001";
	static final String TEST_USER_NAME = "Test User";
	static final String TEST_USER_EMAIL = "test.user@example.com";

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	/**
	 * The parameters and httpMethod arguments are ignored here; the SDK sends them with the
	 * request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** Answers on the main thread, as the SDK does. */
	public void executeAsync() {
		// The answer is built at once on the calling thread, and only the callback is posted. The
		// SDK performs the request on a background task.
		final Response response = execute();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
		}
		if (!"/me".equals(graphPath) && !"me".equals(graphPath)) {
			return new Response(null, new FacebookRequestError("Unknown path components: " + graphPath));
		}
		final Map<String, Object> me = new HashMap<String, Object>();
		me.put("id", TEST_USER_ID);
		me.put("name", TEST_USER_NAME);
		if (session.getPermissions().contains("email")) {
			me.put("email", TEST_USER_EMAIL);
		}
		return new Response(new GraphObject() {
			@Override
			public Object getProperty(String propertyName) {
				return me.get(propertyName);
			}
		}, null);
	}
}
