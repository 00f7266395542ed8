package com.lc.ibps.cloud.monitor.provider;

/**
 * A caller's provider, in a package that the aspects' pointcut names; ProviderAspectsTest registers it.
 */
public class DemoProvider {

	public String call() {
		return "done";
	}

	/**
	 * Lets the test check that a failing call is still timed and logged.
	 */
	public void fail() {
		throw new IllegalStateException("failed");
	}
}
