/*
 * Shows a client-side handheld-style panel that reports field-work data for the player's Cobblemon
 * party, one selected Pokémon at a time, across six tabs. Layout is worked out in fixed 348×216
 * art space offset by left and top, then scaled about that corner by renderScale; input is mapped
 * back with virtualX and virtualY, so hit tests use the same sx and sy values as drawing. Each
 * render clears tooltipAreas, draws the model panel, the 3D model, the shell, any pressed-button
 * overlay, the party portraits, the tabs and the active tab's rows, and then shows the first
 * collected tooltip under the mouse. Clicks, keys, drags and the wheel change shared state:
 * selected, tab, three scroll offsets, the model's zoom and rotation. Opening and closing each
 * play a one-second slide, and tick swaps back to the parent screen once the closing slide ends.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.FieldMastery;
import com.fendavan.cobblemonfieldsurvival.WoodcuttingConfig;
import com.fendavan.cobblemonfieldsurvival.action.FieldActionCatalog;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerRules;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSupportCatalog;
import com.fendavan.cobblemonfieldsurvival.field.FieldTeamResult;
import com.fendavan.cobblemonfieldsurvival.field.PassiveEligibility;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Every drawing coordinate below is in art pixels plus left/top, and the whole frame is scaled
 * once in render, so layout code never multiplies by renderScale itself.
 */
public final class FielDexScreen extends Screen {
    /**
     * Size of every full-frame sprite; blitArt draws each overlay at this size from the art
     * origin, so layers line up only if their images share these dimensions.
     */
    private static final int ART_WIDTH = 348;
    private static final int ART_HEIGHT = 216;

    /**
     * Portrait grid origin and cell size in art pixels; drawParty and mouseClicked both step 22
     * pixels per row from this origin, so the spacing has to change in both places together.
     */
    private static final int FIELDEX_PORTRAIT_X = 101;
    private static final int FIELDEX_PORTRAIT_Y = 56;
    private static final int FIELDEX_PORTRAIT_WIDTH = 34;
    private static final int FIELDEX_PORTRAIT_HEIGHT = 21;
    private static final int FIELDEX_PORTRAIT_PADDING = 1;

    /**
     * Each sprite is a full-frame overlay drawn at the art origin, so the region it covers comes
     * from the image's transparent areas rather than from code coordinates.
     */
    private static final ResourceLocation BASE_TEXTURE = id("fielddex/base");
    private static final ResourceLocation MODEL_TEXTURE = id("fielddex/model_panel");
    private static final ResourceLocation INFO_TEXTURE = id("fielddex/info_screen");
    private static final ResourceLocation PARTY_TEXTURE = id("fielddex/party_grid");
    private static final ResourceLocation CLOSE_TEXTURE = id("fielddex/close_button");
    private static final ResourceLocation PREVIOUS_PAGE_TEXTURE = id("fielddex/previous_page");
    private static final ResourceLocation NEXT_PAGE_TEXTURE = id("fielddex/next_page");
    private static final ResourceLocation A_PRESSED_TEXTURE = id("fielddex/a_button_pressed");
    private static final ResourceLocation B_PRESSED_TEXTURE = id("fielddex/b_button_pressed");
    private static final ResourceLocation DPAD_UP_TEXTURE = id("fielddex/d_pad_up");
    private static final ResourceLocation DPAD_DOWN_TEXTURE = id("fielddex/d_pad_down");
    private static final ResourceLocation DPAD_LEFT_TEXTURE = id("fielddex/d_pad_left");
    private static final ResourceLocation DPAD_RIGHT_TEXTURE = id("fielddex/d_pad_right");

    /**
     * drawTabs draws the unselected strip first and then exactly one selected overlay on top of
     * it.
     */
    private static final ResourceLocation TABS_UNSELECTED_TEXTURE =
        id("fielddex/tabs_unselected");
    private static final ResourceLocation TAB_PARTY_SELECTED_TEXTURE =
        id("fielddex/tab_party_selected");
    private static final ResourceLocation TAB_STATS_SELECTED_TEXTURE =
        id("fielddex/tab_stats_selected");
    private static final ResourceLocation TAB_CARE_SELECTED_TEXTURE =
        id("fielddex/tab_care_selected");
    private static final ResourceLocation TAB_SKILLS_SELECTED_TEXTURE =
        id("fielddex/tab_skills_selected");
    private static final ResourceLocation TAB_BONUS_SELECTED_TEXTURE =
        id("fielddex/tab_bonus_selected");
    private static final ResourceLocation TAB_ACTIONS_SELECTED_TEXTURE =
        id("fielddex/tab_actions_selected");

    /**
     * The same font is used for drawing and for width measurement, so trimSmall cuts text to what
     * will really be drawn.
     */
    private static final ResourceLocation FIELDDEX_FONT = id("fielddex");

    private static final ResourceLocation OPEN_SOUND = id("fielddex_turn_on");
    private static final ResourceLocation CLOSE_SOUND = id("fielddex_turn_off");
    private static final ResourceLocation SELECT_SOUND = id("fielddex_select");

    /**
     * One second for both the open and the close slide; transitioning() ignores clicks during the
     * opening span and for the whole time after closing begins.
     */
    private static final long SLIDE_DURATION_NANOS = 1_000_000_000L;
    /**
     * Opaque ARGB colours: INK for normal text, MUTED for empty action slots, GOOD and BAD for
     * positive or negative values and for meter fills.
     */
    private static final int INK = 0xFF231B2D;
    private static final int MUTED = 0xFF756A7B;
    private static final int GOOD = 0xFF23854B;
    private static final int BAD = 0xFFC23B4A;

    /**
     * The screen that tick() restores after the closing slide ends.
     */
    private final Screen parent;
    /**
     * Non-null party members in slot order, refilled on every init; list indices match portrait
     * rows and d-pad cycling.
     */
    private final List<Pokemon> party = new ArrayList<>();
    /**
     * The Pokémon that every tab reports on; init picks the first party member when none was
     * passed in.
     */
    private Pokemon selected;
    private FielDexTab tab = FielDexTab.STATS;
    /**
     * ModelWidget takes its position and scale only when it is built, so rebuildModel creates a
     * new one after any selection, zoom or layout change.
     */
    private ModelWidget model;

    private int left;
    private int top;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * uiScale is always set to 1 by init but still multiplies every layout size; renderScale is
     * the real fit-to-window factor, kept between 0.25 and 1.
     */
    private int uiScale;
    private float renderScale = 1.0F;

    /**
     * Model hit box in layout coordinates; modelRenderY is the widget's screen Y without the
     * slide, which render puts back after each frame.
     */
    private int modelX;
    private int modelY;
    private int modelWidth;
    private int modelHeight;
    private int modelRenderY;
    /**
     * Wheel zoom factor, kept between 0.65 and 1.65 by mouseScrolled.
     */
    private float modelScale = 1.0F;
    private boolean draggingModel;

    /**
     * Set once at construction rather than in init, so a window resize, which reruns init, does
     * not restart the opening slide.
     */
    private final long openedAtNanos = System.nanoTime();
    private long closingAtNanos;
    private boolean closing;
    /**
     * init runs again on every resize, so this flag keeps the opening sound to a single play.
     */
    private boolean openingSoundPlayed;
    /**
     * Worked out once per frame so that the pose shift, the model's Y shift and the check that
     * suppresses tooltips all use the same value.
     */
    private int renderSlideOffset;
    /**
     * Index of the first visible entry on each paged tab; the page arrows move these by a whole
     * page, and each wheel notch moves them by one entry.
     */
    private int skillScroll;
    private int bonusScroll;
    private int partyScroll;
    /**
     * Button overlay drawn until pressedUntilNanos; render clears it once that time has passed.
     */
    private ResourceLocation pressedTexture;
    private long pressedUntilNanos;
    /**
     * Rebuilt every frame by the draw methods in layout coordinates; when areas overlap, render
     * shows the first one added.
     */
    private final List<TooltipArea> tooltipAreas = new ArrayList<>();

