/*
 * Inspects the player's summoned party on the client through reflection, decides whether a field
 * action may start, and turns that decision into chat commands sent to the server. Party lookups
 * walk the client storage party and keep only members whose entity is in the player's current
 * level; some also skip fainted or exhausted members, or filter by entity UUID and type. Pinging a
 * block stores it in shared static state, and tunnel targeting then uses that ping as its start
 * instead of waiting for a click. With no stored ping, beginTunnelTargeting arms static targeting
 * fields and processTunnelTargeting must then be called repeatedly, since it finds clicks by
 * comparing each call's button state with the previous call's. Failures are caught and shown on
 * the action bar or printed to standard error rather than thrown to callers.
 */
package com.fendavan.cobblemonfieldsurvival.client;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ClientWheelIntegration {
    /**
     * Set after the first failed type inspection, so the stack trace is printed only once for as
     * long as the class stays loaded.
     */
    private static boolean availabilityFailureReported;
    /**
     * A non-null value means tunnel targeting is active; it holds "auto" or a Pokemon entity UUID
     * string and becomes the scope part of the tunnel command.
     */
    private static String tunnelTargetScope;
    /**
     * Width, height and mode keep these defaults only until beginTunnelTargeting overwrites them
     * with the chosen menu values.
     */
    private static int tunnelTargetWidth = 1;
    private static int tunnelTargetHeight = 2;
    private static String tunnelTargetMode = "FORWARD";
    /**
     * True until both mouse buttons are up, so the click that chose the menu entry is not taken as
     * the target click.
     */
    private static boolean tunnelAwaitingMouseRelease;
    /**
     * Button states from the previous processTunnelTargeting call, used to act only on the press
     * edge and not while a button is held.
     */
    private static boolean previousLeftMouseDown;
    private static boolean previousRightMouseDown;
    /**
     * Format is "x,y,z,FACE" with the face upper-cased, for example "10,64,-3,NORTH";
     * beginTunnelTargeting does not clear it, so later tunnel starts reuse the same ping.
     */
    private static String lastBlockPing;

    /**
     * Returns the party member, not its entity, whose entity is in the client level, matches the
     * UUID when one is given, and passes TunnelCapabilityService eligibility; returns null with no
     * player, and reflection errors go to the caller.
     */
    private static Object findContextTunnelPokemon(UUID contextPokemon) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return null;
        }
        Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
        Object instance = cobblemonClient.getField("INSTANCE").get(null);
        Object storage = invokeNoArgs(instance, "getStorage");
        Object party = invokeNoArgs(storage, "getParty");
        // A party that is not Iterable yields null, as if no member qualified.
        if (party instanceof Iterable<?> members) {
            for (Object pokemon : members) {
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity != null && invokeNoArgs(entity, "level") == mc.level
                        && (contextPokemon == null || contextPokemon.equals(invokeNoArgs(entity, "getUUID")))
                        && TunnelCapabilityService.evaluate(pokemon).eligible()) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    /**
     * A null context falls back to "any summoned Pokemon"; otherwise true only when a non-fainted
     * member's entity in the player's level has that UUID, with no stamina check, and any
     * reflection failure gives false.
     */
    private static boolean hasPokemonForContext(UUID contextPokemon) {
        if (contextPokemon == null) {
            return hasAnySummonedPokemon();
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return false;
            }
            Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClient.getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(instance, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (party instanceof Iterable<?> members) {
                Object playerLevel = invokeNoArgs(player, "level");
                for (Object pokemon : members) {
                    if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                        continue;
                    }
                    Object entity = invokeNoArgs(pokemon, "getEntity");
                    if (entity == null || invokeNoArgs(entity, "level") != playerLevel) {
                        continue;
                    }
                    Object uuid = invokeNoArgs(entity, "getUUID");
                    if (contextPokemon.equals(uuid)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Passing null as the UUID lets any qualifying member of the right type match.
     */
    private static boolean hasSummonedPokemonType(String expectedType) {
        return findSummonedPokemonOfType(null, expectedType) != null;
    }

    /**
     * True as soon as one member is not fainted, not exhausted and has an entity in the player's
     * level; a null player, a non-Iterable party or any error gives false.
     */
    private static boolean hasAnySummonedPokemon() {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return false;
            }
            Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClient.getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(instance, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (!(party instanceof Iterable<?> members)) {
                return false;
            }
            Object playerLevel = invokeNoArgs(player, "level");
            for (Object pokemon : members) {
                if (pokemon == null) {
                    continue;
                }
                if (Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity != null && invokeNoArgs(entity, "level") == playerLevel) {
                    return true;
                }
            }
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * A null UUID gives false here instead of widening the search to every member.
     */
    private static boolean isSummonedPokemonType(UUID entityUuid, String expectedType) {
        return entityUuid != null && findSummonedPokemonOfType(entityUuid, expectedType) != null;
    }

    /**
     * Returns the entity, not the party member, of the first member in party order that is
     * conscious, not exhausted, in the player's level, matches the UUID when given, and has the
     * type.
     */
    private static Object findSummonedPokemonOfType(UUID requestedEntityUuid, String expectedType) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return null;
            }
            Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClient.getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(instance, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (!(party instanceof Iterable<?> members)) {
                return null;
            }
            Object playerLevel = invokeNoArgs(player, "level");
            for (Object pokemon : members) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != playerLevel) {
                    continue;
                }
                Object entityUuid = invokeNoArgs(entity, "getUUID");
                // A null requested UUID skips this filter, so the first member of the right type
                // is returned.
                if (requestedEntityUuid != null && !requestedEntityUuid.equals(entityUuid)) {
                    continue;
                }
                if (hasPokemonType(pokemon, expectedType)) {
                    return entity;
                }
            }
            return null;
        } catch (Throwable error) {
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println("[Cobblemon Survival] Could not inspect summoned Pokemon types for radial availability.");
                error.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Compares type names ignoring case, so an expected type of "fire" matches a type named
     * "Fire"; a non-Iterable types value gives false, and reflection errors go to the caller.
     */
    private static boolean hasPokemonType(Object pokemon, String expectedType) throws Exception {
        Object typesObject = invokeNoArgs(pokemon, "getTypes");
        if (!(typesObject instanceof Iterable<?> types)) {
            return false;
        }
        for (Object type : types) {
            Object name = invokeNoArgs(type, "getName");
            if (name != null && expectedType.equalsIgnoreCase(name.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries a public field first, which includes inherited ones, then a declared field of the
     * runtime class only, made accessible, since getDeclaredField does not search superclasses.
     */
    private static Object readField(Object target, String fieldName) throws Exception {
        try {
            return target.getClass().getField(fieldName).get(target);
        } catch (NoSuchFieldException publicFieldMissing) {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        }
    }

    /**
     * Returns the first public one-parameter method of that name whose parameter accepts the
     * argument's runtime class; a null argument matches any such overload, and getMethods has no
     * fixed order, so which overload wins among several is not defined.
     */
    private static Method findCompatibleOneArgMethod(Class<?> owner, String name, Object argument)
            throws NoSuchMethodException {
        for (Method candidate : owner.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == 1
                    && (argument == null || candidate.getParameterTypes()[0].isAssignableFrom(argument.getClass()))) {
                return candidate;
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name + "(compatible argument)");
    }

    /**
     * Finds only public no-argument methods on the runtime class; an exception thrown by the
     * target arrives wrapped in InvocationTargetException.
     */
    private static Object invokeNoArgs(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }

    /**
     * Sends two commands; with a null context these are "cbs stop" and "cbsnative action all
     * idle", otherwise both carry the UUID.
     */
    private static void stopAllContext(UUID contextPokemon) {
        String scope = contextPokemon == null ? "all" : contextPokemon.toString();
        sendServerCommand("cbs stop" + (contextPokemon == null ? "" : " " + contextPokemon));
        sendServerCommand("cbsnative action " + scope + " idle");
    }

    /**
     * Casts a 64-block ray from the camera's eye and pings whichever comes first, a living entity
     * or a block face, storing block pings for later tunnel starts.
     */
    private static void pingLookedAtBlock() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Entity camera = minecraft.getCameraEntity();
            Object screen = readField(minecraft, "screen");
            // Nothing is pinged while any screen is open.
            if (camera == null || screen != null) {
                return;
            }
            Vec3 start = camera.getEyePosition(1.0F);
            Vec3 end = start.add(camera.getViewVector(1.0F).scale(64.0D));
            BlockHitResult blockHit = camera.level().clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    camera));
            double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                    ? start.distanceTo(blockHit.getLocation())
                    : Double.POSITIVE_INFINITY;
            LivingEntity entity = null;
            double entityDistance = Double.POSITIVE_INFINITY;
            // The box sweeps from the camera to the ray end and grows by one block, so every
            // entity the ray could touch is a candidate.
            AABB searchBox = camera.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0D);
            for (LivingEntity candidate : camera.level().getEntitiesOfClass(LivingEntity.class, searchBox,
                    candidateEntity -> candidateEntity != camera
                            && candidateEntity.isAlive()
                            && !candidateEntity.isRemoved()
                            && candidateEntity.isPickable())) {
                Optional<Vec3> hit =
                        candidate.getBoundingBox().inflate(0.30D).clip(start, end);
                if (hit.isEmpty()) {
                    continue;
                }
                double distance = start.distanceTo(hit.get());
                // Keeps the nearest hit within the 64-block range; a hit at exactly the current
                // best distance does not replace it.
                if (distance <= 64.0D && distance < entityDistance) {
                    entity = candidate;
                    entityDistance = distance;
                }
            }

            // A missed block has infinite distance, so any entity hit wins then; on a tie with a
            // block, the block is pinged.
            if (entity != null && entityDistance < blockDistance) {
                sendServerCommand("cbsnative pingentity " + entity.getUUID());
                return;
            }
            if (blockHit.getType() != HitResult.Type.BLOCK) {
                showClientActionBar("Look at a block or creature before pressing G to ping it.");
                return;
            }
            int x = blockHit.getBlockPos().getX();
            int y = blockHit.getBlockPos().getY();
            int z = blockHit.getBlockPos().getZ();
            Object direction = blockHit.getDirection();
            String directionName = String.valueOf(direction).toUpperCase(Locale.ROOT);
            // Saved before the command is sent, for example "10,64,-3,NORTH" for a hit on a north
            // face.
            lastBlockPing = x + "," + y + "," + z + "," + directionName;
            sendServerCommand("cbsnative ping " + x + "," + y + "," + z + "," + directionName);
        } catch (Throwable error) {
            showClientActionBar("Could not set the destination ping.");
            error.printStackTrace();
        }
    }

    /**
     * Checks that a tunnel-capable Pokemon is available and, for an explicit choice, that it
     * trusts the player; "auto" lets the server pick the Pokemon, and every path closes the
     * screen.
     */
    private static void beginOreMining(UUID contextPokemon) {
        try {
            if (!hasTunnelPokemonForContext(contextPokemon)) {
                showClientActionBar("No conscious tunnel-capable Pokemon is currently summoned.");
                Minecraft.getInstance().setScreen(null);
                return;
            }
            if (contextPokemon != null) {
                Object selected = findContextTunnelPokemon(contextPokemon);
                // When the chosen Pokemon cannot be found, the trust check is skipped and the
                // command is still sent.
                if (selected != null && !TemperTrustManager.trusted(selected)) {
                    showClientChat("This Pokemon will not obey because it does not trust you yet.");
                    showClientActionBar("The selected Pokemon does not trust you enough to mine ore.");
                    Minecraft.getInstance().setScreen(null);
                    return;
                }
            }
            String scope = contextPokemon == null ? "auto" : contextPokemon.toString();
            sendServerCommand("cbs oremine " + scope);
            Minecraft.getInstance().setScreen(null);
        } catch (Throwable error) {
            Minecraft.getInstance().setScreen(null);
            showClientActionBar("Could not start Ore Mining.");
            error.printStackTrace();
        }
    }

    /**
     * Validates the Pokemon and its trust, then either starts a tunnel at once from the stored
     * ping or arms click targeting for processTunnelTargeting.
     */
    private static void beginTunnelTargeting(UUID contextPokemon, int width, int height, String mode) {
        try {
            if (contextPokemon != null && !hasTunnelPokemonForContext(contextPokemon)) {
                showClientActionBar("That Pokemon is not available for tunnelling.");
                Minecraft.getInstance().setScreen(null);
                return;
            }
            if (contextPokemon == null && !hasTunnelPokemonForContext(null)) {
                showClientActionBar("No conscious tunnel-capable Pokemon is currently summoned.");
                Minecraft.getInstance().setScreen(null);
                return;
            }
            if (contextPokemon != null) {
                Object selected = findContextTunnelPokemon(contextPokemon);
                if (selected != null && !TemperTrustManager.trusted(selected)) {
                    showClientChat("This Pokemon will not obey because it does not trust you yet.");
                    showClientActionBar("The selected Pokemon does not trust you enough to tunnel.");
                    Minecraft.getInstance().setScreen(null);
                    return;
                }
            }

            showClientChat(
                    "Ping with G the lower-left corner of your tunnel, then select the tunnel size.");
            String selectedScope = contextPokemon == null ? "auto" : contextPokemon.toString();
            // A previous block ping is used directly as the tunnel start.
            if (lastBlockPing != null) {
                String[] ping = lastBlockPing.split(",");
                // The stored face is upper-case, so it is lowered to match the face names the
                // click path sends.
                String directionName = ping[3].toLowerCase(Locale.ROOT);
                if (!directionName.equals("up") && !directionName.equals("down")) {
                    // Builds one underscore-joined argument, for example "cbs tunnel
                    // 10_64_-3_north_auto_3_3_FORWARD".
                    sendServerCommand("cbs tunnel " + ping[0] + "_" + ping[1] + "_" + ping[2] + "_"
                            + directionName + "_" + selectedScope + "_" + width + "_" + height + "_" + mode);
                } else {
                    showClientActionBar("Tunnel needs a ping on a horizontal wall face.");
                }
                Minecraft.getInstance().setScreen(null);
                return;
            }
            tunnelTargetScope = selectedScope;
            tunnelTargetWidth = width;
            tunnelTargetHeight = height;
            tunnelTargetMode = mode;
            tunnelAwaitingMouseRelease = true;
            // These are replaced once all buttons are released, so they only matter while the
            // release wait is still pending.
            previousLeftMouseDown = mouseButtonDown(0);
            previousRightMouseDown = mouseButtonDown(1);
            Minecraft.getInstance().setScreen(null);
            // Any mode other than "FORWARD" is labelled as a staircase.
            String action = "FORWARD".equals(mode)
                    ? "Tunnel " + width + "x" + height
                    : "Straight Staircase";
            showClientActionBar(action + ": left-click the starting block on a horizontal wall face. Right-click cancels.");
        } catch (Throwable error) {
            tunnelTargetScope = null;
            Minecraft.getInstance().setScreen(null);
            System.err.println("[Cobblemon Survival] Could not enter tunnel targeting mode.");
            error.printStackTrace();
        }
    }

    /**
     * Does nothing unless targeting is armed; it ends targeting when the player is gone and on any
     * error.
     */
    private static void processTunnelTargeting() {
        if (tunnelTargetScope == null) {
            return;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object player = readField(minecraft, "player");
            Object screen = readField(minecraft, "screen");
            if (player == null) {
                tunnelTargetScope = null;
                return;
            }
            if (screen != null) {
                // Targeting pauses while any screen is open.
                return;
            }

            boolean leftMouseDown = mouseButtonDown(0);
            boolean rightMouseDown = mouseButtonDown(1);

            // Ignore clicks until all mouse buttons have been released once.
            if (tunnelAwaitingMouseRelease) {
                if (!leftMouseDown && !rightMouseDown) {
                    tunnelAwaitingMouseRelease = false;
                    previousLeftMouseDown = false;
                    previousRightMouseDown = false;
                }
                previousLeftMouseDown = leftMouseDown;
                previousRightMouseDown = rightMouseDown;
                return;
            }

            // Right-click is checked first, so pressing both buttons at once cancels.
            if (rightMouseDown && !previousRightMouseDown) {
                tunnelTargetScope = null;
                showClientActionBar("Tunnel targeting cancelled.");
                // Consume the click as a cancellation and re-arm the edge detector.
                previousRightMouseDown = true;
                return;
            }

            if (leftMouseDown && !previousLeftMouseDown) {
                Object hitResult = readField(minecraft, "hitResult");
                // The class-name suffix check accepts only block hits, since missed rays and
                // entity hits have other result classes.
                if (hitResult == null || !hitResult.getClass().getName().endsWith("BlockHitResult")) {
                    showClientActionBar("Look directly at the lower corner block of a wall.");
                } else {
                    Object blockPos = invokeNoArgs(hitResult, "getBlockPos");
                    Object direction = invokeNoArgs(hitResult, "getDirection");
                    String directionName = String.valueOf(direction).toLowerCase(Locale.ROOT);
                    if (directionName.equals("up") || directionName.equals("down")) {
                        showClientActionBar("Tunnel targeting needs a horizontal wall face, not the top or bottom of a block.");
                    } else {
                        int x = ((Number) invokeNoArgs(blockPos, "getX")).intValue();
                        int y = ((Number) invokeNoArgs(blockPos, "getY")).intValue();
                        int z = ((Number) invokeNoArgs(blockPos, "getZ")).intValue();
                        // The chosen values are copied and the scope cleared before sending, so
                        // later calls return early and one target click sends only one command.
                        String selectedScope = tunnelTargetScope;
                        int selectedWidth = tunnelTargetWidth;
                        int selectedHeight = tunnelTargetHeight;
                        String selectedMode = tunnelTargetMode;
                        tunnelTargetScope = null;
                        // Marks the attack key as not pressed so the same click is not also
                        // handled as an attack.
                        suppressAttackKeyForTargetClick(minecraft);
                        sendServerCommand("cbs tunnel " + x + "_" + y + "_" + z + "_" + directionName
                                + "_" + selectedScope + "_" + selectedWidth + "_" + selectedHeight
                                + "_" + selectedMode);
                    }
                }
            }
            // Saved only when no branch returned early, so the next call can see a new press edge.
            previousLeftMouseDown = leftMouseDown;
            previousRightMouseDown = rightMouseDown;
        } catch (Throwable error) {
            tunnelTargetScope = null;
            System.err.println("[Cobblemon Survival] Tunnel target selection failed.");
            error.printStackTrace();
        }
    }

    /**
     * Asks GLFW for the button state of the game window; button 0 is left, 1 is right, and state 1
     * is GLFW_PRESS, so this is true only while held.
     */
    private static boolean mouseButtonDown(int button) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        Object window = invokeNoArgs(minecraft, "getWindow");
        long handle = ((Number) invokeNoArgs(window, "getWindow")).longValue();
        Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
        java.lang.reflect.Method method =
                glfw.getMethod("glfwGetMouseButton", long.class, int.class);
        int state = ((Number) method.invoke(null, handle, button)).intValue();
        return state == 1;
    }

    private static void suppressAttackKeyForTargetClick(Minecraft minecraft) {
        try {
            Object options = readField(minecraft, "options");
            Object attackKey = readField(options, "keyAttack");
            attackKey.getClass().getMethod("setDown", boolean.class).invoke(attackKey, false);
        } catch (Throwable ignored) {
            // Ignored if the attack key cannot be reached.
        }
    }

    /**
     * Shows a message above the hotbar, since the second argument true selects the action bar;
     * without a player or on error it does nothing.
     */
    private static void showClientActionBar(String message) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return;
            }
            Object text = Component.literal(message);
            for (java.lang.reflect.Method method : player.getClass().getMethods()) {
                if (method.getName().equals("displayClientMessage")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isAssignableFrom(text.getClass())) {
                    method.invoke(player, text, true);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Showing the message is best-effort.
        }
    }

    /**
     * Same lookup as showClientActionBar, but false sends the message to the chat log.
     */
    private static void showClientChat(String message) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return;
            }
            Object text = Component.literal(message);
            for (java.lang.reflect.Method method : player.getClass().getMethods()) {
                if (method.getName().equals("displayClientMessage")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isAssignableFrom(text.getClass())) {
                    method.invoke(player, text, false);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Showing the message is best-effort.
        }
    }

    /**
     * Closes any open screen and sends the command without a slash; with no connection neither
     * happens.
     */
    private static void sendServerCommand(String command) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            minecraft.setScreen(null);
            connection.sendCommand(command);
        }
    }

    /**
     * For example icon("ping.png") gives the location
     * cobblemonfieldsurvival:textures/gui/ping.png.
     */
    private static ResourceLocation icon(String fileName) {
        return ResourceLocation.fromNamespaceAndPath(
                "cobblemonfieldsurvival",
                "textures/gui/" + fileName);
    }

    // ─── Colour helpers ────────────────

    private static Vector3f neutralWhite() { return new Vector3f(1.00f, 1.00f, 1.00f); }
    /**
     * Each colour helper returns a new RGB vector with components from 0 to 1, so a caller may
     * change the result without affecting later calls.
     */
    private static Vector3f neutralGray()  { return new Vector3f(0.78f, 0.78f, 0.82f); }
    private static Vector3f fireRed()      { return new Vector3f(1.00f, 0.30f, 0.22f); }
    private static Vector3f waterBlue()    { return new Vector3f(0.20f, 0.72f, 1.00f); }
    private static Vector3f grassGreen()   { return new Vector3f(0.32f, 0.95f, 0.38f); }
    private static Vector3f fairyPink()    { return new Vector3f(1.00f, 0.42f, 0.78f); }
    private static Vector3f rockBeige()    { return new Vector3f(0.86f, 0.72f, 0.48f); }
    private static Vector3f flyingBlue()   { return new Vector3f(0.52f, 0.82f, 1.00f); }
    private static Vector3f psychicPurple(){ return new Vector3f(0.72f, 0.40f, 1.00f); }
    private static Vector3f sleepLavender(){ return new Vector3f(0.72f, 0.66f, 1.00f); }
    private static Vector3f staminaYellow(){ return new Vector3f(1.00f, 0.90f, 0.28f); }
    private static Vector3f temperatureOrange() { return new Vector3f(1.00f, 0.58f, 0.22f); }
    private static Vector3f dangerRed() { return new Vector3f(1.00f, 0.20f, 0.20f); }
}
