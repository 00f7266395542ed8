/*
 * Starts the monitor with DemoProvider as an extra source and checks the captured console output.
 * With the stopwatch, JVM and Sigar switches on, each provider call, including one that throws, is
 * logged with its elapsed time, and each JVM, CPU, memory and disk line appears exactly twice for
 * one call. With the switches off, no line starting with "== " is printed during a call. The meter
 * registry is disabled in both runs.
 */
package com.lc.ibps.cloud.monitor.aop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.cloud.monitor.MonitorApplication;
import com.lc.ibps.cloud.monitor.provider.DemoProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

@ExtendWith(OutputCaptureExtension.class)
class ProviderAspectsTest {

	private static ConfigurableApplicationContext start(boolean open) {
		// Passing DemoProvider as a source makes it a bean; the debug level is needed because
		// SigarUtil logs only at debug.
		return new SpringApplicationBuilder(MonitorApplication.class, DemoProvider.class).run("--aop.stopwatch.open=" + open,
				"--aop.jvm.open=" + open, "--aop.sigar.open=" + open, "--com.lc.jvm.meter-registry.enabled=false",
				"--logging.level.com.lc.ibps.cloud.monitor=debug");
	}

	@Test
	void logsAroundEachProviderCall(CapturedOutput output) {
		try (ConfigurableApplicationContext context = start(true)) {
			DemoProvider provider = context.getBean(DemoProvider.class);
			assertThrows(IllegalStateException.class, provider::fail);
			assertThat(output.getOut()).contains("== " + DemoProvider.class.getName() + ".fail used ");

			// Output up to here belongs to the failing call; substring(before) keeps only what the
			// call to call() writes.
			int before = output.getOut().length();
			assertEquals("done", provider.call());
			String log = output.getOut().substring(before);
			assertThat(log).contains("== " + DemoProvider.class.getName() + ".call used ").doesNotContain("watch is null");
			for (String line : new String[] {"== Jvm used memory", "== CPU", "== Memory", "== Disk /"}) {
				// Counts each kind of line in the one call's output; the expected count is two.
				assertEquals(2, StringUtils.countOccurrencesOf(log, line), line);
			}
		}
	}

	@Test
	void staysSilentWhenClosed(CapturedOutput output) {
		try (ConfigurableApplicationContext context = start(false)) {
			int before = output.getOut().length();
			context.getBean(DemoProvider.class).call();
			// Output is measured from after startup, so startup logging cannot affect the check.
			assertThat(output.getOut().substring(before)).doesNotContain("== ");
		}
	}
}
