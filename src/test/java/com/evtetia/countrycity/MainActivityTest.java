/*
 * Builds MainActivity from the package's launcher intent and checks that the Facebook and
 * anonymous login panels both show.
 */
package com.evtetia.countrycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// Prepares the device as DeviceHost requires before the first screen is created.
		DeviceHost.prepare();
	}

	@Test
	public void launcherStartsAndShowsTheLoginPanels() {
		// Robolectric creates the application class the manifest names, so this fails if the
		// manifest names another.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent must resolve to MainActivity, the same screen LoginTest builds.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.RLfacebook).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.RLanonymous).getVisibility());
	}
}
