/*
 * Finds the party Pokemon that gives the strongest support in a given role at a workstation. It
 * walks the owner's party, skipping Pokemon that are inactive, not spawned, in another level or
 * outside the range, and keeps the one with the highest individual skill. It returns null when
 * none qualify.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class WorkstationSupportResolver {
    private WorkstationSupportResolver(){}

    public static Support strongestNear(ServerPlayer owner, FieldRole role, BlockPos workstation, double range, long gameTime) {
        Support best = null;
        // The range is squared so it can be compared with squared distances without a square root;
        // a negative range is treated as zero.
        double maxDistance = Math.max(0.0D, range) * Math.max(0.0D, range);
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(owner)) {
                if (!PassiveEligibility.active(pokemon)) continue;
                Object entity = CobblemonFieldAccess.entity(pokemon);
                if (entity == null || CobblemonFieldAccess.invokeNoArgs(entity, "level") != owner.level()) continue;
                // Distances are measured from the centre of the workstation block, hence the +0.5
                // on each axis.
                double dx = CobblemonFieldAccess.x(entity) - (workstation.getX() + .5D);
                double dy = CobblemonFieldAccess.y(entity) - (workstation.getY() + .5D);
                double dz = CobblemonFieldAccess.z(entity) - (workstation.getZ() + .5D);
                if (dx*dx+dy*dy+dz*dz > maxDistance) continue;
                double skill = FieldSkillScaling.individual(pokemon, role, gameTime);
                // A skill of zero never qualifies, and the strict comparison means a tie keeps the
                // Pokemon found first.
                if (skill > 0.0D && (best == null || skill > best.normalizedSkill))
                    best = new Support(CobblemonFieldAccess.uuid(pokemon), skill);
            }
        } catch (Throwable ignored) { }
        // If the loop throws partway through, the best Pokemon found before the failure is
        // returned.
        return best;
    }

    public record Support(UUID pokemonUuid, double normalizedSkill) {}
}
