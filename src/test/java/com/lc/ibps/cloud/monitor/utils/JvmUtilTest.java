/*
 * Checks JvmUtil against the running JVM: maximum memory in whole MB, the java.version property,
 * and the process id as a string.
 */
package com.lc.ibps.cloud.monitor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JvmUtilTest {

	@Test
	void readsThisJvm() {
		Map<String, Object> info = JvmUtil.jvmBaseInfo();
		// Expected value is maxMemory in bytes, truncated to whole MB.
		assertEquals(Runtime.getRuntime().maxMemory() / 1024 / 1024, info.get(JvmUtil.KEY_MAX));
		assertEquals(System.getProperty("java.version"), info.get(JvmUtil.KEY_VERSION));
		assertEquals(String.valueOf(ProcessHandle.current().pid()), JvmUtil.getPid());
	}
}
