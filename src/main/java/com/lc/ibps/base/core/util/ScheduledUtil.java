package com.lc.ibps.base.core.util;

import cn.hutool.core.thread.ThreadUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * 定时任务工具类
 */
public class ScheduledUtil {

	/**
	 * Creates a pool of non-daemon threads named after the given name, so that it keeps the
	 * service running, and runs the function at a fixed rate after the initial delay.
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize,
			String name, long initialDelay, long period, TimeUnit unit, Function<Void, Void> function) {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize,
				ThreadUtil.newNamedThreadFactory(name, false));
		// At fixed rate a late run is followed at once by the next, and runs never overlap. If the
		// function throws, later runs stop silently.
		executor.scheduleAtFixedRate(() -> function.apply(null), initialDelay, period, unit);
		return executor;
	}
}
