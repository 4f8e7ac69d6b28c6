/*
 * Initializes Firebase when the process starts and keeps a shared Remote Config instance, with
 * defaults from R.xml.remote_config. A fetch starts at once and its values are activated only if
 * it succeeds, so until then, or after a failure, readers of getRemoteConfig see the defaults.
 */
package com.evtetia.countrycity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MyApplication extends androidx.multidex.MultiDexApplication {

	private static FirebaseRemoteConfig remoteConfig;

	public static FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
		remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.setDefaults(R.xml.remote_config);
		remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					remoteConfig.activateFetched();
				}
			}
		});
	}
}
