package com.dortaren.mobile.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example, outside the test suite: launches NSiMobileActivity by its launcher
 * intent under Robolectric and prints what its web view loaded and the files in app_www.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws IOException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dortaren.mobile.client");
		NSiMobileActivity activity = Robolectric.buildActivity(NSiMobileActivity.class, intent).setup().get();
		System.out.println("Web view loaded: " + shadowOf(activity.appView).getLastLoadedUrl());
		try (Stream<java.nio.file.Path> files = Files.walk(Paths.get("/data/data/com.dortaren.mobile.client/app_www"))) {
			files.forEach(file -> System.out.println("  " + file));
		}
	}
}
