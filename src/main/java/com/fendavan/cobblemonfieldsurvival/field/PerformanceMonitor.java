/*
 * Times labelled code paths when performance diagnostics are switched on in the config. A caller
 * takes a timestamp from start() and later passes it with a label to warnIfSlow. warnIfSlow adds
 * the elapsed time to that label's metric and prints a line to standard error when the time
 * reaches the configured threshold. The two static concurrent maps are shared by all callers: one
 * holds each label's metric, the other holds the time of its last warning. snapshot() reads the
 * metrics as milliseconds, and reset() clears both maps.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lightweight opt-in instrumentation for high-volume utility paths.
 *
 * Warnings are rate-limited to avoid turning a performance problem into a
 * log-file problem.
 */
public final class PerformanceMonitor {
    /**
     * Five seconds in nanoseconds, the shortest gap allowed between two warnings for the same
     * label.
     */
    private static final long WARNING_INTERVAL_NANOS = 5_000_000_000L;
    private static final Map<String, Long> LAST_WARNING = new ConcurrentHashMap<>();
    private static final Map<String, Metric> METRICS = new ConcurrentHashMap<>();

    public record Snapshot(long samples, double averageMilliseconds, double maximumMilliseconds) {}
    private static final class Metric {
        final LongAdder samples = new LongAdder();
        final LongAdder totalNanos = new LongAdder();
        final AtomicLong maximumNanos = new AtomicLong();
    }
    private PerformanceMonitor() {}

    public static long start() {
        return System.nanoTime();
    }

    public static void warnIfSlow(String label, long startedNanos) {
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        if (!cfg.performanceDiagnostics) return;
        long now = System.nanoTime();
        // A start value later than now would give a negative time, so it is clamped to zero and
        // cannot lower the totals.
        long elapsedNanos = Math.max(0L, now - startedNanos);
        // Each sample is recorded before the threshold test, so fast calls count toward the
        // average and not only the slow ones.
        record(label, elapsedNanos);
        double elapsedMs = elapsedNanos / 1_000_000.0D;
        if (elapsedMs < cfg.performanceWarnMilliseconds) return;
        // putIfAbsent and then replace act as a compare-and-set, so when threads race only the one
        // whose replace succeeds prints. Example: after a warning at t, a slow call at t+3s prints
        // nothing and one at t+6s prints.
        Long previous = LAST_WARNING.putIfAbsent(label, now);
        if (previous != null) {
            if (now - previous < WARNING_INTERVAL_NANOS) return;
            if (!LAST_WARNING.replace(label, previous, now)) return;
        }
        System.err.printf("[Cobblemon Field Survival][PERF] %s took %.2f ms%n", label, elapsedMs);
    }

    private static void record(String label, long elapsedNanos) {
        // computeIfAbsent creates at most one Metric per label, and the adders let concurrent
        // callers update it without losing counts.
        Metric metric = METRICS.computeIfAbsent(label, ignored -> new Metric());
        metric.samples.increment();
        metric.totalNanos.add(elapsedNanos);
        metric.maximumNanos.accumulateAndGet(elapsedNanos, Math::max);
    }

    public static Map<String, Snapshot> snapshot() {
        Map<String, Snapshot> result = new TreeMap<>();
        METRICS.forEach((label, metric) -> {
            long samples = metric.samples.sum();
            // Example: 3 samples totalling 6,000,000 ns give an average of 2.0 ms; a metric with
            // no samples reports 0 instead of dividing by zero.
            double average = samples == 0L ? 0.0D : (metric.totalNanos.sum() / 1_000_000.0D) / samples;
            result.put(label, new Snapshot(samples, average, metric.maximumNanos.get() / 1_000_000.0D));
        });
        // The result is an unmodifiable copy, so callers cannot change what they were given.
        return Map.copyOf(result);
    }

    public static void reset() {
        METRICS.clear();
        LAST_WARNING.clear();
    }
}
