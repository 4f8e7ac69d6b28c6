// Stand-in for Firebase Messaging's RemoteMessage (no push service here builds one).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	/**
	 * Nothing here sets from or notification, so their getters give null.
	 */
	private String from;
	private final Map<String, String> data = new HashMap<String, String>();
	private Notification notification;

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {

		private String body;

		public String getBody() {
			return body;
		}
	}
}
