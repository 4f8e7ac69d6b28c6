package com.evtetia.countrycity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MyApplication extends c.i.b_2 {

	/**
	 * Static so other components can read it through getRemoteConfig. It stays null until onCreate
	 * runs.
	 */
	private static FirebaseRemoteConfig remoteConfig;

	public static FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		remoteConfig = FirebaseRemoteConfig.d();
		remoteConfig.l(R.xml.remote_config);
		remoteConfig.c().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.n()) {
					remoteConfig.b();
				}
			}
		});
	}
}
