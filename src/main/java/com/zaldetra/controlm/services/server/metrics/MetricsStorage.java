/*
 * Records a start time per thread and an error counter per operation, and writes both to the debug
 * log. A caller checks isMeasureMetrics, calls startTiming before the operation and
 * printExecutionTime after it, then calls clearMetrics last so that a pooled thread does not carry
 * a stale start time.
 */
package com.zaldetra.controlm.services.server.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Execution times and error counts of the API operations, measured while this class logs at debug
 * level. Timing is per thread: one request is served by one thread.
 */
@Component
public class MetricsStorage {
    private static final Logger log = LoggerFactory.getLogger(MetricsStorage.class.getName());
    /**
     * ThreadLocal, so concurrent requests on different threads keep separate start times.
     */
    private final ThreadLocal<Long> start = new ThreadLocal<>();
    private final Map<String, AtomicLong> errors = new ConcurrentHashMap<>();

    public boolean isMeasureMetrics() {
        return log.isDebugEnabled();
    }

    public void startTiming() {
        start.set(System.currentTimeMillis());
    }

    public void sendErrorMetric(String api, String operation) {
        // The key is api.operation. computeIfAbsent plus AtomicLong means concurrent errors lose
        // no counts: two errors on Jobs.run log 1, then 2.
        long count = errors.computeIfAbsent(api + "." + operation, k -> new AtomicLong()).incrementAndGet();
        log.debug("{}.{} errors: {}", api, operation, count);
    }

    public void printExecutionTime(String api, String operation) {
        Long started = start.get();
        // Logs nothing when startTiming was not called on this thread or clearMetrics already
        // removed the start time.
        if (started != null) {
            log.debug("{}.{} took {} ms", api, operation, System.currentTimeMillis() - started);
        }
    }

    public void clearMetrics(String api, String operation) {
        start.remove();
    }
}
