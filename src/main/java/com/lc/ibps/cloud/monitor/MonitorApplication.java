package com.lc.ibps.cloud.monitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the monitor; scans com.lc.ibps so that EnvUtil and the monitor's components are created.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class MonitorApplication {

	public static void main(String[] args) {
		// Arguments of the form --name=value override configuration properties.
		SpringApplication.run(MonitorApplication.class, args);
	}
}
