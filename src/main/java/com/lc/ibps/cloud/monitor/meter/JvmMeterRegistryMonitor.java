/*
 * Once a second, a scheduled task adds a time label, used JVM memory and, if enabled, the live
 * thread count to one in-memory model. It then writes that model into a Redis hash keyed by
 * application name, with one field per ip:port instance. getAll reads the hash back and keeps only
 * entries whose timestamp falls within the last minute, so instances that stop writing drop out.
 * maximumSize is passed to every series append.
 */
package com.lc.ibps.cloud.monitor.meter;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.monitor.utils.JvmUtil;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * JVM信息收集
 *
 * Samples JVM memory and optionally live thread count every second and shares the latest model
 * per instance through a Redis hash.
 */
@Component
public class JvmMeterRegistryMonitor {
    private static final Logger log = LoggerFactory.getLogger(JvmMeterRegistryMonitor.class);
    /**
     * The application name is appended to this prefix, so instances of one application share a
     * hash and different applications do not.
     */
    private static final String REDIS_KEY = "meter.registry.monitor.jvm";
    @Value("${com.lc.jvm.meter-registry.enabled:true}")
    private boolean enabled;
    @Value("${com.lc.jvm.meter-registry.thread-live.enabled:false}")
    private boolean threadLive;
    @Value("${com.lc.jvm.meter-registry.maximum-size:300}")
    private long maximumSize;
    @Resource
    private MeterRegistry meterRegistry;
    @Resource
    protected RedisTemplate<String, Serializable> redisTemplate;
    /**
     * This single model is updated in place by the scheduled task and returned by reference from
     * get().
     */
    private MeterRegistryJvmModel model = new MeterRegistryJvmModel();
    private static final String METER_KEY_JVM = "jvm";
    private static final String METER_KEY_JVM_THREADS_LIVE = "jvm.threads.live";
    private static final String METER_MEASUREMENT_KEY_VALUE = "VALUE";

    public MeterRegistryJvmModel get() {
        return model;
    }

    public List<MeterRegistryJvmModel> getAll() {
        // Without Redis, the list holds only this instance's live model, with no age check.
        if (BeanUtils.isEmpty(redisTemplate)) {
            List<MeterRegistryJvmModel> data = new ArrayList<>();
            data.add(model);
            return data;
        }
        String key = StringUtil.build(REDIS_KEY, ".", EnvUtil.getApplicationName());
        Set<Object> keys = redisTemplate.opsForHash().keys(key);
        List<MeterRegistryJvmModel> data = new ArrayList<>();
        // A missing hash yields an empty list, not this instance's model.
        if (BeanUtils.isEmpty(keys)) {
            return data;
        }
        for (Object hashKey : keys) {
            MeterRegistryJvmModel value = (MeterRegistryJvmModel) redisTemplate.opsForHash().get(key, hashKey);
            if (BeanUtils.isNotEmpty(value)) {
                long timestamp = value.getTimestamp();
                // With sampling each second, a fresh entry is about one second old; an entry last
                // written 90 seconds ago is dropped.
                Date when = DateUtil.offset(DateUtil.date(), DateField.MINUTE, -1);
                if (DateTime.of(timestamp).after(when)) {
                    data.add(value);
                }
            }
        }
        return data;
    }

    @PostConstruct
    public void start() {
        if (!enabled) {
            return;
        }
        Function<Void, Void> execution = new Function<Void, Void>() {
            @Override
            public Void apply(Void t) {
                try {
                    String timeline = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                    // With no MeterRegistry, a run skips both sampling and the Redis write.
                    if (BeanUtils.isEmpty(meterRegistry)) {
                        return null;
                    }
                    add(timeline);
                    writeToRedis();
                } catch (Exception e) {
                    log.error("{}", e.getMessage(), e);
                }
                return null;
            }
        };

        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "jvm-meter-registry",
                60, 1, TimeUnit.SECONDS, execution);
    }

    private void writeToRedis() {
        if (BeanUtils.isEmpty(redisTemplate)) {
            return;
        }

        String key = StringUtil.build(REDIS_KEY, ".", EnvUtil.getApplicationName());
        // The field is the same ip:port string that add stores on the model, so each instance
        // overwrites only its own entry.
        String dataKey = StringUtil.build(EnvUtil.getApplicationClientIp(), ":", EnvUtil.getServerPort());

        redisTemplate.opsForHash().put(key, dataKey, get());
    }

    private void add(String timeline) {
        model.setIp(StringUtil.build(EnvUtil.getApplicationClientIp(), ":", EnvUtil.getServerPort()));
        model.addTimeline(timeline, maximumSize);
        model.setThreadLive(threadLive);
        // The values are cast to Long; a missing key would throw on unboxing, and the task's catch
        // logs that.
        Map<String, Object> jvmBaseInfo = JvmUtil.jvmBaseInfo();
        // 最大内存
        model.setMemoryMax(createDouble((Long) jvmBaseInfo.get(JvmUtil.KEY_MAX)));
        // 使用的内存
        model.addMemoryUsed(createDouble((Long) jvmBaseInfo.get(JvmUtil.KEY_USED)), maximumSize);
        if (threadLive) {
            if (Objects.isNull(meterRegistry)) {
                model.addThreadsLive(0.0, maximumSize);
            } else {
                // Meters whose names start with "jvm" are passed on, but fillData records only
                // jvm.threads.live.
                List<Meter> meters = meterRegistry.getMeters();
                for (Meter meter : meters) {
                    Meter.Id id = meter.getId();
                    String name = id.getName();
                    if (name.startsWith(METER_KEY_JVM)) {
                        fillData(model, meter);
                    }
                }
            }
        }
    }

    private double createDouble(long number) {
        BigDecimal bigDecimal = new BigDecimal(number);
        // Rounding a whole number to scale 0 leaves it unchanged, e.g. 536870912 becomes
        // 536870912.0.
        return bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void fillData(MeterRegistryJvmModel model, Meter meter) {
        Meter.Id id = meter.getId();
        String name = id.getName();
        Iterable<Measurement> measurements = meter.measure();
        Double value = null;
        for (Measurement measurement : measurements) {
            // Only the first measurement whose statistic is VALUE is used.
            if (measurement.getStatistic().name().equals(METER_MEASUREMENT_KEY_VALUE)) {
                value = measurement.getValue();
                break;
            }
        }
        if (METER_KEY_JVM_THREADS_LIVE.equalsIgnoreCase(name)) {
            if (Objects.nonNull(value)) {
                BigDecimal bigDecimal = new BigDecimal(value);
                // Rounds to a whole count, e.g. 42.6 becomes 43.0; a meter with no VALUE statistic
                // appends null instead.
                value = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            model.addThreadsLive(value, maximumSize);
        }
    }
}
