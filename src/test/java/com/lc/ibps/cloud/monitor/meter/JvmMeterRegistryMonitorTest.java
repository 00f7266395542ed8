/*
 * Runs against a real Redis with sampling on, the thread-live series on and a two-point cap per
 * series. The first test checks that the model from get fills through scheduled ticks, keeps each
 * series at two points, carries "ip:port", and that getAll leaves out an entry whose timestamp is
 * two minutes old. The second test starts a separate context with the registry disabled and checks
 * that no scheduler thread starts and the timeline stays empty. The Order annotations run the
 * Redis test first.
 */
package com.lc.ibps.cloud.monitor.meter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.net.NetUtil;

import com.lc.ibps.cloud.monitor.MonitorApplication;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Needs Redis on localhost:6379. The first tick comes 60 s after the context starts.
 */
@SpringBootTest(classes = MonitorApplication.class, properties = {"spring.application.name=monitor-test",
		"server.port=18080", "com.lc.jvm.meter-registry.thread-live.enabled=true",
		"com.lc.jvm.meter-registry.maximum-size=2"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JvmMeterRegistryMonitorTest {

	// The prefix followed by the spring.application.name set in the properties above.
	private static final String KEY = "meter.registry.monitor.jvm.monitor-test";

	@Resource
	private JvmMeterRegistryMonitor monitor;

	@Resource
	private RedisTemplate<String, Serializable> redisTemplate;

	@Test
	@Order(1)
	void samplesAndSharesThroughRedis() throws Exception {
		// Clears entries from earlier runs so getAll sees only this instance and the stale entry
		// added below.
		redisTemplate.delete(KEY);
		MeterRegistryJvmModel model = monitor.get();
		// Polls the same object, so the loop ends only if get returns the instance the ticks keep
		// updating.
		while (model.getTimeline().size() < 2) {
			Thread.sleep(200);
		}
		// One tick more: each series stays at two points.
		Thread.sleep(1500);
		// Expected address is the local address and server.port joined by a colon.
		assertEquals(NetUtil.getLocalhostStr() + ":18080", model.getIp());
		assertThat(model.getMemoryMax()).isPositive();
		for (Collection<?> series : List.of(model.getTimeline(), model.getMemoryUsed(), model.getThreadsLive())) {
			assertThat(series).hasSize(2).doesNotContainNull();
		}

		MeterRegistryJvmModel stale = monitor.getAll().get(0);
		assertEquals(model.getIp(), stale.getIp());
		Field timestamp = MeterRegistryJvmModel.class.getDeclaredField("timestamp");
		timestamp.setAccessible(true);
		// Moves the copy's timestamp back 120 s and stores it under another field; getAll is then
		// expected to return only the fresh entry, so an entry last updated two minutes ago counts
		// as stale.
		timestamp.set(stale, System.currentTimeMillis() - 120_000);
		redisTemplate.opsForHash().put(KEY, "stale:18080", stale);
		assertEquals(List.of(model.getIp()), monitor.getAll().stream().map(MeterRegistryJvmModel::getIp)
				.collect(Collectors.toList()));
	}

	@Test
	@Order(2)
	void schedulesNothingWhenDisabled() {
		long schedulers = schedulerThreads();
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(MonitorApplication.class)
				.run("--spring.application.name=monitor-test", "--server.port=18080",
						"--com.lc.jvm.meter-registry.enabled=false")) {
			// An unchanged count of threads named jvm-meter-registry means the disabled context
			// started no scheduler.
			assertEquals(schedulers, schedulerThreads());
			assertThat(context.getBean(JvmMeterRegistryMonitor.class).get().getTimeline()).isEmpty();
		}
	}

	// Counts live threads whose name starts with the scheduler's prefix.
	private static long schedulerThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("jvm-meter-registry")).count();
	}
}
