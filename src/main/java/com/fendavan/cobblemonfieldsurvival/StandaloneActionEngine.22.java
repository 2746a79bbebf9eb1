package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionGeometry;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.ServerParticleDispatcher;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryActionController;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryScaling;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionCommandRules;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStatusRules;
import com.fendavan.cobblemonfieldsurvival.feedback.ActionFeedbackService;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StandaloneActionEngine {
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final ActionNavigation navigation = new ActionNavigation();
    private long tickCounter;

    /**
     * Purely visual. For radius 2, spread is 2.35 blocks around the block centre, 18 composter and
     * dirt particles, 11 happy-villager particles and 22 leaf particles.
     */
    private void spawnGrowthAreaEffect(Object level, int blockX, int blockY, int blockZ, int radius) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double centerX = blockX + 0.5;
        double centerY = blockY + 0.15;
        double centerZ = blockZ + 0.5;
        double spread = radius + 0.35;
        int particleScale = 8 + radius * 5;

        spawnParticles(level, "COMPOSTER", centerX, centerY + 0.35, centerZ, particleScale, spread, 0.55, spread, 0.10);
        spawnParticles(level, "HAPPY_VILLAGER", centerX, centerY + 0.75, centerZ,
                5 + radius * 3, spread, 0.45, spread, 0.06);

        // Dirt bits start within 0.45 above the centre and drift upward 0.08 to 0.16 per tick,
        // with slight sideways jitter.
        for (int i = 0; i < particleScale; i++) {
            double x = centerX + random.nextDouble(-spread, spread);
            double z = centerZ + random.nextDouble(-spread, spread);
            double y = centerY + random.nextDouble(0.0, 0.45);
            spawnBlockParticle(level, "DIRT", x, y, z,
                    random.nextDouble(-0.02, 0.02), random.nextDouble(0.08, 0.16), random.nextDouble(-0.02, 0.02));
        }

        // Leaves spawn higher, between 0.2 and 1.0, and move a bit faster than the dirt, so the
        // two layers look separate.
        for (int i = 0; i < particleScale + 4; i++) {
            double x = centerX + random.nextDouble(-spread, spread);
            double z = centerZ + random.nextDouble(-spread, spread);
            double y = centerY + random.nextDouble(0.2, 1.0);
            spawnBlockParticle(level, "OAK_LEAVES", x, y, z,
                    random.nextDouble(-0.035, 0.035), random.nextDouble(0.10, 0.20), random.nextDouble(-0.035, 0.035));
        }
    }

    private void spawnBlockParticle(Object level, String blockField,
                                    double x, double y, double z,
                                    double velocityX, double velocityY,
                                    double velocityZ) {
        // Everything is looked up by reflection and any failure is swallowed, so a missing
        // particle, block or overload just shows nothing.
        try {
            Object particleType = Class.forName("net.minecraft.core.particles.ParticleTypes")
                    .getField("BLOCK")
                    .get(null);
            Object block = Class.forName("net.minecraft.world.level.block.Blocks")
                    .getField(blockField)
                    .get(null);
            Object state = invokeNoArgs(block, "defaultBlockState");
            Class<?> optionClass = Class.forName("net.minecraft.core.particles.BlockParticleOption");
            Object option = null;
            // Picks the first public two-argument constructor that accepts the particle type and
            // the block state, whatever order getConstructors returns.
            for (Constructor<?> constructor : optionClass.getConstructors()) {
                if (constructor.getParameterCount() == 2) {
                    Class<?>[] p = constructor.getParameterTypes();
                    if (p[0].isAssignableFrom(particleType.getClass())
                            && p[1].isAssignableFrom(state.getClass())) {
                        option = constructor.newInstance(particleType, state);
                        break;
                    }
                }
            }
            // With no matching constructor there is nothing to send, so it returns quietly.
            if (option == null) {
                return;
            }
            // Only the nine-argument sendParticles whose first parameter accepts this option is
            // used, which skips other overloads with the same name.
            for (Method method : level.getClass().getMethods()) {
                if (method.getName().equals("sendParticles") && method.getParameterCount() == 9) {
                    Class<?>[] p = method.getParameterTypes();
                    if (p[0].isAssignableFrom(option.getClass())) {
                        // With a count of 0, Minecraft treats the three offsets as a motion vector
                        // scaled by the last argument, so each call emits one particle moving at
                        // the given velocity.
                        method.invoke(level, option, x, y, z, 0, velocityX, velocityY, velocityZ, 1.0);
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    void spawnParticles(Object level, String particleField, double x, double y, double z,
                        int count, double spreadX, double spreadY, double spreadZ, double speed) {
        ServerParticleDispatcher.send(level, particleField, x, y, z, count, spreadX, spreadY, spreadZ, speed);
    }

    /**
     * Navigation errors are swallowed, so a failed path request leaves the entity where it is.
     */
    void moveToEntity(Object entity, Object target, double speed) {
        try {
            navigation.moveToEntity(entity, target, speed, tickCounter, 8L);
        } catch (Throwable ignored) {
        }
    }

    void moveTo(Object entity, double x, double y, double z, double speed) {
        try {
            navigation.moveToPoint(entity, x, y, z, speed, tickCounter, 8L);
        } catch (Throwable ignored) {
        }
    }

    void stopNavigation(Object entity) {
        navigation.stop(entity);
    }

    private void teleport(Object entity, double x, double y, double z) {
        try {
            // Uses whichever three-argument teleportTo or setPos getMethods lists first. Both take
            // x, y, z.
            for (Method method : entity.getClass().getMethods()) {
                if ((method.getName().equals("teleportTo") || method.getName().equals("setPos"))
                    && method.getParameterCount() == 3) {
                    method.invoke(entity, x, y, z);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object copyStackWithCount(Object stack, int count) throws Exception {
        Object copy = invokeNoArgs(stack, "copy");
        copy.getClass().getMethod("setCount", int.class).invoke(copy, count);
        return copy;
    }

    private void shrinkStack(Object stack, int amount) {
        try {
            stack.getClass().getMethod("shrink", int.class).invoke(stack, amount);
        } catch (Throwable ignored) {
        }
    }

    /**
     * If the count can't be read, the stack is treated as holding one item.
     */
    private int stackCount(Object stack) {
        try {
            return ((Number) invokeNoArgs(stack, "getCount")).intValue();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * A null stack always counts as empty, even when isEmpty can't be called.
     */
    private boolean isEmptyStack(Object stack) {
        try {
            return stack == null || Boolean.TRUE.equals(invokeNoArgs(stack, "isEmpty"));
        } catch (Throwable ignored) {
            return stack == null;
        }
    }

    private void discard(Object entity) {
        try {
            invokeNoArgs(entity, "discard");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Spawns the item half a block above the source. On failure it only logs, and the caller still
     * sees no error.
     */
    void dropStack(Object level, Object source, Object stack) {
        try {
            Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");
            Object itemEntity = null;
            for (Constructor<?> constructor : itemEntityClass.getConstructors()) {
                Class<?>[] p = constructor.getParameterTypes();
                // Only a five-argument constructor whose first parameter accepts this level is
                // tried. The rest are position x, y, z and the stack.
                if (p.length == 5 && p[0].isAssignableFrom(level.getClass())) {
                    itemEntity = constructor.newInstance(level, x(source), y(source) + 0.5, z(source), stack);
                    break;
                }
            }
            if (itemEntity != null) {
                findCompatibleOneArgMethod(level.getClass(), "addFreshEntity", itemEntity).invoke(level, itemEntity);
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Could not drop native-action loot.");
        }
    }

    private Object findPlayer(Object server, UUID uuid) {
        try {
            Object list = invokeNoArgs(server, "getPlayerList");
            return list.getClass().getMethod("getPlayer", UUID.class).invoke(list, uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only entities sent out from this player's party can match, so a UUID of someone else's
     * Pokémon gives null.
     */
    private Object findOwnedEntity(Object player, UUID entityUuid) {
        try {
            for (Object pokemon : playerParty(player)) {
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity != null && entityUuid.equals(uuid(entity))) {
                    return entity;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private Iterable<?> playerParty(Object player) throws Exception {
        return CobblemonFieldAccess.playerParty(player);
    }

    /**
     * Type names are compared without regard to case. If getTypes isn't iterable, the result is
     * false.
     */
    private boolean hasType(Object pokemon, String expected) throws Exception {
        Object types = invokeNoArgs(pokemon, "getTypes");
        if (types instanceof Iterable<?> iterable) {
            for (Object type : iterable) {
                Object name = invokeNoArgs(type, "getName");
                if (expected.equalsIgnoreCase(String.valueOf(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object entityByUuid(Object level, UUID uuid) {
        try {
            return level.getClass().getMethod("getEntity", UUID.class).invoke(level, uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isAlive(Object entity) {
        try {
            return Boolean.TRUE.equals(invokeNoArgs(entity, "isAlive"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    Object level(Object entity) throws Exception {
        return invokeNoArgs(entity, "level");
    }

    private boolean sameLevel(Object a, Object b) throws Exception {
        return ActionNavigation.sameLevel(a, b);
    }

    private UUID uuid(Object entity) throws Exception {
        return (UUID) invokeNoArgs(entity, "getUUID");
    }

    double x(Object entity) throws Exception {
        return ActionGeometry.x(entity);
    }

    double y(Object entity) throws Exception {
        return ActionGeometry.y(entity);
    }

    double z(Object entity) throws Exception {
        return ActionGeometry.z(entity);
    }

    double distanceSquared(Object a, Object b) throws Exception {
        return ActionGeometry.distanceSquared(a, b);
    }

    private double distanceSquaredToPoint(Object a, double bx, double by, double bz) throws Exception {
        return ActionGeometry.distanceSquaredToPoint(a, bx, by, bz);
    }

    double distanceSquaredToBlock(Object a, int bx, int by, int bz) throws Exception {
        // Measures to the block's centre, e.g. block (10, 64, -3) becomes point (10.5, 64.5,
        // -2.5).
        return distanceSquaredToPoint(a, bx + 0.5, by + 0.5, bz + 0.5);
    }

    private Object blockPos(int x, int y, int z) throws Exception {
        Class<?> clazz = Class.forName("net.minecraft.core.BlockPos");
        return clazz.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    private String blockId(Object block) {
        try {
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("BLOCK")
                    .get(null);
            return String.valueOf(findCompatibleOneArgMethod(registry.getClass(), "getKey", block).invoke(registry, block));
        } catch (Throwable ignored) {
            // An empty id means the registry lookup failed.
            return "";
        }
    }

    private Object resourceLocation(String id) throws Exception {
        Class<?> clazz = Class.forName("net.minecraft.resources.ResourceLocation");
        // Prefers parse and falls back to fromNamespaceAndPath when that method doesn't exist.
        try {
            return clazz.getMethod("parse", String.class).invoke(null, id);
        } catch (NoSuchMethodException ignored) {
            // An id without a colon gets the "minecraft" namespace, so "stone" becomes
            // minecraft:stone. Splitting at most once keeps "a:b:c" as namespace "a" and path
            // "b:c".
            String[] split = id.split(":", 2);
            return clazz.getMethod("fromNamespaceAndPath", String.class, String.class)
                    .invoke(null, split.length == 2 ? split[0] : "minecraft", split.length == 2 ? split[1] : split[0]);
        }
    }

    private String dimensionId(Object level) {
        try {
            Object key = invokeNoArgs(level, "dimension");
            return String.valueOf(invokeNoArgs(key, "location"));
        } catch (Throwable ignored) {
            // Falls back to the level's own string form, so ids from different levels can still be
            // told apart.
            return String.valueOf(level);
        }
    }

    String name(Object entity) {
        try {
            Object component = invokeNoArgs(entity, "getName");
            return String.valueOf(invokeNoArgs(component, "getString"));
        } catch (Throwable ignored) {
            // Generic fallback so messages still read sensibly when the name can't be read.
            return "Pokémon";
        }
    }

    void send(Object recipient, String text) {
        ActionFeedbackService.message(recipient, text);
    }

    void grantTutorial(Object player, String path) {
        if (player instanceof ServerPlayer serverPlayer) {
            TutorialAdvancements.grantTutorial(serverPlayer, path);
        }
    }

    private void sendKey(Object recipient, String key, Object... arguments) {
        ActionFeedbackService.message(recipient, Component.translatable(key, arguments));
    }

    private void actionBar(Object recipient, String text) {
        ActionFeedbackService.actionBar(recipient, text);
    }

    void actionStatus(Object recipient, Object entity, Object pokemon, String state) {
        try {
            // Real players get the structured payload. Any other recipient gets a plain action-bar
            // line.
            if (recipient instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player,
                        new StaminaStatusPayload(name(entity), state, stamina(pokemon),
                                maximumStamina(pokemon), 30),
                        new CustomPacketPayload[0]);
                return;
            }
            // Example line: "Bulbasaur • Resting • Stamina 12.5/40.0".
            actionBar(recipient, name(entity) + " • " + state + " • Stamina "
                    + format(stamina(pokemon)) + "/" + format(maximumStamina(pokemon)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Throttled per task. The tick and state are recorded before sending, so the next check
     * compares against this update.
     */
    private void combatStatus(Object recipient, Object entity, Object pokemon,
                              StandaloneActionTasks.NativeTask task, String state) {
        if (!FieldCombatStatusRules.shouldSend(tickCounter, task.lastCombatStatusTick,
                state, task.lastCombatStatus)) {
            return;
        }
        task.lastCombatStatusTick = tickCounter;
        task.lastCombatStatus = state;
        actionStatus(recipient, entity, pokemon, state);
    }

    private static Method findCompatibleMethod(Class<?> owner, String name, Object... arguments)
            throws NoSuchMethodException {
        return ActionReflection.compatibleMethod(owner, name, arguments);
    }

    private static Method findCompatibleOneArgMethod(Class<?> owner, String name, Object argument)
            throws NoSuchMethodException {
        return ActionReflection.compatibleOneArgMethod(owner, name, argument);
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        return ActionReflection.invokeNoArgs(target, name);
    }

    private static boolean invokeBoolean(Object target, String name) throws Exception {
        return ActionReflection.invokeBoolean(target, name);
    }

    private static String normalizeAction(String action) {
        return StandaloneActionCommandRules.normalize(action);
    }

    private static String display(String action) {
        return StandaloneActionCommandRules.display(action);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator on every server locale, e.g. 12.345 becomes
     * "12.3".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private record PingTarget(String dimension, int x, int y, int z, String direction) {
    }

    private record FillBlockTask(UUID ownerUuid, UUID pokemonUuid, UUID effectTargetUuid, BlockPos place,
                                 long startedTick) {
    }

    /**
     * Hooks used by the stamina-recovery controller. Exceptions from these methods go back to the
     * controller.
     */
    private final class StaminaRecoveryRuntime implements StaminaRecoveryActionController.Runtime {
        @Override
        public StaminaRecoveryActionController.Plan plan(Object pokemon) {
            StaminaRecoveryScaling.Values values = staminaRecoveryValues(pokemon);
            return new StaminaRecoveryActionController.Plan(values.recovery(), values.cost());
        }

        @Override
        public boolean spendStamina(Object pokemon, double amount) throws Exception {
            return spend(pokemon, amount);
        }

        @Override
        public void insufficientStamina(Object player, Object entity, double cost) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to restore the team.");
        }

        /**
         * The player cooldown is committed before any feedback. If a later step throws, the
         * cooldown still holds.
         */
        @Override
        public void started(Object player, Object entity) throws Exception {
            UUID playerUuid = uuid(player);
            int cooldownTicks = ActiveCooldownConfig.get().staminaRecovery.maximumTicks();
            cooldowns.commit(ActionCooldownManager.player("stamina_recovery", playerUuid),
                    tickCounter, cooldownTicks);
            if (player instanceof ServerPlayer serverPlayer) {
                // The client is told the cooldown in seconds, converted from the same tick value
                // that was committed.
                PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                        "stamina_recovery",
                        playerUuid.toString(),
                        ActionCooldownManager.secondsFromTicks(cooldownTicks)),
                        new CustomPacketPayload[0]);
            }
            playAnimation(entity, "stamina recovery",
                    List.of("aromatherapy", "healbell", "wish", "status", "special"));
            playSound(entity, "minecraft:block.amethyst_block.resonate", 1.0F, 1.15F);
            send(player, name(entity) + " began restoring nearby Pokémon's stamina.");
        }

        @Override
        public int applyPulse(Object player, Object entity, double amount, double radius)
                throws Exception {
            // Counts only teammates whose stamina actually rose, so ones already at their cap are
            // not counted.
            int affected = 0;
            for (Object nearby : playerParty(player)) {
                // Fainted party members and ones that aren't sent out are skipped.
                if (nearby == null || invokeBoolean(nearby, "isFainted")) {
                    continue;
                }
                Object nearbyEntity = invokeNoArgs(nearby, "getEntity");
                // The healer itself is excluded. The range test uses squared distances, so radius
                // 6 allows up to 36.
                if (nearbyEntity == null
                        || !sameLevel(entity, nearbyEntity)
                        || uuid(nearbyEntity).equals(uuid(entity))
                        || distanceSquared(entity, nearbyEntity) > radius * radius) {
                    continue;
                }
                double before = PokemonStaminaAccess.current(nearby);
                PokemonStaminaAccess.set(nearby, before + amount);
                // The small margin keeps floating-point noise from counting as a gain when the
                // stored value was clamped.
                if (PokemonStaminaAccess.current(nearby) > before + 0.000000001) {
                    affected++;
                }
                // In-range teammates get the particle cue even when their stamina was already
                // full.
                spawnParticles(level(entity), "END_ROD", x(nearbyEntity),
                        y(nearbyEntity) + 0.7, z(nearbyEntity), 3, 0.25, 0.35, 0.25, 0.02);
            }
            spawnParticles(level(entity), "HAPPY_VILLAGER", x(entity), y(entity) + 0.8, z(entity),
                    6, 0.6, 0.5, 0.6, 0.03);
            // The tutorial is granted only when the pulse actually restored someone.
            if (affected > 0) {
                grantTutorial(player, "action_stamina_recovery");
            }
            return affected;
        }

        @Override
        public void completed(Object player, Object entity, double total, int affected) {
            send(player, name(entity) + " restored up to " + format(total)
                    + " stamina to " + affected + " nearby Pokémon.");
        }
    }

    private record RangedCombatSkill(String displayName, String moveName, boolean stream, String actorParticle,
                                     String targetParticle, String soundName, double knockback) {
    }

    private record MeleeCombatSkill(String displayName, String moveName, String soundName) {
    }
}
