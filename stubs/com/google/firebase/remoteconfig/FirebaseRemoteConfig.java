// Stand-in for Firebase Remote Config: no config server here, so the values are the defaults the app hands it in an XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private final FirebaseApp app;
	private final Map<String, String> defaults = new HashMap<String, String>();

	private FirebaseRemoteConfig(FirebaseApp app) {
		this.app = app;
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
		}
		return instance;
	}

	/** Reads <defaults><entry><key/><value/></entry>...</defaults> from the given XML resource. */
	public void setDefaults(int resourceId) {
		Map<String, String> read = new HashMap<String, String>();
		XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
		try {
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
					key = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
					value = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
					if (key != null && value != null) {
						read.put(key, value);
					}
					key = null;
					value = null;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read Remote Config defaults from resource " + resourceId, e);
		} finally {
			parser.close();
		}
		synchronized (defaults) {
			defaults.clear();
			defaults.putAll(read);
		}
	}

	/** The default for key, or "" when there is none. */
	public String getString(String key) {
		synchronized (defaults) {
			String value = defaults.get(key);
			return value != null ? value : "";
		}
	}

	/** No server to fetch from: the fetch succeeds with nothing new. */
	public Task<Void> fetch() {
		return Tasks.forResult(null);
	}

	/** Nothing was fetched, so there is nothing to activate. */
	public boolean activateFetched() {
		return false;
	}
}
