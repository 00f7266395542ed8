/*
 * Reads CPU, local-disk, memory and swap figures through one shared Sigar instance and writes them
 * as debug log lines. Each method returns at once unless debug logging is on for this class, so
 * the native queries are skipped otherwise. All methods are static synchronized, so calls from
 * several threads take turns on the shared Sigar object.
 */
package com.lc.ibps.cloud.monitor.utils;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统 CPU、磁盘、内存信息，经 Sigar 读取，在 debug 级别输出。
 */
public class SigarUtil {
	private static Logger logger = LoggerFactory.getLogger(SigarUtil.class);

	private static final Sigar SIGAR = new Sigar();

	/**
	 * CPU 使用率
	 */
	public static synchronized void cpu() throws SigarException {
		if (logger.isDebugEnabled()) {
			CpuPerc cpu = SIGAR.getCpuPerc();
			// CpuPerc.format renders a fraction as a percentage string, for example 0.25 as 25.0%.
			logger.debug("== CPU user: {}, sys: {}, idle: {}, combined: {}.", CpuPerc.format(cpu.getUser()),
					CpuPerc.format(cpu.getSys()), CpuPerc.format(cpu.getIdle()), CpuPerc.format(cpu.getCombined()));
		}
	}

	/**
	 * 每个本地文件系统的使用情况
	 */
	public static synchronized void disk() throws SigarException {
		if (logger.isDebugEnabled()) {
			for (FileSystem fs : SIGAR.getFileSystemList()) {
				// Only local disks are logged; network, RAM and other file system types are
				// skipped.
				if (fs.getType() != FileSystem.TYPE_LOCAL_DISK) {
					continue;
				}
				FileSystemUsage usage = SIGAR.getFileSystemUsage(fs.getDirName());
				// Usage percent is a fraction, so it is formatted the same way as the CPU figures.
				logger.debug("== Disk {} total: {} KB, used: {} KB, available: {} KB, use: {}.", fs.getDirName(),
						usage.getTotal(), usage.getUsed(), usage.getAvail(), CpuPerc.format(usage.getUsePercent()));
			}
		}
	}

	/**
	 * 内存及交换区
	 */
	public static synchronized void memory() throws SigarException {
		if (logger.isDebugEnabled()) {
			Mem mem = SIGAR.getMem();
			Swap swap = SIGAR.getSwap();
			// Sigar returns bytes; dividing twice by 1024 truncates to whole MB, for example
			// 3221225472 bytes becomes 3072 MB.
			logger.debug("== Memory total: {} MB, used: {} MB, free: {} MB.", mem.getTotal() / 1024 / 1024,
					mem.getUsed() / 1024 / 1024, mem.getFree() / 1024 / 1024);
			logger.debug("== Swap total: {} MB, used: {} MB, free: {} MB.", swap.getTotal() / 1024 / 1024,
					swap.getUsed() / 1024 / 1024, swap.getFree() / 1024 / 1024);
		}
	}
}
