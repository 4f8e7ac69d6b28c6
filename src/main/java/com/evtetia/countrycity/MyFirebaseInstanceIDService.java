/*
 * Handles incoming Firebase Cloud Messaging messages: onMessageReceived formats the sender, the
 * data payload when it has entries, and the notification body when a notification is present, each
 * into a local string.
 */
package com.evtetia.countrycity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = "From: " + remoteMessage.getFrom();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() != 0) {
            String data = "Message data payload: " + remoteMessage.getData();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String notify = "Message Notification Body: " + remoteMessage.getNotification().getBody();
        }
	}
}