    public FielDexScreen(Screen parent, Pokemon selected) {
        super(Component.literal("FielDex"));
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    protected void init() {
        // The party is refreshed before the fallback, so a null selection becomes the first member
        // of the current party.
        refreshParty();
        if (selected == null && !party.isEmpty()) selected = party.getFirst();

        uiScale = 1;
        // Fit factor = min(1, (w−8)/348, (h−8)/216), which leaves a 4-pixel margin on each side;
        // for a 300×200 window that is min(0.839, 0.889) = 0.839. The art is never enlarged past
        // 1.
        renderScale = Math.min(1.0F,
            Math.min((width - 8.0F) / ART_WIDTH, (height - 8.0F) / ART_HEIGHT));
        renderScale = Math.max(0.25F, renderScale);

        // Centres the scaled art; for the 300-wide example it spans about 292 pixels, so left =
        // round(8/2) = 4.
        left = Math.round((width - ART_WIDTH * renderScale) / 2.0F);
        top = Math.round((height - ART_HEIGHT * renderScale) / 2.0F);

        modelX = sx(16);
        modelY = sy(26);
        modelWidth = 64 * uiScale;
        modelHeight = 64 * uiScale;

        // Content area at art (140, 59), 155×127, which holds seven 18-pixel rows (126 pixels).
        contentX = sx(140);
        contentY = sy(59);
        contentWidth = 155 * uiScale;
        contentHeight = 127 * uiScale;

        // Has to come after left, top and renderScale are set, because rebuildModel turns them
        // into the widget's screen rectangle.
        rebuildModel();
        if (!openingSoundPlayed) {
            openingSoundPlayed = true;
            playUiSound(OPEN_SOUND);
        }
    }

    /**
     * Reads the client's party storage; any Throwable is swallowed, so the list stays empty or
     * partly filled rather than stopping the screen from opening.
     */
    private void refreshParty() {
        party.clear();
        try {
            for (Pokemon pokemon : CobblemonClient.INSTANCE.getStorage().getParty().getSlots()) {
                if (pokemon != null) party.add(pokemon);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps the layout rectangle about (left, top) using renderScale and builds renderScale into
     * the model's scale; with renderScale 0.5 the 64-pixel box becomes 32 pixels, never less than
     * 1.
     */
    private void rebuildModel() {
        if (selected == null) return;
        int widgetX = left + Math.round((modelX - left) * renderScale);
        modelRenderY = top + Math.round((modelY - top) * renderScale);
        int widgetWidth = Math.max(1, Math.round(modelWidth * renderScale));
        int widgetHeight = Math.max(1, Math.round(modelHeight * renderScale));
        model = new ModelWidget(widgetX, modelRenderY, widgetWidth, widgetHeight,
            selected.asRenderablePokemon(), 1.35F * modelScale * renderScale, 25.0F, -5.0D, true, true, 15);
    }

    /**
     * Both background hooks are left empty, so no blur or menu backdrop is drawn behind the art.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    protected void renderMenuBackground(GuiGraphics g) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Mouse positions are turned into layout space, with the slide offset removed, so hover
        // checks line up with the unshifted layout values.
        double virtualMouseX = virtualX(mouseX);
        double virtualMouseY = virtualY(mouseY);
        tooltipAreas.clear();

        // Scales about (left, top) and then shifts down by the slide, so everything up to popPose
        // is drawn in layout coordinates.
        g.pose().pushPose();
        g.pose().translate(left, top, 0);
        g.pose().scale(renderScale, renderScale, 1.0F);
        g.pose().translate(-left, -top, 0);
        renderSlideOffset = slideOffset();
        g.pose().translate(0, renderSlideOffset, 0);
        super.render(g, (int) virtualMouseX, (int) virtualMouseY, partialTick);

        // The model panel is drawn and flushed before the model, and the shell layers come after
        // it, so the model sits on top of its panel and the shell frames it.
        blitArt(g, MODEL_TEXTURE);
        g.flush();
        if (model != null) {
            // Moves the widget by the slide offset, converted with renderScale, only for this draw
            // and then restores the stored Y so later frames start from the unshifted base.
            model.setY(modelRenderY + Math.round(renderSlideOffset * renderScale));
            model.render(g, (int) virtualMouseX, (int) virtualMouseY, partialTick);
            model.setY(modelRenderY);
            g.flush();
        }

        drawShell(g);
        // The pressed overlay lasts for the window set by showPressed; once that time has passed
        // the field is cleared so the check stops.
        if (pressedTexture != null && System.nanoTime() < pressedUntilNanos) {
            blitArt(g, pressedTexture);
        } else {
            pressedTexture = null;
        }
        drawParty(g, (int) virtualMouseX, (int) virtualMouseY);
        drawTabs(g, (int) virtualMouseX, (int) virtualMouseY);

        // The switch covers every tab constant, so each frame draws exactly one page of content.
        switch (tab) {
            case STATS -> drawStats(g);
            case CARE -> drawCare(g);
            case SKILLS -> drawSkills(g);
            case ACTIONS -> drawActions(g);
            case PARTY -> drawPartyPage(g);
            case BONUS -> drawBonuses(g);
        }
        // The arrows are drawn only when hasPagination reports more entries than one page holds;
        // mouseClicked checks the same condition before it accepts arrow clicks.
        if (hasPagination()) {
            blitArt(g, PREVIOUS_PAGE_TEXTURE);
            blitArt(g, NEXT_PAGE_TEXTURE);
        }
        g.pose().popPose();
        // Tooltips appear only when the panel is fully in place, and they are drawn after popPose
        // with raw mouse coordinates so they are neither scaled nor shifted.
        if (renderSlideOffset == 0) {
            for (TooltipArea area : tooltipAreas) {
                if (inside(virtualMouseX, virtualMouseY, area.x, area.y, area.width, area.height)) {
                    g.renderTooltip(font, area.lines, Optional.empty(), mouseX, mouseY);
                    break;
                }
            }
        }
    }

    /**
     * Layer order counts: the base first, then the info, party and close overlays on top of it.
     */
    private void drawShell(GuiGraphics g) {
        blitArt(g, BASE_TEXTURE);
        blitArt(g, INFO_TEXTURE);
        blitArt(g, PARTY_TEXTURE);
        blitArt(g, CLOSE_TEXTURE);
    }

    private void drawTabs(GuiGraphics g, int mouseX, int mouseY) {
        blitArt(g, TABS_UNSELECTED_TEXTURE);

        // Picks the single highlighted tab overlay; the switch has no default, so a new tab
        // constant needs a texture case here as well.
        ResourceLocation selectedTexture = switch (tab) {
            case STATS -> TAB_STATS_SELECTED_TEXTURE;
            case CARE -> TAB_CARE_SELECTED_TEXTURE;
            case SKILLS -> TAB_SKILLS_SELECTED_TEXTURE;
            case ACTIONS -> TAB_ACTIONS_SELECTED_TEXTURE;
            case PARTY -> TAB_PARTY_SELECTED_TEXTURE;
            case BONUS -> TAB_BONUS_SELECTED_TEXTURE;
        };
        blitArt(g, selectedTexture);
    }

    /**
     * The rows are in a fixed order, so the tooltip indices 1, 2, 3, 5 and 6 point at Aptitude,
     * Personality, Temper, Status and Mastery; reordering the list means updating those indices.
     */
    private void drawStats(GuiGraphics g) {
        // Null when no role scores above zero, and the Aptitude and Personality rows then show
        // "Unknown".
        FieldContribution best = bestContribution(selected);
        TemperTrustManager.Temper temper = TemperTrustManager.temper(selected);
         List<Row> rows = List.of(
            row(selected.getDisplayName(false).getString() + "  Lv. " + selected.getLevel(),
                ProfessionEngine.primaryProfession(selected, gameTime()).displayName()),
                best == null ? row("Aptitude", "Unknown")
                    : modifierRow("Aptitude", best.aptitude().display(), best.aptitude().modifier()),
                row("Personality", best == null ? "Unknown" : pretty(best.personality().name())),
                row("Temper", temper.display()),
                stateColorRow("Trust", TemperTrustManager.trusted(selected) ? "Trusted" : "Not Trusted",
                    TemperTrustManager.trusted(selected)), statusRow("Status", selected),
            row("Mastery", FieldMastery.title(selected))
        );
        drawRows(g, rows);
        rowTooltip(1, "Aptitude", "A natural modifier applied to this Pokémon's",
            "Field Skill contributions.",
            best == null ? "Current bonus: Unknown" : "Current bonus: " + best.aptitude().display());
        // Read from FieldPersonality directly instead of from best, so this tooltip is still added
        // when best is null.
        FieldPersonality personality = FieldPersonality.forPokemon(selected);
        rowTooltip(2, "Personality - " + pretty(personality.name()) + ":",
            signedPercent(personality.bonus()) + " to " + personalityRoles(personality) + ".");
        rowTooltip(3, "Temper.", "Determines whether a Pokémon obeys its owner;", "depends on Friendship.");
        rowTooltip(5, statusTooltip(selected));
        rowTooltip(6, masteryTooltip(selected));
    }

    /**
     * Rows and tooltips match by index: Care State is row 3 and Favorite Food is row 4.
     */
    private void drawCare(GuiGraphics g) {
        int hunger = FieldHungerAccess.clientCurrent(selected);
        // Clamped to 0–255 before tiering, so an out-of-range value still maps to a valid tier.
        int friendship = clamp(selected.getFriendship(), 0, 255);
        double stamina = PokemonStaminaAccess.current(selected);
        double maximum = PokemonStaminaAccess.maximum(selected);
        String food = PokemonFoodRegistry.displayName(PokemonFoodRegistry.favoriteFood(selected));
        String berry = PokemonFoodRegistry.displayName(PokemonFoodRegistry.favoriteBerry(selected));
        List<Row> rows = List.of(
            meter("Field Hunger", hunger + " / 100", hunger / 100.0D, hunger < 25),
            meter("Stamina", Math.round(stamina) + " / " + Math.round(maximum),
                stamina / Math.max(1.0D, maximum), stamina <= 0.0D),
            row("Friendship", friendship + " / 255  " + friendshipTier(friendship)),
            statusRow("Care State", selected),
            row("Favorite Food", food.isBlank() ? "None" : food),
            row("Favorite Berry", berry.isBlank() ? "None" : berry),
            meter("Health", selected.getCurrentHealth() + " / " + selected.getMaxHealth(),
                selected.getCurrentHealth() / (double) Math.max(1, selected.getMaxHealth()),
                selected.getCurrentHealth() <= 0)
        );
        drawRows(g, rows);
        rowTooltip(3, statusTooltip(selected));
        addFavoriteFoodTooltip(4);
    }
    /**
     * Builds Passive, then one row per FieldRole, then Mastery and Unique, and shows seven at a
     * time starting at skillScroll.
     */
    private void drawSkills(GuiGraphics g) {
        List<SkillEntry> skills = allSkillEntries(selected);
        List<FieldSupportCatalog.Descriptor> passives = FieldSupportCatalog.forPokemon(selected);
        List<SkillEntry> complete = new ArrayList<>();
        complete.add(new SkillEntry("Passive",
            passives.isEmpty() ? "None" : joinSupportNames(passives), null, null));
        complete.addAll(skills);
        FieldMastery.Type mastery = FieldMastery.strongest(selected);
        complete.add(new SkillEntry("Mastery",
            FieldMastery.display(mastery) + " " + FieldMastery.level(selected, mastery) + "/100", null, null));
        complete.add(new SkillEntry("Unique", uniqueCapability(selected), null, null));
        // Clamped each frame so a stale offset cannot read past the end of the list.
        skillScroll = clamp(skillScroll, 0, maximumPageStart(complete.size(), 7));
        List<Row> rows = new ArrayList<>();
        for (int i = skillScroll;
            i < Math.min(complete.size(), skillScroll + 7);
            i++) {
            SkillEntry entry = complete.get(i);
            rows.add(row(entry.label, entry.value));
        }
        drawRows(g, rows);
        // Visible row r is list entry skillScroll + r; role rows get a skill tooltip, and the
        // other rows are told apart by their label text.
        for (int row = 0; row < rows.size(); row++) {
            SkillEntry entry = complete.get(skillScroll + row);
            if (entry.role != null) rowTooltip(row, skillTooltip(entry.role, entry.contribution));
            else if ("Passive".equals(entry.label) && !passives.isEmpty())
                rowTooltip(row, supportTooltip(passives));
            else if ("Mastery".equals(entry.label))
                rowTooltip(row, masteryTooltip(selected));
            else if ("Unique".equals(entry.label) && !"None".equals(entry.value))
                rowTooltip(row, "Unique Capability", entry.value);
        }
    }

    /**
     * Fourteen fixed slots in two columns of seven: entry i goes to column i / 7 and row i % 7, so
     * i = 9 lands in column 1, row 2. Entries past the fourteenth are not drawn.
     */
    private void drawActions(GuiGraphics g) {
        List<FieldCommandCatalog.Presented> actions =
            FieldCommandCatalog.fieldDexActions(selected, party);
        int y = contentY;
        // Column width is (155 − 6) / 2 = 74 at uiScale 1, with a 2-pixel gap between the columns.
        int colW = (contentWidth - 6 * uiScale) / 2;
        for (int i = 0; i < 14; i++) {
            int col = i / 7, row = i % 7;
            int x = contentX + 2 * uiScale + col * (colW + 2 * uiScale);
            int yy = y + row * rowHeight();
            // Draws a thin vertical divider just left of each second-column cell.
            if (col == 1) g.fill(x - uiScale, yy + 2 * uiScale, x, yy + rowHeight() - 2 * uiScale, 0xFFB9B2B9);
            // Empty slots show a dash in MUTED; an action missing its partner is drawn in BAD.
            FieldCommandCatalog.Presented entry = i < actions.size() ? actions.get(i) : null;
            String value = entry == null ? "—" : entry.name();
            int maxWidth = colW - 5 * uiScale;
            drawSmallString(g, trimSmall(value, maxWidth),
                x + 2 * uiScale, yy + (rowHeight() - smallLineHeight()) / 2,
                entry == null ? MUTED
                    : entry.availability() == FieldActionCatalog.Availability.MISSING_PARTNER
                    ? BAD : INK);
            if (entry != null) addTooltip(x, yy, colW, rowHeight(), actionTooltip(entry));
        }
    }

    /**
     * Eligibility checks need the local player, so without one the page is drawn as empty rows.
     */
    private void drawPartyPage(GuiGraphics g) {
        if (minecraft == null || minecraft.player == null) {
            drawRows(g, List.of());
            return;
        }

        // Bonuses come sorted from highest to lowest and fill rows 1–4; the padding below keeps
        // Commander at row 5 and Current Passives at row 6, which is the row the passive tooltip
        // uses.
        List<FieldTeamResult> results = currentPartyBonuses();
        partyScroll = clamp(partyScroll, 0, maximumPageStart(results.size(), 4));
        int fielded = 0;
        for (Pokemon pokemon : party) {
            if (PassiveEligibility.activeForTrainer(pokemon, minecraft.player)) fielded++;
        }

        List<Row> rows = new ArrayList<>();
        rows.add(row("Currently Fielded", fielded + " / " + party.size()));
        for (int i = partyScroll; i < Math.min(results.size(), partyScroll + 4); i++) {
            FieldTeamResult result = results.get(i);
            rows.add(modifierRow(roleName(result.role()), "+" + percent(result.pokemonBonus()),
                result.pokemonBonus()));
        }
        while (rows.size() < 5) rows.add(row("—", ""));
        // Commander shows the largest dragon multiplier above 1 among the listed bonuses; 1.15
        // gives 0.15, shown as "+15%", while multipliers at or below 1 count as 0 and show
        // "Inactive".
        double command = results.stream()
            .mapToDouble(r -> Math.max(0.0D, r.dragonSupportMultiplier() - 1.0D))
            .max().orElse(0.0D);
        rows.add(command > 0.0D ? modifierRow("Commander", "+" + percent(command), command)
            : row("Commander", "Inactive"));
        String passivesValue = activePassives();
        rows.add("None".equals(passivesValue) ? row("Current Passives", passivesValue)
            : stateColorRow("Current Passives", passivesValue, true));
        drawRows(g, rows);
        List<String> passives = activePassiveList();
        if (!passives.isEmpty()) {
            List<String> passiveTooltip = new ArrayList<>();
            passiveTooltip.add("Current Passives");
            passiveTooltip.addAll(passives);
            rowTooltip(6, passiveTooltip.toArray(String[]::new));
        }
    }

    /**
     * Reads the cached team result for each role, keeps only positive bonuses and sorts them from
     * highest to lowest; drawing, pagination, clicks and scrolling each call this again.
     */
    private List<FieldTeamResult> currentPartyBonuses() {
        if (minecraft == null || minecraft.player == null) return List.of();
        List<FieldTeamResult> results = new ArrayList<>();
        for (FieldRole r : FieldRole.values()) {
            FieldTeamResult res = FieldEfficiencyCache.get(minecraft.player, r);
            if (res != null && res.pokemonBonus() > 0) results.add(res);
        }
        results.sort(Comparator.comparingDouble(FieldTeamResult::pokemonBonus).reversed());
        return results;
    }

    /**
     * Decides whether the page arrows are drawn and clickable; BONUS and PARTY rebuild their lists
     * to count them, while SKILLS uses the role count alone.
     */
    private boolean hasPagination() {
        return switch (tab) {
            case SKILLS -> FieldRole.values().length + 2 > 7;
            case PARTY -> currentPartyBonuses().size() > 4;
            case BONUS -> bonusEntries(selected, bestContribution(selected)).size() > 7;
            default -> false;
        };
    }

    private void drawBonuses(GuiGraphics g) {
        FieldContribution c = bestContribution(selected);
        List<BonusEntry> entries = bonusEntries(selected, c);

        // Clamped each frame against the current list, since entries come and go as conditions
        // change.
        bonusScroll = clamp(bonusScroll, 0, maximumPageStart(entries.size(), 7));
        List<Row> rows = new ArrayList<>();
        for (int i = bonusScroll;
            i < Math.min(entries.size(), bonusScroll + 7); i++) rows.add(entries.get(i).row());
        drawRows(g, rows);

        // Each visible row's tooltip is the one stored on the matching BonusEntry at bonusScroll +
        // row.
        for (int row = 0; row < rows.size(); row++) {
            rowTooltip(row, entries.get(bonusScroll + row).tooltip());
        }
    }

    /**
     * With a contribution, lists the strongest-skill summary and then its parts; optional bonuses
     * appear only above 0.0001, condition penalties only below 0.9999, and Trust only when it
     * differs from 1 by more than 0.0001. State flags are added after that, and an empty result
     * becomes a single "None" row.
     */
    private List<BonusEntry> bonusEntries(Pokemon pokemon, FieldContribution c) {
        List<BonusEntry> result = new ArrayList<>();
        if (c != null) {
            result.add(bonus("Strongest: " + roleName(c.role()),
                "+" + percent(c.conditionedBeforeTeam()),
                GOOD, "Strongest Field Skill",
                "The final individual contribution after all bonuses and penalties."));
            result.add(additiveBonus("Aptitude", c.aptitude().modifier(),
                "Natural aptitude applied to this Pokémon's base Field Skill contribution."));
            result.add(additiveBonus("Evolution", c.evolutionBase(),
                "The species and current evolution stage establish this Field Skill base."));
            result.add(additiveBonus("Level", c.levelBonus(),
                "Higher levels add progression to the strongest supported Field Skill."));
            result.add(additiveBonus("Rarity", c.rarityBonus(),
                "Species rarity adds a permanent Field Skill bonus."));
            if (c.shinyMultiplier() > 1.0001) result.add(multiplierBonus("Shiny", c.shinyMultiplier(),
                "Shiny Pokémon receive this multiplier after additive bonuses."));
            result.add(additiveBonus("Nature", c.natureBonus(),
                "A compatible nature improves particular kinds of field work."));
            result.add(additiveBonus("Personality", c.personalityBonus(),
                "Personality modifies the Field Skills that match its work preference."));
            result.add(additiveBonus("Friendship", c.friendshipBonus(),
                "Greater Friendship increases the Pokémon's Field Skill contribution."));
            if (c.fedBonus() > 0.0001) result.add(additiveBonus("Well Fed", c.fedBonus(),
                "Sufficient Field Hunger grants an additional care bonus."));
            if (c.healthyBonus() > 0.0001) result.add(additiveBonus("Healthy", c.healthyBonus(),
                "Full health grants an additional care bonus."));
            if (c.restedBonus() > 0.0001) result.add(additiveBonus("Rested", c.restedBonus(),
                "A completed sheltered rest grants an additional Field Skill bonus."));
            addConditionMultiplier(result, "Hungry", c.hungerMultiplier(),
                "Low Field Hunger multiplies field performance until the Pokémon is fed.");
            addConditionMultiplier(result, "Injured", c.hpMultiplier(),
                "Missing health proportionally reduces field performance.");
            addConditionMultiplier(result, "Low Stamina", c.staminaMultiplier(),
                "Low stamina proportionally reduces field performance.");
            double trust = TemperTrustManager.proficiencyModifier(pokemon);
            if (Math.abs(trust - 1.0D) > 0.0001) result.add(multiplierBonus("Trust", trust,
                "Temper and Friendship determine whether this Pokémon fully obeys its trainer."));
        }
        // When a contribution exists, hunger already shows as the Hungry multiplier row, so this
        // state row is added only when there is none.
        if (c == null && FieldHungerRules.isHungry(FieldHungerAccess.clientCurrent(pokemon),
            FieldProgressionConfig.get().hungryThreshold)) {
            result.add(stateBonus("Hungry",
                "Low Field Hunger weakens performance and slows stamina recovery until the Pokémon is fed."));
        }
        if (PokemonStaminaAccess.overdosed(pokemon)) result.add(stateBonus("Overdosed",
            "Revival and sheltered rest are required; ordinary recovery cannot clear this state."));
        if (PokemonStaminaAccess.exhausted(pokemon)) result.add(stateBonus("Exhausted",
            "The Pokémon cannot work normally and ordinary stamina recovery is disabled."));
        if (pokemon.getCurrentHealth() <= 0) result.add(stateBonus("Fainted",
            "The Pokémon cannot perform Field Actions until it is revived."));
        if (result.isEmpty()) result.add(bonus("Active Modifiers", "None", INK,
            "Active Modifiers", "No Field Skill bonus or penalty is currently available."));
        return result;
    }

    /**
     * Shows the value as a signed percent coloured by its sign; 0.12 becomes "+12%" in GOOD, and
     * −0.05 becomes "-5%" in BAD.
     */
    private static BonusEntry additiveBonus(String name, double value, String description) {
        return bonus(name, signedPercent(value), modifierColor(value), name, description,
            "Applied additively: " + signedPercent(value) + ".");
    }

    /**
     * Shows the multiplier as a change from 1; 0.75 becomes "-25%" in BAD with the note "(x0.75)".
     */
    private static BonusEntry multiplierBonus(String name, double multiplier, String description) {
        double change = multiplier - 1.0D;
        return bonus(name, signedPercent(change), modifierColor(change), name, description,
            "Current performance change: " + signedPercent(change) + " (x"
                + String.format(Locale.ROOT, "%.2f", multiplier) + ").");
    }

    /**
     * Only penalties are listed; a multiplier of 1 or above, within the 0.9999 tolerance, adds
     * nothing.
     */
    private static void addConditionMultiplier(List<BonusEntry> result, String name,
            double multiplier, String description) {
        if (multiplier < 0.9999D) result.add(multiplierBonus(name, multiplier, description));
    }

    /**
     * State flags always read "Active" in BAD.
     */
    private static BonusEntry stateBonus(String name, String description) {
        return bonus(name, "Active", BAD, name, description);
    }

    /**
     * Bonus rows never have a meter (−1), and they count as bad exactly when their colour is BAD.
     */
    private static BonusEntry bonus(String label, String value, int color,
            String... tooltip) {
        return new BonusEntry(new Row(label, value, -1.0D, color == BAD, color), tooltip);
    }

    /**
     * Always fills seven slots, padding with blank rows; labels sit on the left and values are
     * right-aligned, each trimmed to half the width minus 6, with the full text offered as a
     * tooltip over its half when it was cut.
     */
    private void drawRows(GuiGraphics g, List<Row> rows) {
        int y = contentY;
        int h = rowHeight();
        for (int i = 0; i < 7; i++) {
            Row row = i < rows.size() ? rows.get(i) : row("", "");
            int yy = y + i * h;
            // Centres the 7-pixel text in an 18-pixel row: (18 − 7) / 2 = 5, and never less than
            // 1.
            int textY = yy + Math.max(1, (h - smallLineHeight()) / 2);
            // At uiScale 1 this is 155 / 2 − 6 = 71 pixels using integer division.
            int fieldWidth = contentWidth / 2 - 6 * uiScale;
            if (!row.label.isBlank()) {
                drawSmallString(g, trimSmall(row.label, fieldWidth), contentX + 3 * uiScale, textY, INK);
                addTruncationTooltip(row.label, fieldWidth, contentX, yy, contentWidth / 2, h);
            }
            if (!row.value.isBlank()) {
                String value = trimSmall(row.value, fieldWidth);
                // Right-aligns the value: its x is the content's right edge minus 3 pixels minus
                // the trimmed text's width.
                drawSmallString(g, value, contentX + contentWidth - 3 * uiScale - smallWidth(value), textY, row.valueColor);
                addTruncationTooltip(row.value, fieldWidth, contentX + contentWidth / 2, yy, contentWidth / 2, h);
            }
            // A meter value of zero or more draws a 2-pixel track near the bottom of the row with
            // a fill inset by 1 pixel; with bw = 149 and a fraction of 0.5 the fill is (147 × 0.5)
            // = 73 pixels wide.
            if (row.meter >= 0.0D) {
                int bx = contentX + 3 * uiScale;
                int by = yy + h - 4 * uiScale;
                int bw = contentWidth - 6 * uiScale;
                g.fill(bx, by, bx + bw, by + 2 * uiScale, 0xFF7C7180);
                g.fill(bx + uiScale, by + uiScale,
                    bx + uiScale + (int) ((bw - 2 * uiScale) * clamp(row.meter, 0.0D, 1.0D)),
                    by + 2 * uiScale, row.bad ? BAD : GOOD);
            }
        }
    }

    /**
     * Six fixed slots stepping 22 art pixels; the selection art for a slot is looked up by its
     * 1-based suffix, and portraits are placed with raw art coordinates because blitPortrait adds
     * left and top itself.
     */
    private void drawParty(GuiGraphics g, int mouseX, int mouseY) {
        int startY = sy(FIELDEX_PORTRAIT_Y);
        for (int i = 0; i < 6; i++) {
            int y = startY + i * 22 * uiScale;
            Pokemon pokemon = i < party.size() ? party.get(i) : null;
            boolean chosen = pokemon == selected;
            if (chosen) {
                blitArt(g, partySelectionTexture("poke_cell_", i));
                blitArt(g, partySelectionTexture("arrow_pos_", i));
            }
            if (pokemon != null) {
                FielDexPortrait portrait = FielDexPortraits.resolve(pokemon);
                blitPortrait(g, portrait, FIELDEX_PORTRAIT_X, FIELDEX_PORTRAIT_Y + i * 22);
                // A gold star at art x 128 marks shiny Pokémon, next to their portrait.
                if (pokemon.getShiny()) g.drawString(font, "*", sx(128), sy(57 + i * 22), 0xFFFFB347, false);
            }
        }
    }

    /**
     * Checks run in order and the first match wins: close button, d-pad, A, B, page arrows, tabs,
     * portraits, then the model drag area.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are ignored while either slide is running.
        if (transitioning()) return false;
        mouseX = virtualX(mouseX);
        mouseY = virtualY(mouseY);
        if (button == 0 && inside(mouseX, mouseY, sx(332), sy(3), 13 * uiScale, 13 * uiScale)) {
            // The close button goes through onClose, which starts the slide rather than leaving at
            // once.
            onClose();
            return true;
        }
        // The d-pad is a 48-pixel square split into a 16-pixel grid; a click at local (20, 5) is
        // in the top-middle cell and means up. The centre and corner cells return false.
        if (button == 0 && inside(mouseX, mouseY, sx(24), sy(106), 48 * uiScale, 48 * uiScale)) {
            double localX = (mouseX - sx(24)) / uiScale;
            double localY = (mouseY - sy(106)) / uiScale;
            if (localY < 16 && localX >= 16 && localX < 32) {
                showPressed(DPAD_UP_TEXTURE);
                selectPartyOffset(-1);
            } else if (localY >= 32 && localX >= 16 && localX < 32) {
                showPressed(DPAD_DOWN_TEXTURE);
                selectPartyOffset(1);
            } else if (localX < 16 && localY >= 16 && localY < 32) {
                showPressed(DPAD_LEFT_TEXTURE);
                selectTabOffset(-1);
            } else if (localX >= 32 && localY >= 16 && localY < 32) {
                showPressed(DPAD_RIGHT_TEXTURE);
                selectTabOffset(1);
            } else {
                return false;
            }
            return true;
        }
        // The A button only shows its pressed art and plays the select sound.
        if (button == 0 && inside(mouseX, mouseY, sx(320), sy(106), 16 * uiScale, 16 * uiScale)) {
            showPressed(A_PRESSED_TEXTURE);
            playUiSound(SELECT_SOUND);
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, sx(320), sy(138), 16 * uiScale, 16 * uiScale)) {
            showPressed(B_PRESSED_TEXTURE);
            requestClose();
            return true;
        }
        // The left arrow covers art x 140–155 and the right arrow x 281–296, both at y 181–194.
        if (button == 0 && hasPagination() && mouseY >= sy(181) && mouseY < sy(194)
            && ((mouseX >= sx(140) && mouseX < sx(155)) || (mouseX >= sx(281) && mouseX < sx(296)))) {
            // PARTY pages hold 4 entries and the others hold 7; going back stops at 0 and going
            // forward stops at the last page start.
            int pageSize = tab == FielDexTab.PARTY ? 4 : 7;
            int maximum = switch (tab) {
                case SKILLS -> maximumPageStart(skillEntryCount(), 7);
                case PARTY -> maximumPageStart(currentPartyBonuses().size(), 4);
                case BONUS -> maximumPageStart(bonusEntries(selected, bestContribution(selected)).size(), 7);
                default -> 0;
            };
            int current = tab == FielDexTab.SKILLS ? skillScroll
                : tab == FielDexTab.BONUS ? bonusScroll : partyScroll;
            if (mouseX >= sx(140) && mouseX < sx(155)) {
                current = Math.max(0, current - pageSize);
            } else {
                current = Math.min(maximum, current + pageSize);
            }
            if (tab == FielDexTab.SKILLS) skillScroll = current;
            else if (tab == FielDexTab.BONUS) bonusScroll = current;
            else partyScroll = current;
            playUiSound(SELECT_SOUND);
            return true;
        }

        // Six tabs sit between seven edges, tab i spanning [edge i, edge i+1); x = 150 falls in
        // 135–169, which is STATS. The order must match the one in selectTabOffset.
        int[] tabEdges = {100, 135, 169, 200, 231, 262, 300};
        FielDexTab[] tabOrder = {FielDexTab.PARTY, FielDexTab.STATS, FielDexTab.CARE, FielDexTab.SKILLS,
            FielDexTab.BONUS, FielDexTab.ACTIONS};
        if (button == 0 && mouseY >= sy(29) && mouseY < sy(55)) {
            for (int i = 0; i < tabOrder.length; i++) {
                if (mouseX >= sx(tabEdges[i]) && mouseX < sx(tabEdges[i + 1])) {
                    if (tab != tabOrder[i]) {
                        tab = tabOrder[i];
                        playUiSound(SELECT_SOUND);
                    }
                    return true;
                }
            }
        }
        // Portrait hit boxes are 36×22, checked only for slots that hold a party member; this
        // check accepts any mouse button.
        int partyX = sx(FIELDEX_PORTRAIT_X);
        for (int i = 0; i < party.size(); i++) {
            if (inside(mouseX, mouseY, partyX, sy(FIELDEX_PORTRAIT_Y + i * 22),
                36 * uiScale, 22 * uiScale)) {
                if (selected != party.get(i)) {
                    selected = party.get(i);
                    // The per-Pokémon scroll offsets go back to the first page; partyScroll stays,
                    // since the party page does not depend on the selection.
                    skillScroll = 0;
                    bonusScroll = 0;
                    rebuildModel();
                    playUiSound(SELECT_SOUND);
                }
                return true;
            }
        }
        // Starting a drag here lets mouseDragged rotate the model until the button is released.
        if (button == 0 && inside(mouseX, mouseY, modelX, modelY, modelWidth, modelHeight)) {
            draggingModel = true;
            if (model != null) model.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) draggingModel = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingModel && model != null) {
            // Horizontal drag turns the model by twice the drag delta.
            model.setRotationY(model.getRotationY() + (float) dragX * 2.0F);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = virtualX(mouseX);
        mouseY = virtualY(mouseY);
        // Each wheel notch changes the zoom by 0.08, so 1.0 becomes 1.08; the rotation is saved
        // first and set again because rebuildModel makes a new widget.
        if (inside(mouseX, mouseY, modelX, modelY, modelWidth, modelHeight)) {
            modelScale = (float) clamp(modelScale + scrollY * 0.08D, 0.65D, 1.65D);
            float rotation = model == null ? 25.0F : model.getRotationY();
            rebuildModel();
            if (model != null) model.setRotationY(rotation);
            return true;
        }
        // Over the content area, scrolling down (negative scrollY) moves forward one entry and
        // scrolling up moves back one, within the same bounds the arrows use.
        if ((tab == FielDexTab.SKILLS || tab == FielDexTab.BONUS || tab == FielDexTab.PARTY)
            && inside(mouseX, mouseY, contentX, contentY, contentWidth, contentHeight)) {
            if (tab == FielDexTab.SKILLS) {
                skillScroll = clamp(skillScroll + (scrollY < 0.0D ? 1 : -1), 0,
                    maximumPageStart(skillEntryCount(), 7));
            } else if (tab == FielDexTab.BONUS) {
                bonusScroll = clamp(bonusScroll + (scrollY < 0.0D ? 1 : -1), 0,
                    maximumPageStart(bonusEntries(selected, bestContribution(selected)).size(), 7));
            } else {
                partyScroll = clamp(partyScroll + (scrollY < 0.0D ? 1 : -1), 0,
                    maximumPageStart(currentPartyBonuses().size(), 4));
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void tick() {
        super.tick();
        // The close is finished here, once the slide time has passed, rather than in requestClose.
        if (closing && System.nanoTime() - closingAtNanos >= SLIDE_DURATION_NANOS && minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Unlike clicks, keys are handled during the slides; the FielDex key and B close, the arrow
     * keys act like the d-pad, and A only plays the select sound.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (matchesFieldDexKey(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_B) {
            if (keyCode == GLFW.GLFW_KEY_B) showPressed(B_PRESSED_TEXTURE);
            requestClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            showPressed(DPAD_UP_TEXTURE);
            selectPartyOffset(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            showPressed(DPAD_DOWN_TEXTURE);
            selectPartyOffset(1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            showPressed(DPAD_LEFT_TEXTURE);
            selectTabOffset(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            showPressed(DPAD_RIGHT_TEXTURE);
            selectTabOffset(1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_A) {
            showPressed(A_PRESSED_TEXTURE);
            playUiSound(SELECT_SOUND);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }



    /**
     * Looks the key binding up by reflection; if the class or method cannot be found, linked or
     * called, the period key is used instead.
     */
    private static boolean matchesFieldDexKey(int keyCode, int scanCode) {
        try {
            Class<?> integration = Class.forName(
                "com.fendavan.cobblemonfieldsurvival.client.ClientWheelIntegration");
            return (Boolean) integration.getMethod("matchesFieldDexKey", int.class, int.class)
                .invoke(null, keyCode, scanCode);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return keyCode == GLFW.GLFW_KEY_PERIOD;
        }
    }

    /**
     * A selection not found in the party counts as index 0; floorMod wraps around, so moving −1
     * from index 0 in a party of four lands on index 3.
     */
    private void selectPartyOffset(int offset) {
        if (party.isEmpty()) return;
        int index = Math.max(0, party.indexOf(selected));
        selected = party.get(Math.floorMod(index + offset, party.size()));
        skillScroll = 0;
        bonusScroll = 0;
        rebuildModel();
        playUiSound(SELECT_SOUND);
    }

    /**
     * Same wrapping for tabs, in the order the tab strip uses; if the current tab is not found,
     * the index starts from 0.
     */
    private void selectTabOffset(int offset) {
        FielDexTab[] tabs = {FielDexTab.PARTY, FielDexTab.STATS, FielDexTab.CARE,
            FielDexTab.SKILLS, FielDexTab.BONUS, FielDexTab.ACTIONS};
        int index = 0;
        for (int i = 0; i < tabs.length; i++) if (tabs[i] == tab) index = i;
        tab = tabs[Math.floorMod(index + offset, tabs.length)];
        playUiSound(SELECT_SOUND);
    }

    private void showPressed(ResourceLocation texture) {
        pressedTexture = texture;
        // Shows the pressed overlay for 160 ms.
        pressedUntilNanos = System.nanoTime() + 160_000_000L;
    }

    /**
     * Repeated calls do nothing; the first one stamps the start time that slideOffset and tick
     * read, stops any model drag and plays the close sound.
     */
    public void requestClose() {
        if (closing) return;
        closing = true;
        closingAtNanos = System.nanoTime();
        draggingModel = false;
        playUiSound(CLOSE_SOUND);
    }

    /**
     * Escape and the close button both come here, so every way of closing uses the slide.
     */
    @Override
    public void onClose() {
        requestClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private long gameTime() {
        // Returns 0 when no level is loaded, and contribution lookups receive that value.
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
    }

    /**
     * Inverse of the render scaling about left: with left 4 and scale 0.5, screen x 54 maps to 4 +
     * 50 / 0.5 = 104.
     */
    private double virtualX(double screenX) {
        return left + (screenX - left) / renderScale;
    }

    private double virtualY(double screenY) {
        // Also removes the current slide offset, so clicks and hovers during the animation line up
        // with the shifted art.
        return top + (screenY - top) / renderScale - slideOffset();
    }


    /**
     * Converts art pixels to layout coordinates; the result is scaled later by the pose in render.
     */
    private int sx(int x) {
        return left + x * uiScale;
    }

    private int sy(int y) {
        return top + y * uiScale;
    }

    private boolean transitioning() {
        return closing || System.nanoTime() - openedAtNanos < SLIDE_DURATION_NANOS;
    }

    /**
     * Progress goes from 1 to 0 while opening and from 0 to 1 while closing, and is then cubed;
     * halfway through opening, 0.5 gives 0.125 of the full distance. The offset is applied inside
     * the scaled pose.
     */
    private int slideOffset() {
        double progress;
        if (closing) {
            progress = clamp((System.nanoTime() - closingAtNanos) / (double) SLIDE_DURATION_NANOS, 0.0D, 1.0D);
        } else {
            progress = 1.0D - clamp((System.nanoTime() - openedAtNanos) / (double) SLIDE_DURATION_NANOS,
                0.0D, 1.0D);
        }
        double eased = closing ? progress * progress * progress : progress * progress * progress;
        return (int) Math.round((height - top + 2) * eased);
    }
    /**
     * Builds the event from its id on each call and plays it as a non-positional UI sound.
     */
    private void playUiSound(ResourceLocation soundId) {
        if (minecraft == null) return;
        SoundEvent sound = SoundEvent.createVariableRangeEvent(soundId);
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0F, 0.5F));
    }

    private void blitArt(GuiGraphics g, ResourceLocation texture) {
        g.blitSprite(texture, left, top, ART_WIDTH * uiScale, ART_HEIGHT * uiScale);
    }

    /**
     * Translates to (left, top) and scales by uiScale so the portrait's position and size can be
     * given in art pixels.
     */
    private void blitPortrait(GuiGraphics g, FielDexPortrait portrait, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(left, top, 0.0F);
        g.pose().scale(uiScale, uiScale, 1.0F);
        PokemonSpriteRenderer.drawFit(g, portrait, x, y, FIELDEX_PORTRAIT_WIDTH, FIELDEX_PORTRAIT_HEIGHT,
            FIELDEX_PORTRAIT_PADDING);
        g.pose().popPose();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", path);
    }

    /**
     * Sprite names are 1-based, so slot 0 uses the suffix "1".
     */
    private static ResourceLocation partySelectionTexture(String prefix, int zeroBasedSlot) {
        return id("fielddex/" + prefix + (zeroBasedSlot + 1));
    }

    private int rowHeight() {
        return 18 * uiScale;
    }
    /**
     * Adds a tooltip only when the full text is wider than the space it was trimmed to.
     */
    private void addTruncationTooltip(String fullText, int maxWidth, int x, int y, int width,
            int height) {
        if (fullText != null && !fullText.isBlank() && smallWidth(fullText) > maxWidth) {
            addTooltip(x, y, width, height, fullText);
        }
    }

    /**
     * The tooltip covers the full width of the given content row.
     */
    private void rowTooltip(int row, String... lines) {
        addTooltip(contentX, contentY + row * rowHeight(), contentWidth, rowHeight(), lines);
    }

    /**
     * Blank or null lines are skipped, the rest are wrapped at 38 characters, and the first line
     * produced is gold while the others are gray; if nothing remains, no area is added.
     */
    private void addTooltip(int x, int y, int width, int height, String... lines) {
        List<Component> components = new ArrayList<>();
        boolean title = true;
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            for (String wrapped : wrapTooltipLine(line, 38)) {
                components.add(Component.literal(wrapped)
                    .withStyle(title ? ChatFormatting.GOLD : ChatFormatting.GRAY));
                title = false;
            }
        }
        if (!components.isEmpty()) tooltipAreas.add(new TooltipArea(x, y, width, height, components));
    }

    private void addTooltip(int x, int y, int width, int height,
            List<Component> lines) {
        if (lines == null || lines.isEmpty()) return;
        // Copies the caller's list, so later changes to it do not affect the stored area.
        tooltipAreas.add(new TooltipArea(x, y, width, height, List.copyOf(lines)));
    }

    /**
     * Builds a styled tooltip: the favourite food's hunger value multiplied by the configured
     * factor, its friendship value, then any related foods with their own values.
     */
    private void addFavoriteFoodTooltip(int row) {
        final var favorite = PokemonFoodRegistry.favoriteEntry(selected);
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Favorite Food").withStyle(ChatFormatting.GOLD));
        if (favorite == null) {
            lines.add(Component.literal("No Favorite Food assigned.")
                .withStyle(ChatFormatting.GRAY));
            addTooltip(contentX, contentY + row * rowHeight(), contentWidth, rowHeight(), lines);
            return;
        }

        final String name = PokemonFoodRegistry.displayName(favorite.item());
        lines.add(Component.literal(name).withStyle(ChatFormatting.YELLOW));
        // The hunger shown is the configured fullness times the favourite-food factor; 6 × 1.5 =
        // 9.0 is shown as "9", while 5 × 1.25 = 6.25 is shown as "6.3".
        final double hunger = favorite.fullness()
            * FieldProgressionConfig.get().favoriteFoodFullnessMultiplier;
        final String hungerText = Math.abs(hunger - Math.rint(hunger)) < 0.001D
            ? Long.toString(Math.round(hunger))
            : String.format(Locale.ROOT, "%.1f", hunger);
        lines.add(Component.literal("Field Hunger: ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal("+" + hungerText).withStyle(ChatFormatting.GREEN)));
        lines.add(Component.literal("Friendship: ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal("+" + favorite.friendship())
                .withStyle(ChatFormatting.LIGHT_PURPLE)));

        // Related foods show their raw fullness and friendship, without the favourite-food factor.
        final List<String> family = PokemonFoodRegistry.favoriteFoodFamily(selected);
        if (!family.isEmpty()) {
            lines.add(Component.empty());
            lines.add(Component.literal("Also Favored").withStyle(ChatFormatting.GOLD));
            for (String itemId : family) {
                final var entry = PokemonFoodRegistry.match(selected, itemId, false);
                Component line = Component.literal(PokemonFoodRegistry.displayName(itemId))
                    .withStyle(ChatFormatting.YELLOW);
                if (entry != null) {
                    line = line.copy()
                        .append(Component.literal("  +" + entry.fullness() + " Hunger")
                            .withStyle(ChatFormatting.GREEN))
                        .append(Component.literal("  +" + entry.friendship() + " Friendship")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                lines.add(line);
            }
            lines.add(Component.literal("Lower-tier foods retain their configured values.")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        addTooltip(contentX, contentY + row * rowHeight(), contentWidth, rowHeight(), lines);
    }

    /**
     * Greedy word wrap: text within the limit is returned as it is, runs of whitespace become
     * single spaces, and a word longer than the limit stays whole on its own line. With a limit of
     * 10, "aaaa bbbb cccc" becomes "aaaa bbbb" and "cccc".
     */
    private static List<String> wrapTooltipLine(String text, int maxCharacters) {
        if (text.length() <= maxCharacters) return List.of(text);
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (!current.isEmpty() && current.length() + 1 + word.length() > maxCharacters) {
                result.add(current.toString());
                current.setLength(0);
            }
            if (!current.isEmpty()) current.append(' ');
            current.append(word);
        }
        if (!current.isEmpty()) result.add(current.toString());
        return result;
    }

    /**
     * Half-open bounds: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private void drawSmallString(GuiGraphics g, String text, int x, int y, int color) {
        g.drawString(font, fieldDexText(text), x, y, color, false);
    }

    private Component fieldDexText(String text) {
        return Component.literal(text)
            .withStyle((UnaryOperator<Style>) style -> style.withFont(FIELDDEX_FONT));
    }

    private int smallWidth(String text) {
        return font.width(fieldDexText(text));
    }

    /**
     * Fixed text height assumed for the FielDex font; row centring and meter placement are based
     * on it.
     */
    private int smallLineHeight() {
        return 7;
    }

    /**
     * Grows a prefix one character at a time while it still fits in the width left after "..."; if
     * no character fits, only the ellipsis is returned.
     */
    private String trimSmall(String text, int width) {
        if (smallWidth(text) <= width) return text;
        String ellipsis = "...";
        int usable = Math.max(0, width - smallWidth(ellipsis));
        int end = 0;
        while (end < text.length() && smallWidth(text.substring(0, end + 1)) <= usable) end++;
        return text.substring(0, end) + ellipsis;
    }

    /**
     * The strongest positive role contribution, or null when no role scores above zero.
     */
    private FieldContribution bestContribution(Pokemon pokemon) {
        return contributions(pokemon).stream()
            .max(Comparator.comparingDouble(FieldContribution::conditionedBeforeTeam))
            .orElse(null);
    }

    /**
     * Keeps only non-null contributions above zero and sorts them from strongest to weakest.
     */
    private List<FieldContribution> contributions(Pokemon pokemon) {
        List<FieldContribution> result = new ArrayList<>();
        if (pokemon == null) return result;
        for (FieldRole role : FieldRole.values()) {
            FieldContribution c = ProfessionEngine.contribution(pokemon, role, gameTime());
            if (c != null && c.conditionedBeforeTeam() > 0.0D) result.add(c);
        }
        result.sort(Comparator.comparingDouble(FieldContribution::conditionedBeforeTeam).reversed());
        return result;
    }


    /**
     * Unlike contributions, every role is included, and roles with nothing show "+0%" with a null
     * contribution.
     */
    private List<SkillEntry> allSkillEntries(Pokemon pokemon) {
        List<SkillEntry> result = new ArrayList<>();
        if (pokemon == null) return result;
        for (FieldRole role : FieldRole.values()) {
            FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime());
            double value = contribution == null ? 0.0D : contribution.conditionedBeforeTeam();
            result.add(new SkillEntry(roleName(role), "+" + percent(value), role, contribution));
        }
        return result;
    }

    /**
     * Only the first matching condition is reported, in this priority: Overdosed, Exhausted,
     * Fainted, Hungry (below 25), then Ready.
     */
    private static String status(Pokemon pokemon) {
        if (PokemonStaminaAccess.overdosed(pokemon)) return "Overdosed";
        if (PokemonStaminaAccess.exhausted(pokemon)) return "Exhausted";
        if (pokemon.getCurrentHealth() <= 0) return "Fainted";
        int hunger = FieldHungerAccess.clientCurrent(pokemon);
        if (hunger < 25) return "Hungry";
        return "Ready";
    }

    /**
     * Tiers are 50 points wide; 120 is Friendly, and 250 or more is Best Friend.
     */
    private static String friendshipTier(int value) {
        if (value < 50) return "Distant";
        if (value < 100) return "Familiar";
        if (value < 150) return "Friendly";
        if (value < 200) return "Close";
        if (value < 250) return "Devoted";
        return "Best Friend";
    }

    /**
     * Lower-cases and turns underscores into spaces, then capitalises only the first letter;
     * "WATER_WORK" becomes "Water work".
     */
    private static String pretty(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String roleName(FieldRole role) {
        return pretty(role.name());
    }
    /**
     * Rounds to a whole percent, so 0.125 gives "13%".
     */
    private static String percent(double value) {
        return Math.round(value * 100.0D) + "%";
    }

    /**
     * Zero and positive values get a plus sign and negatives carry their own minus; −0.004 rounds
     * to "0%" with no sign.
     */
    private static String signedPercent(double value) {
        return (value >= 0.0D ? "+" : "") + percent(value);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The "No " prefix of the fallback text is what activePassiveList uses to drop Pokémon without
     * a passive.
     */
    private static String passiveSummary(Pokemon pokemon) {
        List<FieldSupportCatalog.Descriptor> descriptors =
            FieldSupportCatalog.forPokemon(pokemon);
        return descriptors.isEmpty() ? "No type passive" : joinSupportNames(descriptors);
    }

    /**
     * The first match wins: tree-chopping species, then Normal type, then Dragon type.
     */
    private static String uniqueCapability(Pokemon pokemon) {
        if (WoodcuttingConfig.isCapableSpecies(CobblemonFieldAccess.speciesId(pokemon))) {
            return "Can chop trees";
        }
        List<String> types = pokemonTypes(pokemon);
        if (types.contains("normal")) return "Slightly good at everything";
        if (types.contains("dragon")) return "Amplifies strongest skill";
        return "None";
    }

    private String activePassives() {
        List<String> values = activePassiveList();
        return values.isEmpty() ? "None" : String.join(", ", values);
    }

    /**
     * The set removes duplicate summaries and keeps party order; Pokémon are counted only when
     * eligible for the local player.
     */
    private List<String> activePassiveList() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Pokemon pokemon : party) {
            if (minecraft != null && minecraft.player != null
                && PassiveEligibility.activeForTrainer(pokemon, minecraft.player)) {
                String passive = passiveSummary(pokemon);
                if (!passive.startsWith("No ")) values.add(passive);
            }
        }
        return List.copyOf(values);
    }

    /**
     * Unlike status, this lists every active condition; the Ready line is added only when none
     * apply.
     */
    private static String[] statusTooltip(Pokemon pokemon) {
        List<String> lines = new ArrayList<>();
        lines.add("Current Status");
        if (PokemonStaminaAccess.overdosed(pokemon)) lines.add(
            "Overdosed — fainted and exhausted by excess stimulants.");
        if (PokemonStaminaAccess.exhausted(pokemon)) lines.add(
            "Exhausted — requires proper rest before normal recovery.");
        if (pokemon.getCurrentHealth() <= 0) lines.add(
            "Fainted — unable to perform field actions.");
        if (FieldHungerAccess.clientCurrent(pokemon) < 25) lines.add(
            "Hungry — weaker performance and slower stamina recovery.");
        if (lines.size() == 1) lines.add("Ready — no limiting field condition is active.");
        return lines.toArray(String[]::new);
    }

    /**
     * Builds an English list; three roles give "Mining, Farming, and Fishing", and a personality
     * covering every role reads "all Field Skills".
     */
    private static String personalityRoles(FieldPersonality personality) {
        if (personality.roles().size() == FieldRole.values().length) return "all Field Skills";
        List<String> roles = personality.roles().stream().map(FielDexScreen::roleName).toList();
        if (roles.size() == 1) return roles.getFirst();
        if (roles.size() == 2) return roles.getFirst() + " and " + roles.getLast();
        return String.join(", ", roles.subList(0, roles.size() - 1))
            + ", and " + roles.getLast();
    }

    private static String[] skillTooltip(FieldRole role, FieldContribution contribution) {
        // This switch expression has no default, so adding a FieldRole constant needs a new case
        // here before the code compiles.
        String description = switch (role) {
            case MINING -> "Improves tunnelling, ore mining, and mining-related work.";
            case LOGGING -> "Improves tree chopping speed and logging harvest quality.";
            case FARMING -> "Improves crop growth, harvesting, and farming work.";
            case FISHING -> "Improves fishing speed and the quality of fishing finds.";
            case WATER_WORK -> "Improves water-based utility and container-filling work.";
            case WARMTH -> "Improves warming actions and passive cold resistance.";
            case COOKING -> "Improves cooking speed, processing, and stamina efficiency.";
            case EXCAVATION -> "Improves digging and earth-moving field work.";
            case EXPLORATION -> "Improves scouting, Updraft, Catch Me, and exploration work.";
            case COOLING -> "Improves cooling actions and passive heat resistance.";
            case ALCHEMY -> "Improves brewing, cleansing, and alchemy-related work.";
            case ENCHANTING -> "Improves enchanting support and experience refunds.";
            case PROTECTION -> "Improves Guard and protective field support.";
            case SMITHING -> "Improves repairs, smithing, and anvil support.";
            case PRESERVATION -> "Improves food preservation and stamina restoration.";
        };
        // Lists only contributors above 0.0001; with no contribution at all, the tooltip says no
        // contributor applies.
        List<String> contributors = new ArrayList<>();
        if (contribution != null) {
            addContributor(contributors, "Evolution", contribution.evolutionBase());
            addContributor(contributors, "Level", contribution.levelBonus());
            addContributor(contributors, "Rarity", contribution.rarityBonus());
            addContributor(contributors, "Friendship", contribution.friendshipBonus());
            addContributor(contributors, "Personality", contribution.personalityBonus());
        }
        String major = contributors.isEmpty() ? "No positive contributor currently applies."
            : "Major contributors: " + String.join(", ", contributors) + ".";
        return new String[]{
            "Field Skill - " + roleName(role), description,
            "Current contribution: +" + percent(contribution == null ? 0.0D
                : contribution.conditionedBeforeTeam()),
            major
        };
    }

    private static void addContributor(List<String> values, String name, double value) {
        if (value > 0.0001D) values.add(name + " +" + percent(value));
    }

    private static String joinSupportNames(List<FieldSupportCatalog.Descriptor> descriptors) {
        return String.join(", ", descriptors.stream()
            .map(FieldSupportCatalog.Descriptor::name).toList());
    }

    private static String[] supportTooltip(List<FieldSupportCatalog.Descriptor> descriptors) {
        List<String> lines = new ArrayList<>();
        lines.add("Field Support");
        for (FieldSupportCatalog.Descriptor descriptor : descriptors) {
            lines.add(descriptor.name() + " — " + descriptor.description());
        }
        return lines.toArray(String[]::new);
    }

    /**
     * Effectiveness 1.12 shows as +12%, and a stamina multiplier of 0.9 shows as a 10% cost
     * reduction.
     */
    private static String[] masteryTooltip(Pokemon pokemon) {
        FieldMastery.Type type = FieldMastery.strongest(pokemon);
        int level = FieldMastery.level(pokemon, type);
        int effectiveness = (int) Math.round((FieldMastery.effectiveness(pokemon, type) - 1.0D) * 100.0D);
        int staminaSaved = (int) Math.round((1.0D - FieldMastery.staminaMultiplier(pokemon, type)) * 100.0D);
        return new String[]{"Field Mastery — " + FieldMastery.display(type),
            "Progress: " + level + "/100",
            "Current work effectiveness: +" + effectiveness + "%",
            "Current stamina cost reduction: " + staminaSaved + "%",
            "Mastery grows by successfully performing this work."};
    }

    /**
     * The third line depends on availability: participant, missing partner (naming the partner),
     * or plain availability.
     */
    private static String[] actionTooltip(FieldCommandCatalog.Presented entry) {
        List<String> lines = new ArrayList<>();
        lines.add(entry.name());
        lines.add(entry.description());
        if (entry.availability() == FieldActionCatalog.Availability.PARTICIPANT) {
            lines.add("This Pokémon can participate; the required partner is available.");
        } else if (entry.availability() == FieldActionCatalog.Availability.MISSING_PARTNER) {
            lines.add("Missing partner: " + entry.missingPartner() + ".");
        } else {
            lines.add("Available to this Pokémon.");
        }
        return lines.toArray(String[]::new);
    }

    /**
     * A meter value of −1 means no bar, and plain rows always draw their value in INK.
     */
    private static Row row(String label, String value) {
        return new Row(label, value, -1.0D, false, INK);
    }

    private static Row meter(String label, String value, double meter, boolean bad) {
        return new Row(label, value, meter, bad, bad ? BAD : INK);
    }

    /**
     * Values within ±0.0001 of zero count as neutral and use INK.
     */
    private static int modifierColor(double value) {
        return value < -0.0001D ? BAD : value > 0.0001D ? GOOD : INK;
    }

    /**
     * Uses the same sign thresholds as modifierColor and also marks negative modifiers as bad.
     */
    private static Row modifierRow(String label, String value, double modifier) {
        return new Row(label, value, -1.0D, modifier < -0.0001D,
            modifier < -0.0001D ? BAD : modifier > 0.0001D ? GOOD : INK);
    }

    private static Row stateColorRow(String label, String value, boolean positive) {
        return new Row(label, value, -1.0D, !positive, positive ? GOOD : BAD);
    }

    /**
     * Green only when the status is Ready; every other status is drawn in BAD.
     */
    private static Row statusRow(String label, Pokemon pokemon) {
        String value = status(pokemon);
        return stateColorRow(label, value, "Ready".equals(value));
    }
    /**
     * One row per role plus the Passive, Mastery and Unique rows that drawSkills adds.
     */
    private static int skillEntryCount() {
        return FieldRole.values().length + 3;
    }

    /**
     * Start index of the last page; 18 entries with pages of 7 give (17 / 7) × 7 = 14, and an
     * empty list gives 0.
     */
    static int maximumPageStart(int entryCount, int pageSize) {
        return entryCount <= 0 || pageSize <= 0 ? 0 : ((entryCount - 1) / pageSize) * pageSize;
    }

    /**
     * Any exception from the type lookup results in an empty list, so uniqueCapability falls
     * through to "None".
     */
    private static List<String> pokemonTypes(Pokemon pokemon) {
        try {
            return CobblemonFieldAccess.types(pokemon);
        } catch (Exception ignored) {
            return List.of();
        }
    }
    /**
     * A negative meter hides the bar, and bad turns the bar's fill BAD.
     */
    private record Row(String label, String value, double meter, boolean bad, int valueColor) {}

    /**
     * role and contribution are null for the Passive, Mastery and Unique rows, which drawSkills
     * tells apart by label.
     */
    private record SkillEntry(String label, String value, FieldRole role,
            FieldContribution contribution) {}

    private record BonusEntry(Row row, String[] tooltip) {}

    /**
     * Stored in layout coordinates and tested against the virtual mouse position in render.
     */
    private record TooltipArea(int x, int y, int width, int height,
            List<Component> lines) {}
}
