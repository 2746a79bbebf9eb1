/*
 * Drives the client's radial Field Command wheel, one screen at a time: renderFieldCommandPage
 * reads the current page from the shared navigation stack and rebuilds an orientation-to-option
 * multimap for that page, which openWheel then shows. Selecting party members, categories, general
 * commands or providers records the choice in static fields and pushes a new page, so each later
 * page reads what earlier pages stored. Per-Pokémon and team entries are turned into enabled or
 * grayed options by checking for a sent-out entity, cooldowns, stamina and capabilities. Clicks
 * end in dispatch helpers that send field or context commands.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.fendavan.cobblemonfieldsurvival.action.FieldActionCatalog;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCategory;
import com.fendavan.cobblemonfieldsurvival.action.FieldGeneralCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClientWheelIntegration {
    private static final Orientation[] ACTION_SLOTS = {
            Orientation.NORTH, Orientation.NORTHEAST, Orientation.EAST,
            Orientation.SOUTHEAST, Orientation.SOUTH, Orientation.SOUTHWEST
    };
    private static final ResourceLocation MANAGEMENT_ICON = icon("management.png");
    private static final ResourceLocation STOP_ICON = icon("stop_task.png");
    private static final ResourceLocation BACK_ICON = icon("back.png");
    private static final ResourceLocation NEXT_ICON = icon("next.png");
    private static final ResourceLocation COMBAT_ACTIONS_ICON = icon("combat_icon.png");
    private static final ResourceLocation POKEMON_ACTIONS_ICON = icon("pokemon_moves.png");
    private static final ResourceLocation MOVEMENT_COMMANDS_ICON = icon("move.png");
    private static final ResourceLocation SYNERGY_ICON = icon("synergy_actions.png");
    private static final FieldCommandNavigation FIELD_COMMAND_NAVIGATION = new FieldCommandNavigation();
    /**
     * Pokémon chosen on the party page; categoryOption and the per-category pages read it, so it
     * has to be set before POKEMON_COMMAND is pushed and stays null until a party slot is clicked.
     */
    private static Pokemon fieldCommandPokemon;
    /**
     * Zero-based page within the current paged list, passed to FieldCommandPagination.slice by
     * every paged renderer.
     */
    private static int fieldCommandPageIndex;
    /**
     * Providers kept by providerActionOption when more than one Pokémon can run a team command;
     * renderProviderSelection reads it after PROVIDER_SELECT is pushed.
     */
    private static FieldCommandCatalog.Providers fieldCommandPendingProviders;
    /**
     * Cleared only by the party page's Close option in this class, together with the portrait
     * reset and screen close.
     */
    private static boolean fieldCommandSession;

    /**
     * Portraits are cleared before every render so slots from the previous page never keep a stale
     * image; only the party selector adds portraits again.
     */
    private static void renderFieldCommandPage() {
        RadialPokemonPortraits.clear();
        // Combat and Movement have both a per-Pokémon page and a team page; Active Skills instead
        // passes the whole set returned by activeSkillCategories.
        switch (FIELD_COMMAND_NAVIGATION.current()) {
            case PARTY -> renderPartySelector();
            case POKEMON_COMMAND -> renderPokemonCommand();
            case POKEMON_COMBAT -> renderPokemonActions(FieldCommandCategory.COMBAT, "Combat");
            case POKEMON_MOVEMENT -> renderPokemonActions(FieldCommandCategory.MOVEMENT, "Movement");
            case POKEMON_SPECIFIC -> renderPokemonActions(FieldCommandCategory.SPECIFIC, "Pokémon Actions");
            case POKEMON_CARE -> renderPokemonActions(FieldCommandCategory.CARE, "Care");
            case POKEMON_SYNERGIES -> renderPokemonActions(FieldCommandCategory.SYNERGY, "Synergies");
            case GENERAL -> renderGeneralCommand();
            case GENERAL_COMBAT -> renderGeneralProviders(Set.of(FieldCommandCategory.COMBAT), "Team Combat");
            case GENERAL_MOVEMENT -> renderGeneralProviders(Set.of(FieldCommandCategory.MOVEMENT), "Team Movement");
            case GENERAL_ACTIVE_ACTIONS -> renderGeneralProviders(FieldCommandCatalog.activeSkillCategories(), "Active Skills");
            case PROVIDER_SELECT -> renderProviderSelection();
        }
    }

    /**
     * Always fills all six party slots, so the wheel layout stays fixed even with a short party.
     */
    private static void renderPartySelector() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        List<Pokemon> party = commandPartySlots();
        for (int slot = 0; slot < 6; slot++) {
            Orientation orientation = orientation(FieldCommandLayout.PARTY_SLOTS.get(slot));
            // Indices beyond the party size and null entries both count as empty, giving a
            // disabled gray option with a no-op action and a suppressed portrait.
            Pokemon pokemon = slot < party.size() ? party.get(slot) : null;
            if (pokemon == null) {
                RadialPokemonPortraits.suppress(orientation);
                options.put(orientation, option(BACK_ICON, false, "Empty Party Slot",
                        ClientWheelIntegration::neutralGray, () -> {
                        }));
            }
            else {
                FielDexPortrait portrait = FielDexPortraits.resolve(pokemon);
                RadialPokemonPortraits.put(orientation, portrait);
                String tooltip = pokemonCommandTooltip(pokemon);
                // The portrait texture doubles as the option icon, and the click stores this
                // Pokémon before moving on to its command page.
                options.put(orientation, option(portrait.texture(), true, tooltip, ClientWheelIntegration::neutralWhite, () -> selectFieldCommandPokemon(pokemon)));
            }
        }
        // The root page has nothing to go back to, so this slot closes the wheel instead and ends
        // the session.
        options.put(orientation(FieldCommandLayout.BACK_OR_CLOSE), option(BACK_ICON, true, "Close\n§7Close the Field Command Wheel.", ClientWheelIntegration::neutralWhite, () -> {
            fieldCommandSession = false;
            RadialPokemonPortraits.clear();
            Minecraft.getInstance().setScreen(null);
        }));
        // The general page commands the fielded team as a whole, so it is enabled even when no
        // party slot was picked.
        options.put(orientation(FieldCommandLayout.GENERAL_OR_NEXT), option(MANAGEMENT_ICON, true, "General Command\n§7Command the currently fielded team.", ClientWheelIntegration::neutralWhite,
                () -> pushFieldCommandPage(FieldCommandPage.GENERAL)));
        openWheel(options, Component.literal("Field Command"));
    }

    private static void selectFieldCommandPokemon(Pokemon pokemon) {
        fieldCommandPokemon = pokemon;
        pushFieldCommandPage(FieldCommandPage.POKEMON_COMMAND);
    }

    /**
     * Category options are enabled only when a Pokémon was selected, while Stop is enabled only
     * when that Pokémon has a live entity context in this dimension.
     */
    private static void renderPokemonCommand() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        boolean active = fieldCommandContextUuid() != null;
        options.put(Orientation.NORTH, categoryOption(COMBAT_ACTIONS_ICON, "Combat", "Combat commands available to this Pokémon.", FieldCommandPage.POKEMON_COMBAT));
        options.put(Orientation.SOUTH, categoryOption(MOVEMENT_COMMANDS_ICON, "Movement", "Movement and traversal commands.", FieldCommandPage.POKEMON_MOVEMENT));
        options.put(Orientation.NORTHEAST, categoryOption(POKEMON_ACTIONS_ICON, "Pokémon Actions", "Type, species, and profession field actions.", FieldCommandPage.POKEMON_SPECIFIC));
        options.put(Orientation.SOUTHEAST, categoryOption(MANAGEMENT_ICON, "Care", "Eating, sleeping, waking, and stopping.", FieldCommandPage.POKEMON_CARE));
        options.put(Orientation.SOUTHWEST, categoryOption(SYNERGY_ICON, "Synergies", "Team actions this Pokémon can participate in.", FieldCommandPage.POKEMON_SYNERGIES));
        options.put(Orientation.NORTHWEST, option(STOP_ICON, active,
                active ? "Stop All Actions\n§7Stop this Pokémon's current field actions." : "Stop All Actions\n§7Requires this Pokémon to be sent out in this dimension.",
                active ? ClientWheelIntegration::dangerRed : ClientWheelIntegration::neutralGray, () -> {
            // The context is looked up again at click time rather than captured, so a Pokémon
            // recalled after the wheel opened sends nothing.
            UUID context = fieldCommandContextUuid();
            if (context != null) {
                stopAllContext(context);
            }
        }));
        addBack(options);
        // East is filled with a disabled Next placeholder because this page never has more
        // entries.
        options.put(Orientation.EAST, option(NEXT_ICON, false, "Next Page\n§7No additional command page.", ClientWheelIntegration::neutralGray, () -> {
        }));
        openWheel(options, Component.literal(fieldCommandPokemon == null ? "Pokémon Command" : previewPokemonName(fieldCommandPokemon) + " Commands"));
    }

    /**
     * Tooltips use a name line followed by a gray description line, the same layout the other
     * options use.
     */
    private static InteractWheelOption categoryOption(ResourceLocation icon, String name, String description, FieldCommandPage page) {
        return option(icon, fieldCommandPokemon != null, name + "\n§7" + description, ClientWheelIntegration::neutralWhite, () -> pushFieldCommandPage(page));
    }

    private static void renderPokemonActions(FieldCommandCategory category, String title) {
        // Synergies are judged against fielded, action-capable partners, while the other
        // categories check eligibility against the whole party.
        Iterable<?> eligibilityParty = category == FieldCommandCategory.SYNERGY ? actionCapableFieldedCommandPokemon() : commandPartySlots();
        List<FieldCommandCatalog.Presented> entries = FieldCommandCatalog.forPokemon(fieldCommandPokemon, eligibilityParty, category);
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        // Only the current page of entries is placed, and each one goes into the layout's action
        // slot with the same index.
        List<FieldCommandCatalog.Presented> page = FieldCommandPagination.slice(entries, fieldCommandPageIndex);
        for (int index = 0; index < page.size(); index++) {
            FieldCommandCatalog.Presented entry = page.get(index);
            options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)), commandOption(entry, fieldCommandPokemon));
        }
        addBack(options);
        // addNext is given the full entry count rather than the number shown on this page.
        addNext(options, entries.size());
        openWheel(options, Component.literal(pageTitle(title, entries.size())));
    }

    private static void renderGeneralCommand() {
        List<FieldGeneralCommandCatalog.Entry> entries = FieldGeneralCommandCatalog.entries();
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        List<FieldGeneralCommandCatalog.Entry> page = FieldCommandPagination.slice(entries, fieldCommandPageIndex);
        // Every general entry shares one enabled state: with no fielded Pokémon all of them are
        // grayed and disabled together.
        boolean team = !fieldedCommandPokemon().isEmpty();
        for (int index = 0; index < page.size(); index++) {
            FieldGeneralCommandCatalog.Entry entry = page.get(index);
            options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)),
                    option(icon(entry.icon()), team, entry.name() + "\n§7" + entry.description(),
                            team ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray,
                            () -> dispatchGeneralCommand(entry.target())));
        }
        addBack(options);
        addNext(options, entries.size());
        openWheel(options, Component.literal(pageTitle("General Command", entries.size())));
    }

    /**
     * Eat, Sleep, Wake and Stop run at once; the three page targets only push a team page with
     * more options.
     */
    private static void dispatchGeneralCommand(FieldGeneralCommandCatalog.Target target) {
        switch (target) {
            // A null context sends the action without a specific Pokémon, as Wake and Stop All
            // also do below.
            case EAT -> executeStandaloneAction("EAT", null);
            case SLEEP -> restFieldedCommandPokemon();
            case WAKE -> sendContextCommand("cbs wake", null);
            case COMBAT_PAGE -> pushFieldCommandPage(FieldCommandPage.GENERAL_COMBAT);
            case MOVEMENT_PAGE -> pushFieldCommandPage(FieldCommandPage.GENERAL_MOVEMENT);
            case STOP_ALL -> stopAllContext(null);
            case ACTIVE_PAGE -> pushFieldCommandPage(FieldCommandPage.GENERAL_ACTIVE_ACTIONS);
        }
    }

    /**
     * Rest is sent one Pokémon at a time, each with its own entity context; fielded Pokémon whose
     * entity UUID cannot be resolved are skipped.
     */
    private static void restFieldedCommandPokemon() {
        for (Pokemon pokemon : fieldedCommandPokemon()) {
            UUID context = entityUuid(pokemon);
            if (context != null) {
                sendContextCommand("cbs rest", context);
            }
        }
    }

    /**
     * aggregate groups commands by descriptor with the fielded Pokémon able to provide each, so
     * one option can stand for several providers.
     */
    private static void renderGeneralProviders(Set<FieldCommandCategory> categories, String title) {
        List<Pokemon> fielded = fieldedCommandPokemon();
        List<Pokemon> actionCapable = actionCapableFieldedCommandPokemon();
        List<FieldCommandCatalog.Providers> entries = FieldCommandCatalog.aggregate(fielded, actionCapable, categories);
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        List<FieldCommandCatalog.Providers> page = FieldCommandPagination.slice(entries, fieldCommandPageIndex);
        for (int index = 0; index < page.size(); index++) {
            FieldCommandCatalog.Providers entry = page.get(index);
            options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)), providerActionOption(entry));
        }
        addBack(options);
        addNext(options, entries.size());
        openWheel(options, Component.literal(pageTitle(title, entries.size())));
    }

    private static InteractWheelOption providerActionOption(FieldCommandCatalog.Providers entry) {
        // A provider stays only if its entity resolves and the command passes every live check for
        // it, cooldown included.
        FieldCommandCatalog.Providers available = FieldCommandCatalog.retainProviders(entry, provider -> {
            Pokemon pokemon = (Pokemon) provider;
            UUID context = entityUuid(pokemon);
            return context != null && commandCurrentlyAvailable(entry.descriptor(), context, pokemon);
        });
        // When none are available the tooltip still names every provider, so the player can see
        // who would run the command once it is ready.
        List<Object> displayedProviders = available.pokemon().isEmpty() ? entry.pokemon() : available.pokemon();
        // Names the first provider and counts the others; three providers show the first name
        // followed by "+2".
        String providers = displayedProviders.isEmpty() ? "No provider"
                : previewPokemonName(displayedProviders.getFirst()) + (displayedProviders.size() > 1 ? " +" + (displayedProviders.size() - 1) : "");
        boolean enabled = !available.pokemon().isEmpty();
        StringBuilder tooltip = new StringBuilder(entry.descriptor().name())
                .append("\n§7").append(entry.descriptor().description())
                .append("\n§bProvider: ").append(providers);
        if (!enabled) {
            // Providers with no cooldown are dropped, so the tooltip shows the soonest wait among
            // all providers; if every cooldown is zero, the command is unavailable for another
            // reason.
            long cooldown = entry.pokemon().stream()
                    .map(Pokemon.class::cast)
                    .mapToLong(pokemon -> fieldCommandCooldownSeconds(entry.descriptor(), pokemon, entityUuid(pokemon)))
                    .filter(seconds -> seconds > 0L)
                    .min()
                    .orElse(0L);
            tooltip.append(cooldown > 0L ? "\n§cReady in " + formatCooldown(cooldown) + "." : "\n§cCurrently unavailable.");
        }
        else {
            tooltip.append("\n§aReady");
        }
        return option(icon(entry.descriptor().icon()), enabled, tooltip.toString(),
                enabled ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray, () -> {
                    if (!enabled) {
                        return;
                    }
                    // With one ready provider the command is sent straight away; with several, the
                    // ready set is stored and the player picks one on the next page.
                    if (available.pokemon().size() == 1) {
                        dispatchFieldCommand(entry.descriptor(), (Pokemon) available.pokemon().getFirst());
                    } else {
                        fieldCommandPendingProviders = available;
                        pushFieldCommandPage(FieldCommandPage.PROVIDER_SELECT);
                    }
                });
    }

    /**
     * At most six providers are shown; any more are left out, since this page adds no Next option.
     */
    private static void renderProviderSelection() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        // If no providers were stored, the page holds only the Back option.
        if (fieldCommandPendingProviders != null) {
            List<Object> providers = fieldCommandPendingProviders.pokemon();
            for (int index = 0; index < Math.min(6, providers.size()); index++) {
                Pokemon pokemon = (Pokemon) providers.get(index);
                options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)), option(icon(fieldCommandPendingProviders.descriptor().icon()), true,
                        previewPokemonName(pokemon) + "\n§7Use " + fieldCommandPendingProviders.descriptor().name() + ".",
                        ClientWheelIntegration::neutralWhite, () -> dispatchFieldCommand(fieldCommandPendingProviders.descriptor(), pokemon)));
            }
        }
        addBack(options);
        openWheel(options, Component.literal("Choose Pokémon"));
    }

    /**
     * A missing partner, a missing entity or a failed live check each disable the option; the
     * tooltip shows only the first reason that applies.
     */
    private static InteractWheelOption commandOption(FieldCommandCatalog.Presented entry, Pokemon pokemon) {
        UUID context = entityUuid(pokemon);
        long cooldown = fieldCommandCooldownSeconds(entry.descriptor(), pokemon, context);
        boolean enabled = context != null && entry.availability() != FieldActionCatalog.Availability.MISSING_PARTNER
                && commandCurrentlyAvailable(entry.descriptor(), context, pokemon);
        StringBuilder tooltip = new StringBuilder(entry.name())
                .append("\n§7").append(entry.description());
        // Web Wall is the only entry given an extra preview line for its Pokémon.
        if ("web_wall".equals(entry.id())) {
            tooltip.append(webWallPreview(pokemon));
        }
        // Checks run from most to least basic: a missing partner first, then no entity, then a
        // cooldown, then any other failure. A Pokémon on a 30-second cooldown that is sent out
        // shows the cooldown line, not "Currently unavailable".
        if (entry.availability() == FieldActionCatalog.Availability.MISSING_PARTNER) {
            tooltip.append("\n§cMissing: ").append(entry.missingPartner());
        }
        else if (context == null) {
            tooltip.append("\n§cPokémon must be sent out in this dimension.");
        }
        else if (cooldown > 0L) {
            tooltip.append("\n§cReady in ").append(formatCooldown(cooldown)).append('.');
        }
        else if (!enabled) {
            tooltip.append("\n§cCurrently unavailable.");
        }
        else {
            tooltip.append("\n§aReady");
        }
        return option(icon(entry.descriptor().icon()), enabled, tooltip.toString(),
                enabled ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray,
                () -> dispatchFieldCommand(entry.descriptor(), pokemon));
    }

    /**
     * Fainted or null Pokémon always fail; the stamina check then blocks every category except
     * Care.
     */
    private static boolean commandCurrentlyAvailable(FieldCommandCatalog.Descriptor descriptor, UUID context, Pokemon pokemon) {
        if (pokemon == null || pokemon.isFainted()) return false;
        // Exhausted Pokémon may still use care commands (eat, rest, wake).
        if (PokemonStaminaAccess.exhausted(pokemon) && descriptor.category() != FieldCommandCategory.CARE) return false;
        // The cooldown is checked here as well, so callers that skip their own cooldown lookup,
        // such as the provider filter, still reject cooling commands.
        if (fieldCommandCooldownSeconds(descriptor, pokemon, context) > 0L) return false;
        String route = descriptor.route();
        // Routes with the "standalone:" prefix are checked by the text after it, so "standalone:X"
        // is checked as action "X" for this context.
        if (route.startsWith("standalone:")) {
            return isStandaloneActionAvailableForContext(route.substring("standalone:".length()), context);
        }
        // Web Wall needs the web-building capability and a cobweb wall cooldown of exactly zero on
        // top of the shared checks.
        if ("web_wall".equals(descriptor.id())) {
            return hasCapabilityForContext(context, FieldCapability.BUILD_WEBS)
                    && cobwebWallCooldownSeconds(pokemon) == 0L;
        }
        // All other commands need only a Pokémon linked to the context.
        return hasPokemonForContext(context);
    }

}
