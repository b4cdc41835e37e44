package com.sydanix.mobilehealth;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the server stand-ins before any test runs, whatever the order (set in pom.xml's surefire). */
public class StandInsListener extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		// Runs before any test class. The start() calls in test classes then find the port open
		// and do nothing.
		StandIns.start();
	}
}
