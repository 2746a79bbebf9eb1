// Stand-in for Cobblemon: one spawn entry with its rarity bucket.
package com.cobblemon.mod.common.api.spawning.detail;

public abstract class SpawnDetail {
    private final String id;
    private final String bucket;

    protected SpawnDetail(String id, String bucket) {
        this.id = id;
        this.bucket = bucket;
    }

    public String getBucket() { return bucket; }
}
