package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

/**
 * Resolves a vanilla particle by its public field name in ParticleTypes and sends it from the
 * server. Resolved lookups, including failed ones, are cached by field name.
 */
public final class ServerParticleDispatcher {

    /**
     * Static and shared, hence concurrent. Failed names are cached as empty and never retried for
     * the life of the process. A null particleField throws, because ConcurrentHashMap rejects null
     * keys.
     */
    private static final Map<String, Optional<ParticleOptions>> PARTICLES = new ConcurrentHashMap<>();

    private ServerParticleDispatcher() {
    }

    /** Returns false if the level is not a server level, the count is not positive or the particle is unknown. */
    public static boolean send(
            Object level,
            String particleField,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double speed
    ) {
        // The level is taken as Object, so a client-side level is accepted and simply sends
        // nothing.
        if (!(level instanceof ServerLevel serverLevel) || count <= 0) {
            return false;
        }
        Optional<ParticleOptions> particle = PARTICLES.computeIfAbsent(
                particleField,
                ServerParticleDispatcher::resolve
        );
        if (particle.isEmpty()) {
            return false;
        }
        serverLevel.sendParticles(
                particle.get(), x, y, z, count, offsetX, offsetY, offsetZ, speed
        );
        return true;
    }

    private static Optional<ParticleOptions> resolve(String particleField) {
        try {
            // getField only finds public fields and needs the exact, case-sensitive Java field
            // name.
            var field = ParticleTypes.class.getField(particleField);
            Object value = field.get(null);
            // A field whose value is not itself a ParticleOptions resolves to empty.
            if (value instanceof ParticleOptions options) {
                return Optional.of(options);
            }
        } catch (ReflectiveOperationException ignored) {
            // An unknown field yields no particle.
        }
        return Optional.empty();
    }

}
