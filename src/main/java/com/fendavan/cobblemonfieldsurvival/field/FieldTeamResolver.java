/*
 * Computes a trainer's efficiency for one field role from their active party. Each eligible
 * non-Dragon Pokémon yields a contribution; these are grouped by channel and discounted by rank
 * within each channel. Dragon-type members instead compete to be the single Commander provider.
 * The summed bonus, the strongest single bonus and the best Dragon value go to the commander
 * rules, which set the final Pokémon bonus. When those rules report a benefit, the chosen Dragon's
 * stamina is billed.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class FieldTeamResolver {
    private final PokemonFieldCalculator calculator = new PokemonFieldCalculator();

    public FieldTeamResult resolve(Object player, FieldRole role, long gameTime) {
        // Convenience overload that resolves with an unbounded assist range.
        return resolve(player, role, gameTime, Double.POSITIVE_INFINITY);
    }

    public FieldTeamResult resolve(Object player, FieldRole role, long gameTime, double assistRange) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        List<FieldContribution> raw = new ArrayList<>();
        List<Object> dragons = new ArrayList<>();
        try {
            for (Object pokemon : CobblemonFieldAccess.playerParty(player)) {
                try {
                    if (!PassiveEligibility.activeForTrainer(pokemon, player)) {
                        continue;
                    }
                    List<String> types = CobblemonFieldAccess.types(pokemon);
                    // Dragons are set aside before calculation, so a Dragon never adds its own
                    // role contribution. Type matching ignores case.
                    if (types.stream().anyMatch(type -> "dragon".equalsIgnoreCase(type))) {
                        dragons.add(pokemon);
                        continue;
                    }
                    FieldContribution contribution = calculator.calculate(pokemon, role, gameTime);
                    // Only contributions with positive potential and a non-empty channel enter
                    // team weighting.
                    if (contribution.potentialBeforeConditions() > 0.0D && !contribution.channel().isEmpty()) {
                        raw.add(contribution);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable error) {
            // If listing the party fails, the error is logged and the result is built from
            // whatever was gathered so far, possibly nothing.
            System.err.println("[Cobblemon Field Survival] Field team resolution failed: " + error);
        }
        Map<String, List<FieldContribution>> byType = new HashMap<>();
        for (FieldContribution contribution : raw) byType.computeIfAbsent(contribution.channel(), ignored -> new ArrayList<>()).add(contribution);
        List<FieldContribution> weighted = new ArrayList<>();
        for (List<FieldContribution> sameType : byType.values()) {
            // Each channel is ranked strongest first, and the multiplier comes from that rank. For
            // example, potentials 0.8 and 0.5 receive teamMultiplier(0) and teamMultiplier(1). A
            // non-positive multiplier drops that member entirely.
            sameType.sort(Comparator.comparingDouble(FieldContribution::potentialBeforeConditions).reversed());
            for (int index = 0; index < sameType.size(); index++) {
                double multiplier = config.teamMultiplier(index);
                if (multiplier <= 0.0D) continue;
                weighted.add(sameType.get(index).withTeamMultiplier(multiplier, config.playerContributionPerPokemonCap));
            }
        }
        double pokemonBonus = weighted.stream().mapToDouble(FieldContribution::finalBonus).sum();
        DragonProvider dragon = dragonSupport(dragons, gameTime, config);
        // Null when no contribution survived; the commander rules then see a strongest bonus of
        // zero.
        FieldContribution primary = weighted.stream().max(Comparator.comparingDouble(FieldContribution::finalBonus)).orElse(null);
        PlayerFieldEfficiencyRules.CommanderResult commander = PlayerFieldEfficiencyRules.commander(
                pokemonBonus,
                primary == null ? 0.0D : primary.finalBonus(),
                dragon.value(),
                config.playerBaseEfficiency,
                config.playerMaximumTotalEfficiency);
        // Stamina is billed only for a server player and only when the commander rules report a
        // benefit, for 20 ticks at the configured Dragon rate.
        if (commander.providesBenefit() && player instanceof ServerPlayer serverPlayer) {
            activatePokemon(serverPlayer, dragon.uuid(), 20L, config.dragonPassiveStaminaPerSecond);
        }
        pokemonBonus = commander.pokemonBonus();
        // Final efficiency adds the commander-adjusted bonus to the base, and the support
        // multiplier is reported as 1 plus the applied support.
        return new FieldTeamResult(
                role,
                config.playerBaseEfficiency,
                pokemonBonus,
                1.0D + commander.appliedSupport(),
                config.playerBaseEfficiency + pokemonBonus,
                List.copyOf(weighted));
    }

    /**
     * Picks the Dragon with the highest support value. The strict comparison keeps the earlier one
     * on ties, and if no value exceeds zero the uuid stays null with value 0. A Dragon whose
     * lookups throw is skipped.
     */
    private static DragonProvider dragonSupport(List<Object> dragons, long gameTime, FieldProgressionConfig config) {
        UUID bestUuid = null;
        double best = 0.0D;
        for (Object pokemon : dragons) {
            try {
                int level = CobblemonFieldAccess.level(pokemon);
                int friendship = CobblemonFieldAccess.friendship(pokemon);
                double fullness = FieldHungerAccess.serverRatio(pokemon);
                // Max health is floored at 1 so the ratio never divides by zero, and the ratio is
                // clamped to [0,1]; 15 of 20 HP gives 0.75.
                int maxHp = Math.max(1, CobblemonFieldAccess.maxHealth(pokemon));
                double hp = Math.max(0.0D, Math.min(1.0D, CobblemonFieldAccess.currentHealth(pokemon) / (double) maxHp));
                double stamina = PokemonStaminaAccess.ratio(pokemon);
                double support = DragonSupportRules.calculate(level, friendship, fullness, hp, stamina,
                        RestedStateAccess.isRested(pokemon, gameTime), CobblemonFieldAccess.shiny(pokemon), config);
                if (support > best) {
                    best = support;
                    bestUuid = CobblemonFieldAccess.uuid(pokemon);
                }
            } catch (Throwable ignored) {
            }
        }
        return new DragonProvider(bestUuid, best);
    }

    private record DragonProvider(UUID uuid, double value) {
    }

    private static void activatePokemon(ServerPlayer player, UUID pokemonUuid, long durationTicks, double rate) {
        try {
            // The drain class is resolved reflectively. If it cannot be loaded, billing is skipped
            // silently, while other reflective failures are logged.
            Class<?> type = Class.forName("com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain");
            type.getMethod("activatePokemon", ServerPlayer.class, UUID.class, long.class, double.class)
                    .invoke(null, player, pokemonUuid, durationTicks, rate);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException error) {
            System.err.println("[Cobblemon Field Survival] Could not bill Commander support: " + error);
        }
    }
}
