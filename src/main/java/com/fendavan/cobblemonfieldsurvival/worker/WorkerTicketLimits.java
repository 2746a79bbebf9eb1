/*
 * Counts chunk tickets per job per player and refuses a new ticket once any of three caps would be
 * passed: jobs per player, chunks per player, or chunks per job. Each acquire adds one to a job's
 * count and each release takes one away, and entries are removed when they reach zero. Every
 * method is synchronized on the instance.
 */
package com.fendavan.cobblemonfieldsurvival.worker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WorkerTicketLimits {
    private final int jobsPerPlayer, chunksPerPlayer, chunksPerJob;
    /**
     * Maps player to job to the number of chunk tickets held.
     */
    private final Map<UUID, Map<UUID, Integer>> counts = new HashMap<>();

    public WorkerTicketLimits(int jobsPerPlayer, int chunksPerPlayer, int chunksPerJob) {
        // Caps below 1 become 1, so every player can hold at least one job with one chunk.
        this.jobsPerPlayer = Math.max(1, jobsPerPlayer);
        this.chunksPerPlayer = Math.max(1, chunksPerPlayer);
        this.chunksPerJob = Math.max(1, chunksPerJob);
    }

    public synchronized boolean acquire(UUID player, UUID job) {
        Map<UUID, Integer> jobs = counts.computeIfAbsent(player, ignored -> new HashMap<>());
        boolean newJob = !jobs.containsKey(job);
        int playerChunks = jobs.values().stream().mapToInt(Integer::intValue).sum();
        int jobChunks = jobs.getOrDefault(job, 0);
        // && binds tighter than ||, so the job cap only blocks new jobs: with a cap of 2 and jobs
        // A and B held, C is refused, but A may still add a chunk if the chunk caps allow.
        if (newJob && jobs.size() >= jobsPerPlayer || playerChunks >= chunksPerPlayer || jobChunks >= chunksPerJob) return false;
        jobs.put(job, jobChunks + 1);
        return true;
    }

    public synchronized void release(UUID player, UUID job) {
        Map<UUID, Integer> jobs = counts.get(player);
        if (jobs == null) return;
        // Releasing an unknown job gives -1, which just removes the absent key; the player's entry
        // is dropped once empty.
        int remaining = jobs.getOrDefault(job, 0) - 1;
        if (remaining > 0) jobs.put(job, remaining); else jobs.remove(job);
        if (jobs.isEmpty()) counts.remove(player);
    }

    public synchronized void releaseJob(UUID player, UUID job) {
        Map<UUID, Integer> jobs = counts.get(player);
        if (jobs == null) return;
        // Drops all of the job's chunks at once, unlike release, which takes off one.
        jobs.remove(job);
        if (jobs.isEmpty()) counts.remove(player);
    }

    public synchronized void releasePlayer(UUID player) {
        counts.remove(player);
    }

    public synchronized void clear() {
        counts.clear();
    }

    public synchronized int chunks(UUID player) {
        // A player with no entry counts as 0 chunks.
        return counts.getOrDefault(player, Map.of()).values().stream().mapToInt(Integer::intValue).sum();
    }
}
