// Stand-in for Cobblemon: a list of spawn entries.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import java.util.ArrayList;
import java.util.List;

public class SpawnPool {
    private List<SpawnDetail> details = new ArrayList<>();

    public List<SpawnDetail> getDetails() { return details; }

    // Replaces the list, as a data reload does, so callers caching the old list see a change.
    public void addDetail(SpawnDetail detail) {
        List<SpawnDetail> next = new ArrayList<>(details);
        next.add(detail);
        details = next;
    }
}
