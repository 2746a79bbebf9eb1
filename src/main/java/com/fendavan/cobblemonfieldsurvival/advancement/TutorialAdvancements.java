/*
 * Awards tutorial advancements in the "cobblemonfieldsurvival" namespace by completing their
 * single "triggered" criterion. Callers pass either one of the fixed ids or a path under
 * "tutorial/". Both routes look the advancement up among the server's loaded advancements before
 * awarding it.
 */
package com.fendavan.cobblemonfieldsurvival.advancement;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TutorialAdvancements {

    public static final ResourceLocation TEMPER_REFUSAL = id("tutorial/temper_refusal");

    public static final ResourceLocation FIRST_EXHAUSTION = id("tutorial/first_exhaustion");

    public static final ResourceLocation FIELD_STATS_OPENED = id("tutorial/field_stats_opened");
    public static final ResourceLocation LOW_STAMINA = id("tutorial/low_stamina");
    public static final ResourceLocation FIRST_OVERDOSE = id("tutorial/first_overdose");
    public static final ResourceLocation ATTACK_MARKED_ENTITY = id("tutorial/attack_marked_entity");
    public static final ResourceLocation SUCCESSFUL_COOK = id("tutorial/successful_cook");
    public static final ResourceLocation WATER_SPRAY = id("tutorial/water_spray");

    /**
     * Every grant awards this criterion name, so each tutorial advancement's definition must use
     * it as its criterion key for the award to complete.
     */
    public static final String CRITERION = "triggered";

    private TutorialAdvancements() {}

    public static void grant(ServerPlayer player, ResourceLocation advancementId) {
        // Returns without effect on missing input, or when the player has no server to look
        // advancements up in.
        if (player == null || advancementId == null || player.getServer() == null) return;
        AdvancementHolder advancement = player.getServer().getAdvancements().get(advancementId);
        // An id with no loaded advancement is ignored rather than reported.
        if (advancement != null) player.getAdvancements().award(advancement, CRITERION);
    }

    public static void grantTutorial(ServerPlayer player, String path) {
        if (path == null || path.isBlank()) return;
        // For example, the path "water_spray" resolves to the same id as WATER_SPRAY.
        grant(player, id("tutorial/" + path));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", path);
    }
}
