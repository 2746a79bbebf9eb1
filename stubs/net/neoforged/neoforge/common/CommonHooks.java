// Stand-in for NeoForge: the moments the host posts game events, and the player actions that cause them.
package net.neoforged.neoforge.common;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Some hooks here also carry out the game action themselves, such as adding or removing the player
 * from the player list, destroying or placing the block and spawning fished drops, around the
 * event they post.
 */
public final class CommonHooks {
    private CommonHooks() {}

    public static void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void onLevelUnload(LevelAccessor level) {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
    }

    public static void onPlayerLogin(MinecraftServer server, ServerPlayer player) {
        server.getPlayerList().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static void onPlayerLogout(MinecraftServer server, ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().removePlayer(player);
    }

    public static void onPlayerRespawn(ServerPlayer player, boolean endConquered) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
    }

    public static void onPlayerChangedDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to));
    }

    // A player breaks a block: the break can be cancelled; otherwise the level destroys it and spawns its drops (after BlockDropsEvent).
    public static boolean onBlockBreak(ServerLevel level, BlockPos pos, ServerPlayer player) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        return level.destroyBlock(pos, !player.isCreative(), player);
    }

    // An entity places a block: placed first, then rolled back if the place event is cancelled.
    public static boolean onBlockPlace(ServerLevel level, BlockPos pos, BlockState state, Entity placer) {
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos, 3);
        // The block below is always taken as the one placed against, whereas in NeoForge it is the
        // block the placer clicked.
        BlockState placedAgainst = level.getBlockState(pos.below());
        if (!level.setBlock(pos, state, 3)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, placer)).isCanceled()) {
            snapshot.restore(3);
            return false;
        }
        return true;
    }

    // A player right-clicks an entity; a handler that cancels decides the result.
    public static InteractionResult onInteractEntity(Player player, Entity target, InteractionHand hand) {
        // The local position is the player's eye minus the target's feet position, not the point
        // on the target's box that was clicked as in NeoForge.
        Vec3 local = player.getEyePosition().subtract(target.position());
        PlayerInteractEvent.EntityInteractSpecific event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, local));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    // A player right-clicks a block with an empty hand: the block's use runs as the server's game mode calls it.
    public static InteractionResult onUseBlock(ServerPlayer player, BlockPos pos, net.minecraft.core.Direction face) {
        BlockState state = player.level().getBlockState(pos);
        // The hit is set at the block centre, and no RightClickBlock event is posted first, though
        // NeoForge posts one with the real click point before the block's use runs.
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        return state.getBlock().useWithoutItem(state, player.level(), pos, player, hit);
    }

    public static LivingIncomingDamageEvent onLivingIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
    }

    // A player reels in a catch: the drops can be edited or cancelled, then land at the player's feet.
    public static List<ItemStack> onItemFished(FishingHook hook, List<ItemStack> drops) {
        // Rod damage is always 1 here; vanilla fishing passes 2 when the hook lies on the ground.
        ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(new ArrayList<>(drops), 1, hook));
        if (event.isCanceled()) return List.of();
        Player player = event.getEntity();
        for (ItemStack stack : event.getDrops()) {
            // Drops appear at the player's position with no motion, whereas vanilla spawns them at
            // the hook and throws them toward the player.
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack));
        }
        return event.getDrops();
    }

    public static void onPlayerEnchantItem(Player player, ItemStack enchanted) {
        NeoForge.EVENT_BUS.post(new PlayerEnchantItemEvent(player, enchanted));
    }

    public static float onAnvilRepair(Player player, ItemStack left, ItemStack right, ItemStack output) {
        return NeoForge.EVENT_BUS.post(new AnvilRepairEvent(player, left, right, output)).getBreakChance();
    }

    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, state, original, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }
}
