/*
 * Collects the running JVM's identity and heap figures and writes them to the log. jvmBaseInfo
 * reads system properties and Runtime memory counters into a map keyed by the KEY_ constants.
 * jvmDebug and jvmInfo build that map and print it as a framed block at debug or info level, and
 * jvm just forwards to the debug variant. getPid stands apart and works from the runtime MXBean
 * name.
 */
package com.lc.ibps.cloud.monitor.utils;

import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jvm 工具类
 *
 */
public class JvmUtil {
	private static Logger logger = LoggerFactory
			.getLogger(JvmUtil.class);
	/**
	 * jvmBaseInfo stores each value under one of these keys, and the logging methods read the map
	 * back with the same keys, so renaming a key affects both sides.
	 */
	public static String KEY_PLATFORM = "platform";
	public static String KEY_VENDOR = "vendor";
	public static String KEY_VERSION = "version";
	public static String KEY_VM_NAME = "vm.name";
	public static String KEY_VM_VERSION = "vm.version";
	public static String KEY_MAX = "max";
	public static String KEY_TOTAL = "total";
	public static String KEY_USED = "used";
	public static String KEY_AVAILABLE = "available";

	/**
	 * Jvm信息
	 */
	public static void jvm() {
		JvmUtil.jvmDebug();
	}

    /**
     * Debug下的JVM信息
     */
    public static void jvmDebug() {
        // Checking the level first means the map is built only when the lines will actually be
        // written.
        if (logger.isDebugEnabled()) {
            Map<String, Object> jvmBaseInfo = JvmUtil.jvmBaseInfo();
            logger.debug("=============================================================");
			logger.debug("== {} vendor: {}.", jvmBaseInfo.get(KEY_PLATFORM), jvmBaseInfo.get(KEY_VENDOR));
			logger.debug("== {} version: \"{}\".", jvmBaseInfo.get(KEY_PLATFORM), jvmBaseInfo.get(KEY_VERSION));
			logger.debug("== {} <build {}>.", jvmBaseInfo.get(KEY_VM_NAME), jvmBaseInfo.get(KEY_VM_VERSION));
			logger.debug("== Jvm max memory: {} MB.", jvmBaseInfo.get(KEY_MAX));
			logger.debug("== Jvm total memory: {} MB.", jvmBaseInfo.get(KEY_TOTAL));
			logger.debug("== Jvm used memory: {} MB.", jvmBaseInfo.get(KEY_USED));
			logger.debug("== Jvm available memory: {} MB.", jvmBaseInfo.get(KEY_AVAILABLE));
            logger.debug("=============================================================");
        }
    }

    public static void jvmInfo() {
        // Same guard as the debug variant, applied at info level.
        if (logger.isInfoEnabled()) {
            Map<String, Object> jvmBaseInfo = JvmUtil.jvmBaseInfo();
            logger.info("=============================================================");
			logger.info("== {} vendor: {}.", jvmBaseInfo.get(KEY_PLATFORM), jvmBaseInfo.get(KEY_VENDOR));
			logger.info("== {} version: \"{}\".", jvmBaseInfo.get(KEY_PLATFORM), jvmBaseInfo.get(KEY_VERSION));
			logger.info("== {} <build {}>.", jvmBaseInfo.get(KEY_VM_NAME), jvmBaseInfo.get(KEY_VM_VERSION));
			logger.info("== Jvm max memory: {} MB.", jvmBaseInfo.get(KEY_MAX));
			logger.info("== Jvm total memory: {} MB.", jvmBaseInfo.get(KEY_TOTAL));
			logger.info("== Jvm used memory: {} MB.", jvmBaseInfo.get(KEY_USED));
			logger.info("== Jvm available memory: {} MB.", jvmBaseInfo.get(KEY_AVAILABLE));
            logger.info("=============================================================");
        }
    }

	public static Map<String, Object> jvmBaseInfo() {
		Map<String, Object> jvmBaseInfo = Maps.newHashMap();
		String platform = "Java";
	    // The platform label is "OpenJDK" when the VM name starts with that text, and "Java"
	    // otherwise.
	    if (System.getProperty("java.vm.name").startsWith("OpenJDK")) {
	    	platform = "OpenJDK";
	    }
	    jvmBaseInfo.put(KEY_PLATFORM, platform);
	    jvmBaseInfo.put(KEY_VENDOR, System.getProperty("java.vendor"));
		jvmBaseInfo.put(KEY_VERSION, System.getProperty("java.version"));

	    jvmBaseInfo.put(KEY_VM_NAME, System.getProperty("java.vm.name"));
	    jvmBaseInfo.put(KEY_VM_VERSION, System.getProperty("java.vm.version"));

	    // Memory values are longs in whole megabytes, and integer division truncates, so 1.9 MB
	    // becomes 1.
	    jvmBaseInfo.put(KEY_MAX, Runtime.getRuntime().maxMemory() / 1024 / 1024);
	    jvmBaseInfo.put(KEY_TOTAL, Runtime.getRuntime().totalMemory() / 1024 / 1024);
	    jvmBaseInfo.put(KEY_USED, (Runtime.getRuntime().totalMemory()
	    		- Runtime.getRuntime().freeMemory()) / 1024 / 1024);
	    // Available is the maximum heap minus the part already reserved but not free. With max
	    // 4096, total 1024 and free 256 MB, used is 768 and available is 4096 - 1024 + 256 = 3328.
	    jvmBaseInfo.put(KEY_AVAILABLE, (Runtime.getRuntime().maxMemory()
	    		- Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()) / 1024 / 1024);

        return jvmBaseInfo;
    }

    /**
     * 获取当前Pid
     */
    public static String getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Keeps only the text before the first '@' in the runtime name, and if there is no '@' the
        // whole name is returned.
        return name.split("@")[0];
    }
}
