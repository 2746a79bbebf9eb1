package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.ServerParticleDispatcher;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.feedback.ActionFeedbackService;
import com.fendavan.cobblemonfieldsurvival.feedback.StaminaStatusText;
import com.fendavan.cobblemonfieldsurvival.feedback.VisualThrottleService;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingRescueRules;
import com.fendavan.cobblemonfieldsurvival.mobility.UpdraftRules;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportAuraRules;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final VisualThrottleService visualThrottles = new VisualThrottleService();

    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private volatile ProgressionConfig progression;

    private long tickCounter;
    private final FailureReportTracker failureReports = new FailureReportTracker();

    /**
     * Only the first failure on the PARTICLE channel is logged. Drying state is never touched
     * here, so a failure costs only the visuals. One exception ends the loop for the remaining
     * pairs this tick.
     */
    private void renderDryAurasSafely(Object server) {
        Map<UUID, UUID> activeDry = temperatureSupport.activeDrySnapshot();
        if (activeDry.isEmpty()) {
            return;
        }
        try {
            // Read the volatile config once so every pair in this pass uses the same interval,
            // spread and counts, even if the config is replaced mid-loop.
            BridgeConfig activeConfig = config;
            for (Map.Entry<UUID, UUID> entry : activeDry.entrySet()) {
                Object player = findPlayerByUuid(server, entry.getKey());
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                // Particles are drawn only when both entities are loaded and share a level, so an
                // aura never appears in another dimension.
                if (player != null && pokemonEntity != null && sameLevel(player, pokemonEntity)) {
                    UUID pokemonUuid = entry.getValue();
                    // The timer is keyed by the Pokémon's UUID on the shared PARTICLE channel. A
                    // Pokémon that is both drying and shading therefore uses one timer for both
                    // auras.
                    if (!visualThrottles.due(VisualThrottleService.Channel.PARTICLE, pokemonUuid,
                            tickCounter, activeConfig.particleIntervalTicks())) {
                        continue;
                    }
                    spawnSupportAura(pokemonEntity, SupportAuraRules.dryPokemon(
                            activeConfig.particleSpread(), activeConfig.pokemonParticleCount()));
                    spawnSupportAura(player, SupportAuraRules.dryPlayer(
                            activeConfig.particleSpread(), activeConfig.playerParticleCount()));
                    // Marked only after both spawns succeed. If a spawn throws, the timer is not
                    // advanced and the aura is tried again on the next pass.
                    visualThrottles.mark(VisualThrottleService.Channel.PARTICLE, pokemonUuid, tickCounter);
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Drying particles failed; drying will continue.");
                error.printStackTrace();
            }
        }
    }

    private void renderShadeAurasSafely(Object server) {
        if (!temperatureSupport.hasShadeProviders()) {
            return;
        }
        try {
            // Unlike the drying pass, each config read here goes back to the volatile field.
            for (Map.Entry<UUID, UUID> entry : temperatureSupport.shadeProviderSnapshot().entrySet()) {
                Object player = findPlayerByUuid(server, entry.getKey());
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                if (player != null && pokemonEntity != null && sameLevel(player, pokemonEntity)) {
                    UUID pokemonUuid = entry.getValue();
                    if (!visualThrottles.due(VisualThrottleService.Channel.PARTICLE, pokemonUuid,
                            tickCounter, config.particleIntervalTicks())) {
                        continue;
                    }
                    spawnSupportAura(player, SupportAuraRules.shadePrimary(config.particleSpread()));
                    spawnSupportAura(player, SupportAuraRules.shadeAccent(config.particleSpread()));
                    visualThrottles.mark(VisualThrottleService.Channel.PARTICLE, pokemonUuid, tickCounter);
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Shade particles failed; cooling will continue.");
                error.printStackTrace();
            }
        }
    }

    private void playWarmSoundsSafely(Object server) {
        Map<UUID, UUID> activeWarm = temperatureSupport.activeWarmSnapshot();
        if (activeWarm.isEmpty()) {
            return;
        }
        try {
            for (Map.Entry<UUID, UUID> entry : activeWarm.entrySet()) {
                // Only the Pokémon is needed, because the sound plays at its position whatever
                // level the player is in.
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                if (pokemonEntity == null) {
                    continue;
                }
                UUID pokemonUuid = entry.getValue();
                if (!visualThrottles.due(VisualThrottleService.Channel.SOUND, pokemonUuid,
                        tickCounter, config.soundIntervalTicks())) {
                    continue;
                }
                playCampfireSound(pokemonEntity, 0.22F, 0.95F);
                visualThrottles.mark(VisualThrottleService.Channel.SOUND, pokemonUuid, tickCounter);
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.SOUND)) {
                System.err.println("[Cobblemon Field Survival] Warmth sound failed; warmth will continue silently.");
                error.printStackTrace();
            }
        }
    }

    /**
     * The height is measured from the entity's feet. For example, height 1.8, factor 0.5 and
     * offset 0.1 give getY() + 1.0.
     */
    private void spawnSupportAura(Object entity, SupportAuraRules.ParticleSpec spec) throws Exception {
        double y = invokeDouble(entity, "getY")
                + entityHeight(entity) * spec.heightFactor()
                + spec.heightOffset();
        spawnParticles(entity, spec.particle(), invokeDouble(entity, "getX"), y,
                invokeDouble(entity, "getZ"), spec.count(), spec.spreadX(), spec.spreadY(),
                spec.spreadZ(), spec.speed());
    }

    private void spawnDryStartBurst(Object pokemonEntity, Object player) throws Exception {
        double x = invokeDouble(pokemonEntity, "getX");
        double y = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D;
        double z = invokeDouble(pokemonEntity, "getZ");
        // Spread never drops below 0.25, so a configured 0.1 still gives 0.25 sideways and 0.175
        // vertically.
        double spread = Math.max(0.25D, config.particleSpread());
        spawnParticles(pokemonEntity, "SMALL_FLAME", x, y, z, 6, spread, spread * 0.7D, spread, 0.02D);
        double playerY = invokeDouble(player, "getY") + entityHeight(player) * 0.60D;
        spawnParticles(player, "POOF", invokeDouble(player, "getX"), playerY, invokeDouble(player, "getZ"),
                10, spread * 1.2D, spread * 1.5D, spread * 1.2D, 0.025D);
    }

    private void spawnWarmStartBurst(Object pokemonEntity, Object player) throws Exception {
        double x = invokeDouble(pokemonEntity, "getX");
        double y = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D;
        double z = invokeDouble(pokemonEntity, "getZ");
        double spread = Math.max(0.25D, config.particleSpread());
        spawnParticles(pokemonEntity, "FLAME", x, y, z, 12, spread * 1.4D, spread, spread * 1.4D, 0.035D);
        spawnParticles(pokemonEntity, "LAVA", x, y, z, 3, spread * 0.8D, spread * 0.5D, spread * 0.8D, 0.02D);
        spawnParticles(pokemonEntity, "POOF", x, y, z, 4, spread, spread * 0.5D, spread, 0.015D);
        if (config.showPlayerParticles()) {
            double playerY = invokeDouble(player, "getY") + entityHeight(player) * 0.55D;
            // At least 3 particles, even when the configured player count is 0.
            spawnParticles(player, "SMALL_FLAME", invokeDouble(player, "getX"), playerY,
                    invokeDouble(player, "getZ"), Math.max(3, config.playerParticleCount() * 3),
                    spread, spread, spread, 0.01D);
        }
    }

    private void spawnWaterSprayStream(Object pokemonEntity, Object player) throws Exception {
        double startX = invokeDouble(pokemonEntity, "getX");
        double startY = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.68D;
        double startZ = invokeDouble(pokemonEntity, "getZ");
        double endX = invokeDouble(player, "getX");
        double endY = invokeDouble(player, "getY") + entityHeight(player) * 0.58D;
        double endZ = invokeDouble(player, "getZ");
        // Steps start at 1, so nothing spawns inside the Pokémon. Progress runs 0.1 to 1.0, and
        // the last particle lands at the player's chest height.
        for (int step = 1; step <= 10; step++) {
            double progress = step / 10.0D;
            spawnParticles(pokemonEntity, "SPLASH",
                    startX + (endX - startX) * progress,
                    startY + (endY - startY) * progress,
                    startZ + (endZ - startZ) * progress,
                    1, 0.025D, 0.025D, 0.025D, 0.02D);
        }
        // A wider splash on the player marks where the stream hits.
        spawnParticles(player, "SPLASH", endX, endY, endZ, 4, 0.18D, 0.22D, 0.18D, 0.08D);
    }

    private void spawnWaterSprayStream(Object pokemonEntity, Object player, String particleName) throws Exception {
        double sx = invokeDouble(pokemonEntity, "getX");
        double sy = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.65D;
        double sz = invokeDouble(pokemonEntity, "getZ");
        double tx = invokeDouble(player, "getX");
        double ty = invokeDouble(player, "getY") + entityHeight(player) * 0.60D;
        double tz = invokeDouble(player, "getZ");
        // Eight points from 0.125 to 1.0, with no closing splash at the target.
        for (int i = 1; i <= 8; i++) {
            double f = i / 8.0D;
            spawnParticles(pokemonEntity, particleName,
                    sx + (tx - sx) * f,
                    sy + (ty - sy) * f,
                    sz + (tz - sz) * f,
                    1, 0.03D, 0.03D, 0.03D, 0.01D);
        }
    }


    private UpdraftRules.Power calculateUpdraftPower(Object pokemon) throws Exception {
        SurvivalActionTasks.PokemonProgression profile = pokemonProgression(pokemon);
        double exploration = FieldSkillScaling.individual(
                pokemon, FieldRole.EXPLORATION, tickCounter);
        // Tuning and progression both provide a maximum power.
        return UpdraftRules.power(
                profile.actionPower(),
                exploration,
                progression.updraftPowerExponent(),
                tuning.updraftMinimumPower(),
                tuning.updraftMaximumPower(),
                progression.updraftMaximumPower(),
                tuning.updraftHorizontalVelocity(),
                tuning.updraftVerticalVelocity());
    }

    private void launchPlayerAwayFromPokemon(Object player, Object pokemonEntity,
                                             UpdraftRules.Power power) throws Exception {
        double playerX = invokeDouble(player, "getX");
        double playerZ = invokeDouble(player, "getZ");
        double pokemonX = invokeDouble(pokemonEntity, "getX");
        double pokemonZ = invokeDouble(pokemonEntity, "getZ");
        double lookX = 0.0D;
        double lookZ = 0.0D;
        // With no look vector, the direction comes from the two positions alone.
        try {
            Object look = invokeNoArgs(player, "getLookAngle");
            lookX = vectorComponent(look, "x");
            lookZ = vectorComponent(look, "z");
        } catch (Throwable ignored) {
            // Fall back to a zero look vector.
        }

        UpdraftRules.Direction direction = UpdraftRules.direction(
                playerX,
                playerZ,
                pokemonX,
                pokemonZ,
                lookX,
                lookZ);

        // Only the horizontal part follows the direction. The vertical velocity is applied
        // unchanged.
        setEntityVelocity(player,
                direction.x() * power.horizontalVelocity(),
                power.verticalVelocity(),
                direction.z() * power.horizontalVelocity());
    }

    private void setEntityVelocity(Object entity, double x, double y, double z) throws Exception {
        // Read before the setter so the fallback can build a new vector of the same runtime class.
        // If this read fails, the velocity is not set.
        Object movement = invokeNoArgs(entity, "getDeltaMovement");
        try {
            entity.getClass()
                    .getMethod("setDeltaMovement", double.class, double.class, double.class)
                    .invoke(entity, x, y, z);
        } catch (NoSuchMethodException missingTripleOverload) {
            Object replacement = movement.getClass()
                    .getConstructor(double.class, double.class, double.class)
                    .newInstance(x, y, z);
            Method setter = findCompatibleOneArgMethod(
                    entity.getClass(), "setDeltaMovement", replacement);
            setter.invoke(entity, replacement);
        }
        // For players, the server sends motion to the client only when hurtMarked is set. Without
        // it, the launch would not reach the player's client.
        setBooleanFieldIfPresent(entity, "hurtMarked", true);
        setBooleanFieldIfPresent(entity, "hasImpulse", true);
    }

    private double getEntityVerticalVelocity(Object entity) throws Exception {
        Object movement = invokeNoArgs(entity, "getDeltaMovement");
        return vectorComponent(movement, "y");
    }

    /**
     * Keeps the current horizontal motion and replaces only the vertical part.
     */
    private void setEntityVerticalVelocity(Object entity, double verticalVelocity) throws Exception {
        Object movement = invokeNoArgs(entity, "getDeltaMovement");
        double x = vectorComponent(movement, "x");
        double z = vectorComponent(movement, "z");
        setEntityVelocity(entity, x, verticalVelocity, z);
    }

    private void applyHalfGravityDescent(Object player, double currentVerticalSpeed) throws Exception {
        setEntityVerticalVelocity(
                player,
                FlyingRescueRules.halfGravityVerticalSpeed(currentVerticalSpeed));
    }

    private double vectorComponent(Object vector, String component) throws Exception {
        try {
            // Some vector classes expose x()/y()/z() accessors and others expose only fields, so
            // fields are the fallback.
            return ((Number) vector.getClass().getMethod(component).invoke(vector)).doubleValue();
        } catch (NoSuchMethodException noAccessor) {
            Field field = findFieldInHierarchy(vector.getClass(), component);
            return ((Number) field.get(vector)).doubleValue();
        }
    }

    private double getFallDistanceSafely(Object entity) {
        try {
            return ((Number) entity.getClass().getMethod("getFallDistance").invoke(entity)).doubleValue();
        } catch (Throwable ignored) {
            try {
                Field field = findFieldInHierarchy(entity.getClass(), "fallDistance");
                return ((Number) field.get(entity)).doubleValue();
            } catch (Throwable missing) {
                // Zero is returned when the distance cannot be read, so callers treat the entity
                // as not having fallen.
                return 0.0D;
            }
        }
    }

    private void resetFallDistanceSafely(Object entity) {
        try {
            entity.getClass().getMethod("resetFallDistance").invoke(entity);
            return;
        } catch (Throwable ignored) {
            // Fall through to the fallDistance field.
        }
        try {
            Field field = findFieldInHierarchy(entity.getClass(), "fallDistance");
            // fallDistance is a float in some mappings and a double in others. Writing the wrong
            // primitive type would throw.
            if (field.getType() == float.class) {
                field.setFloat(entity, 0.0F);
            } else if (field.getType() == double.class) {
                field.setDouble(entity, 0.0D);
            } else {
                // Boxed fallback for any other numeric field type.
                field.set(entity, 0.0F);
            }
        } catch (Throwable ignored) {
            // Leave the fall distance unchanged when it cannot be reached.
        }
    }

    private boolean isOnGroundSafely(Object entity) {
        // The getter's name differs between mappings. If neither name works, the entity counts as
        // airborne.
        for (String methodName : List.of("onGround", "isOnGround")) {
            try {
                return Boolean.TRUE.equals(entity.getClass().getMethod(methodName).invoke(entity));
            } catch (Throwable ignored) {
                // Try the next mapping.
            }
        }
        return false;
    }

    private Field findFieldInHierarchy(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                // getDeclaredField sees only one class, so the search walks up to the superclass.
                // Private fields are then opened for access.
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        // The message names the starting class, not the class where the search ended.
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private void setBooleanFieldIfPresent(Object target, String name, boolean value) {
        try {
            Field field = findFieldInHierarchy(target.getClass(), name);
            if (field.getType() == boolean.class) {
                field.setBoolean(target, value);
            } else {
                // Covers a boxed Boolean field.
                field.set(target, value);
            }
        } catch (Throwable ignored) {
            // Some mappings do not expose this flag.
        }
    }

    private void spawnParticles(Object anchorEntity, String particleField,
                                double x, double y, double z,
                                int count, double xSpread, double ySpread,
                                double zSpread, double speed) throws Exception {
        // Returns before reading the level, so a zero count never dispatches a packet.
        if (count <= 0) {
            return;
        }
        Object level = invokeNoArgs(anchorEntity, "level");
        ServerParticleDispatcher.send(level, particleField, x, y, z,
                count, xSpread, ySpread, zSpread, speed);
    }

    private void playCampfireSound(Object entity, float volume, float pitch) throws Exception {
        Object level = invokeNoArgs(entity, "level");
        Class<?> soundEventsClass = Class.forName("net.minecraft.sounds.SoundEvents");
        Object sound = soundEventsClass.getField("CAMPFIRE_CRACKLE").get(null);
        Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
        Object soundSource = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "BLOCKS");
        double x = invokeDouble(entity, "getX");
        double y = invokeDouble(entity, "getY") + entityHeight(entity) * 0.45D;
        double z = invokeDouble(entity, "getZ");

        // The method is found by shape because its parameter types vary between mappings. Index 4
        // must accept the sound event and index 5 the source. The first match in getMethods()
        // order is used.
        for (Method method : level.getClass().getMethods()) {
            if (!method.getName().equals("playSound") || method.getParameterCount() != 8) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (!parameterTypes[4].isAssignableFrom(sound.getClass())) {
                continue;
            }
            if (!parameterTypes[5].isAssignableFrom(soundSource.getClass())) {
                continue;
            }
            // A null player excludes nobody, so every nearby client hears the sound.
            method.invoke(level, null, x, y, z, sound, soundSource, volume, pitch);
            return;
        }
        // Thrown when no overload matches. playWarmSoundsSafely logs this only once.
        throw new NoSuchMethodException("ServerLevel.playSound(Player,double,double,double,sound,source,float,float)");
    }

    @FunctionalInterface
    private interface PokemonRequirement {
        boolean test(Object pokemonEntity) throws Exception;
    }

    private void clearVisualTimers(UUID pokemonEntityUuid) {
        visualThrottles.clear(pokemonEntityUuid);
    }

    private double entityHeight(Object entity) {
        try {
            // Height is at least 0.5, so particles on very small entities still rise above the
            // feet. It is 1.0 when the height cannot be read.
            return Math.max(0.5D, invokeDouble(entity, "getBbHeight"));
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

    private String pokemonName(Object pokemonEntity) {
        try {
            Object component = invokeNoArgs(pokemonEntity, "getName");
            Object value = invokeNoArgs(component, "getString");
            if (value == null || value.toString().isBlank()) {
                return "Pokémon";
            }
            return value.toString();
        } catch (Throwable ignored) {
            return "Pokémon";
        }
    }

    private String entityDisplayName(Object entity) {
        try {
            Object component = invokeNoArgs(entity, "getName");
            Object text = invokeNoArgs(component, "getString");
            if (text == null || text.toString().isBlank()) {
                return "the marked target";
            }
            return text.toString();
        } catch (Throwable ignored) {
            return "the marked target";
        }
    }

    private String staminaLine(Object pokemonEntity, String state, double stamina) {
        // The config is read once so the maximum and the segment count come from the same config.
        BridgeConfig activeConfig = config;
        double max = activeConfig.maxStamina();
        try {
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            if (pokemon != null) {
                // The Pokémon's own maximum replaces the configured one whenever it can be read.
                max = maximumStamina(pokemon);
            }
        } catch (Throwable ignored) {
            // Keep the configured maximum when the Pokémon cannot be read.
        }
        return StaminaStatusText.line(pokemonName(pokemonEntity), state, stamina, max,
                activeConfig.actionBarSegments());
    }

    private void grantTutorial(Object player, String path) {
        // Only a ServerPlayer can receive an advancement. Any other object is ignored.
        if (player instanceof ServerPlayer serverPlayer) {
            TutorialAdvancements.grantTutorial(serverPlayer, path);
        }
    }

    private void safeSendMessage(Object recipient, String text) {
        ActionFeedbackService.message(recipient, text);
    }

    private void safeSendActionBar(Object recipient, String text) {
        // The config is checked on every call, so turning the action bar off takes effect
        // immediately.
        if (config.showActionBar()) {
            ActionFeedbackService.legacyStaminaActionBar(recipient, text, 30);
        }
    }

    private void safeSendFailure(Object commandSource, String text) {
        ActionFeedbackService.failure(commandSource, text);
    }

    private Method findCompatibleOneArgMethod(Class<?> owner, String name, Object argument)
            throws NoSuchMethodException {
        return ActionReflection.compatibleOneArgMethod(owner, name, argument);
    }

    private String formatNumber(double value) {
        // Whole numbers print without a decimal point, so 3.0 gives "3".
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        // Locale.ROOT keeps '.' as the decimal mark, which the regexes rely on. For example, 2.5
        // gives "2.50" and then "2.5", and 2.999 rounds to "3.00" and then "3".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private Object invokeNoArgs(Object target, String methodName) throws Exception {
        return ActionReflection.invokeNoArgs(target, methodName);
    }

    private boolean invokeBoolean(Object target, String methodName) throws Exception {
        return ActionReflection.invokeBoolean(target, methodName);
    }

    private double invokeDouble(Object target, String methodName) throws Exception {
        return ActionReflection.invokeDouble(target, methodName);
    }
}
