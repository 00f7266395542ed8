package com.lc.ibps.cloud.monitor.meter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * JVM samples of one instance: heap and live-thread series along a timeline; stored in Redis.
 */
public class MeterRegistryJvmModel implements Serializable {

	/**
	 * Fixed so values already stored in Redis still deserialize after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private String ip;
	private boolean threadLive;
	private double memoryMax;
	/**
	 * When the last timeline point was added, in milliseconds.
	 */
	private long timestamp;
	private List<String> timeline = new ArrayList<>();
	private List<Double> memoryUsed = new ArrayList<>();
	private List<Double> threadsLive = new ArrayList<>();

	/**
	 * Only the timeline stamps the model, so its freshness is judged by the timeline alone.
	 */
	public void addTimeline(String time, long maximumSize) {
		add(timeline, time, maximumSize);
		timestamp = System.currentTimeMillis();
	}

	public void addMemoryUsed(Double value, long maximumSize) {
		add(memoryUsed, value, maximumSize);
	}

	public void addThreadsLive(Double value, long maximumSize) {
		add(threadsLive, value, maximumSize);
	}

	/**
	 * Appends the value and drops the oldest points beyond the maximum size.
	 */
	private static <T> void add(List<T> series, T value, long maximumSize) {
		series.add(value);
		// A loop rather than one removal, so a lowered maximum trims the backlog at once. With
		// maximum 2 and [a, b], adding c leaves [b, c]; maximum 0 keeps nothing.
		while (series.size() > maximumSize) {
			series.remove(0);
		}
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isThreadLive() {
		return threadLive;
	}

	public void setThreadLive(boolean threadLive) {
		this.threadLive = threadLive;
	}

	public double getMemoryMax() {
		return memoryMax;
	}

	public void setMemoryMax(double memoryMax) {
		this.memoryMax = memoryMax;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The live list is returned; additions through it bypass the size limit.
	 */
	public List<String> getTimeline() {
		return timeline;
	}

	public List<Double> getMemoryUsed() {
		return memoryUsed;
	}

	public List<Double> getThreadsLive() {
		return threadsLive;
	}
}
