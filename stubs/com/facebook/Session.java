// Stand-in for the Facebook SDK 3.x Session: it signs in the local test account (Request.TEST_USER_*) with no login screen or network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {

		private List<String> permissions;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** The token cache: an opened session is remembered, so the next one starts as CREATED_TOKEN_LOADED. */
	private static final String CACHE = "com.facebook.standin.TokenCache";
	private static final String SAVED_STATE = "com.facebook.standin.Session.state";

	private static Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state;
	private List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
		this.context = context.getApplicationContext();
		state = this.context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getBoolean("token", false) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getSerializable(SAVED_STATE) == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = (SessionState) bundle.getSerializable(SAVED_STATE);
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putSerializable(SAVED_STATE, session.state);
		}
	}

	/** Signs in the test account at once (no login screen), then tells the callbacks on the main thread. */
	public void openForRead(OpenRequest openRequest) {
		if (isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		addCallback(openRequest.callback);
		// The permissions are kept as given; the SDK's openForRead rejects publish permissions,
		// but no permission is checked here.
		if (openRequest.permissions != null) {
			permissions = openRequest.permissions;
		}
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().putBoolean("token", true).commit();
		setState(SessionState.OPENED);
	}

	/** No login activity is started by this stand-in, so no result is its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	List<String> getPermissions() {
		return permissions;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private synchronized void setState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}
}
