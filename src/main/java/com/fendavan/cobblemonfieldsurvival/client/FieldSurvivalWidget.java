/*
 * Renders a fixed-size, read-only panel that sums up one Pokemon's field-survival state:
 * profession, aptitude, personality, temper and trust, stamina status, friendship tier, mastery,
 * type passive, favorite food, Dragon team support and its two strongest field skills. On every
 * frame renderWidget recomputes each value from the Pokemon, ProfessionEngine contributions and
 * the config singletons. It draws the text at 0.75 scale while moving a running y cursor in scaled
 * units, and the hover tests map each row back to screen pixels. Reflection reads type names, the
 * client party storage and sleep memory; when it fails, a row is hidden or a default value is
 * used. A back button drawn in screen space runs the supplied callback when left-clicked.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.BridgeConfig;
import com.fendavan.cobblemonfieldsurvival.FieldMastery;
import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.WoodcuttingConfig;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.DragonSupportRules;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.PassiveEligibility;
import com.fendavan.cobblemonfieldsurvival.field.PassiveValueRules;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionType;
import com.fendavan.cobblemonfieldsurvival.field.RestedTracker;
import com.fendavan.cobblemonfieldsurvival.field.SurvivalStatusRules;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Compact Field Survival summary panel for a selected Pokemon. */
public final class FieldSurvivalWidget extends AbstractWidget {
    /**
     * Panel size in screen pixels. These values go to the superclass, so the width and height
     * fields, the background fill and every hover bound follow them.
     */
    public static final int WIDTH = 134;
    public static final int HEIGHT = 148;

    /**
     * Loaded once when the class initializes and shared by every panel instance. It supplies the
     * rest recovery rate used for the ETA text and the campfire scan radius used by
     * hasValidClientCamp.
     */
    private static final BridgeConfig SURVIVAL_CONFIG = BridgeConfig.load();

    /**
     * Every value the panel shows is derived from this Pokemon again on each frame; the widget
     * caches nothing between frames.
     */
    private final Pokemon pokemon;
    /**
     * Runs only when the back button is clicked with the left mouse button. The widget does not
     * close or remove itself.
     */
    private final Runnable onBack;

    /**
     * The title component is the text that updateWidgetNarration reads out through the default
     * button narration.
     */
    public FieldSurvivalWidget(int x, int y, Pokemon pokemon, Runnable onBack) {
        super(x, y, WIDTH, HEIGHT, Component.literal("Field Survival"));
        this.pokemon = pokemon;
        this.onBack = onBack;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        // Falls back to tick 0 when no level is loaded. That value then feeds the profession,
        // rested and contribution lookups below.
        long gameTime = client.level == null ? 0L : client.level.getGameTime();

        // Draws the background, a one-pixel highlight along the top and a one-pixel shadow along
        // the bottom, all in unscaled screen coordinates.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xD82D2D2D);
        graphics.fill(getX(), getY(), getX() + width, getY() + 1, 0xFF6A6A6A);
        graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, 0xFF171717);

        // Every value is computed once per frame before drawing. The representative is the single
        // highest positive conditioned skill, or null when the Pokemon has none, and Dragon team
        // support is only looked up for that skill's role when a representative exists.
        ProfessionType profession = ProfessionEngine.primaryProfession(pokemon, gameTime);
        FieldContribution representative = bestContribution(pokemon, gameTime);
        List<FieldContribution> skills = topSkills(pokemon, gameTime, 2);
        PassiveInfo passive = passiveInfo(pokemon, gameTime);
        TeamSupportInfo teamSupport = representative == null ? null
                : dragonSupportForSelected(pokemon, representative.role(), gameTime);
        String favoriteFood = PokemonFoodRegistry.favoriteFood(pokemon);
        SurvivalStatus survivalStatus = survivalStatus(pokemon, gameTime);
        // A single-line tooltip and a multi-line tooltip are tracked separately. A later hovered
        // row overwrites an earlier one of the same kind, and the multi-line one takes precedence
        // when the tooltip is drawn at the end.
        Component hoveredTooltip = null;
        List<Component> expandedTooltip = null;

        // Text is drawn under a 0.75 pose scale, so screen positions are divided by the scale to
        // land on the intended pixel. For example, a widget at x=100 gives left = round(107 /
        // 0.75) = 143, which renders at about screen x 107.
        float scale = 0.75F;
        int left = Math.round((getX() + 7) / scale);
        int right = Math.round((getX() + width - 7) / scale);
        int y = Math.round((getY() + 7) / scale);
        // Row pitch in scaled units. Eleven scaled units come to about eight screen pixels per
        // row.
        int line = 11;
        drawScaled(graphics, font, "FIELD SURVIVAL", left, y, 0xFFE8D58A, scale);
        // The back button is drawn in unscaled screen space between the title and the first row,
        // so its geometry does not depend on the text scale.
        renderBackButton(graphics, font, mouseX, mouseY);
        y += 14;

        drawPair(graphics, font, "Profession", profession.displayName(),
                left, right, y, 0xFFAAAAAA, 0xFFFFFFFF, scale);
        y += line;

        // The aptitude, personality and temper rows need a representative skill. Without one, only
        // a four-unit gap is added before the status row.
        if (representative != null) {
            drawPair(graphics, font, "Aptitude", representative.aptitude().display(),
                    left, right, y, 0xFFAAAAAA,
                    aptitudeColor(representative.aptitude().modifier()), scale);
            y += line;
            drawPair(graphics, font, "Personality",
                    pretty(representative.personality().name()), left, right, y, 0xFFAAAAAA, 0xFFD8C7FF, scale);
            // Each row hover test takes the row's scaled top and converts it back to screen space
            // inside isScaledRowHovered.
            if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
                hoveredTooltip = Component.literal(personalityTooltip(representative.personality()));
            }
            y += line + 4;

            // Trust needs the raw friendship to be strictly greater than the temper's required
            // value. The same flag picks the row color and the tooltip wording.
            TemperTrustManager.Temper temper = TemperTrustManager.temper(pokemon);
            int requiredTrust = TemperTrustManager.required(temper);
            boolean trusted = pokemon.getFriendship() > requiredTrust;
            drawPair(graphics, font, "Temper", temper.display(), left, right, y, 0xFFAAAAAA,
                    trusted ? 0xFF8FE69A : 0xFFFFB070, scale);
            if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
                expandedTooltip = temperTooltip(pokemon, temper, requiredTrust, trusted);
            }
            y += line;
        } else {
            y += 4;
        }
        drawPair(graphics, font, "Status", survivalStatus.label, left, right, y, 0xFFAAAAAA,
                survivalStatus.color, scale);
        if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
            expandedTooltip = statusTooltip(pokemon, survivalStatus);
        }
        y += line;

        // Clamped to 0..255 so the tier name and the tooltip always fall inside the ranges that
        // friendshipTier knows.
        int friendship = Math.max(0, Math.min(255, pokemon.getFriendship()));
        String affectionTier = friendshipTier(friendship);
        drawPair(graphics, font, "Friendship", affectionTier, left, right, y, 0xFFAAAAAA, 0xFFFFD98A, scale);
        if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
            expandedTooltip = friendshipTooltip(friendship);
        }
        y += line;

        // The strongest mastery type chosen here is the one whose level the tooltip shows, out of
        // 100, next to the fixed tier bands.
        FieldMastery.Type mastery = FieldMastery.strongest(pokemon);
        drawPair(graphics, font, "Mastery", FieldMastery.title(pokemon), left, right, y,
                0xFFAAAAAA, 0xFF8FD9FF, scale);
        if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
            expandedTooltip = new ArrayList<>();
            expandedTooltip.add(Component.literal("Field Mastery").withStyle(ChatFormatting.GOLD));
            expandedTooltip.add(Component.literal(FieldMastery.display(mastery) + " - "
                    + FieldMastery.level(pokemon, mastery) + "/100").withStyle(ChatFormatting.AQUA));
            expandedTooltip.add(Component.literal("Beginner 0-24 • Advanced 25-49")
                    .withStyle(ChatFormatting.GRAY));
            expandedTooltip.add(Component.literal("Professional 50-74 • Master 75-100")
                    .withStyle(ChatFormatting.GRAY));
        }
        y += line + 2;

        // Shown only when passiveInfo recognized one of the handled types. The value is grayed out
        // whenever PassiveEligibility reports the passive as inactive.
        if (passive != null) {
            drawPair(graphics, font, "Type Passive", passive.value, left, right, y, 0xFFAAAAAA,
                    PassiveEligibility.active(pokemon) ? 0xFFC8A8FF : 0xFF888888, scale);
            if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
                // passiveDetails returns a new modifiable list, so appending the state line does
                // not affect any other caller.
                List<String> details = passiveDetails(pokemon, gameTime);
                details.add("State: " + passiveState(pokemon));
                hoveredTooltip = Component.literal(String.join(" • ", details));
            }
            y += line + 2;
        }

        // The favorite food name is split into at most two lines. The first line has to fit beside
        // the label, and the continuation is right-aligned on the next row.
        if (!favoriteFood.isBlank()) {
            String foodName = PokemonFoodRegistry.displayName(favoriteFood);
            // The first line gets the row width minus the label and a six-unit gap, but never less
            // than 24 scaled units. For example, a 160-unit row with a 64-unit label gives 160 -
            // 64 - 6 = 90.
            int firstWidth = Math.max(24, right - left - font.width("Favorite Food") - 6);
            List<String> foodLines = splitValue(font, foodName, firstWidth,
                    Math.max(firstWidth, right - left), 2);
            drawPair(graphics, font, "Favorite Food", foodLines.getFirst(), left, right, y,
                    0xFFAAAAAA, 0xFFFFC88A, scale);
            int favoriteFoodTop = y;
            if (foodLines.size() > 1) {
                y += line;
                String continuation = foodLines.get(1);
                drawScaled(graphics, font, continuation, right - font.width(continuation),
                        y, 0xFFFFC88A, scale);
            }
            // With a single line, y still equals favoriteFoodTop, so both checks test the same
            // row. With two lines, hovering either line opens the food tooltip.
            if (isScaledRowHovered(mouseX, mouseY, favoriteFoodTop, scale)
                    || isScaledRowHovered(mouseX, mouseY, y, scale)) {
                PokemonFoodRegistry.FoodEntry favorite = PokemonFoodRegistry.favoriteEntry(pokemon);
                expandedTooltip = favoriteFoodTooltip(pokemon, favorite);
            }
            y += line + 2;
        }

        // Present only when the selected Pokemon holds the team's top contribution and some
        // fielded Dragon gives positive support.
        if (teamSupport != null) {
            drawPair(graphics, font, "Dragon Support",
                    "+" + percent(teamSupport.support), left, right, y, 0xFFAAAAAA, 0xFFE1A4FF, scale);
            if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
                // The effective value multiplies the conditioned bonus by one plus the support.
                // For example, 0.40 with 0.25 support shows +50%.
                hoveredTooltip = Component.literal("Temporary team bonus from "
                        + teamSupport.dragonName + ". Effective "
                        + roleLabel(representative.role()) + ": +"
                        + percent(representative.conditionedBeforeTeam() * (1.0 + teamSupport.support))
                        + ".");
            }
            y += line + 2;
        }

        // Hovering the header tests only the label's drawn width, not the whole row, and the
        // header brightens while it is hovered.
        String fieldSkillsLabel = "FIELD SKILLS (?)";
        boolean fieldSkillsHovered = isScaledTextHovered(mouseX, mouseY, left, y,
                font.width(fieldSkillsLabel), scale);
        drawScaled(graphics, font, fieldSkillsLabel, left, y,
                fieldSkillsHovered ? 0xFFFFEEA8 : 0xFFE8D58A, scale);
        if (fieldSkillsHovered) {
            expandedTooltip = fieldSkillsTooltip(pokemon, gameTime);
        }
        y += line + 2;

        // Lists at most the two strongest positive skills, each colored by skillColor and with a
        // role description on hover.
        if (skills.isEmpty()) {
            drawScaled(graphics, font, "No field specialty", left, y, 0xFFAAAAAA, scale);
        } else {
            for (FieldContribution skill : skills) {
                String valueText = "+" + percent(skill.conditionedBeforeTeam());
                drawPair(graphics, font, roleLabel(skill.role()), valueText,
                        left, right, y, 0xFFD0D0D0,
                        skillColor(skill.conditionedBeforeTeam()), scale);
                if (isScaledRowHovered(mouseX, mouseY, y, scale)) {
                    hoveredTooltip = Component.literal(roleTooltip(skill.role()));
                }
                y += line;
            }
        }

        // The condition footer is pinned 12 screen pixels above the bottom edge, whatever the y
        // cursor has reached. It is empty, and so not drawn, when there is no representative.
        String condition = conditionSummary(representative, pokemon);
        if (!condition.isBlank()) {
            int statusY = Math.round((getY() + height - 12) / scale);
            int textWidth = font.width(condition);
            // Centers the text between the margins. Math.max keeps it from starting left of the
            // margin when it is wider than the row.
            int centeredX = left + Math.max(0, (right - left - textWidth) / 2);
            drawScaled(graphics, font, condition, centeredX, statusY, 0xFFBFC9D8, scale);
        }

        // At most one tooltip is drawn per frame, and the multi-line list wins over the
        // single-line component.
        if (expandedTooltip != null) graphics.renderComponentTooltip(font, expandedTooltip, mouseX, mouseY);
        else if (hoveredTooltip != null) graphics.renderTooltip(font, hoveredTooltip, mouseX, mouseY);
    }

    /**
     * Draws a 40 by 11 pixel button four pixels in from the top-right corner, in screen
     * coordinates. Its rectangle must stay in step with the hit test in mouseClicked. A hovered
     * button changes both its border and its inner fill, and the label is centered with at least
     * two pixels of left padding.
     */
    private void renderBackButton(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        int buttonX = getX() + width - 44;
        int buttonY = getY() + 4;
        int buttonWidth = 40;
        int buttonHeight = 11;
        boolean hovered = mouseX >= buttonX && mouseX < buttonX + buttonWidth
                && mouseY >= buttonY && mouseY < buttonY + buttonHeight;
        graphics.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight,
                hovered ? 0xFFB7A45D : 0xFF676767);
        graphics.fill(buttonX + 1, buttonY + 1, buttonX + buttonWidth - 1,
                buttonY + buttonHeight - 1, hovered ? 0xFF4A4633 : 0xFF292929);
        String label = "< Back";
        graphics.drawString(font, label,
                buttonX + Math.max(2, (buttonWidth - font.width(label)) / 2),
                buttonY + 2, hovered ? 0xFFF5E5A2 : 0xFFE1E1E1, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int buttonX = getX() + width - 44;
        int buttonY = getY() + 4;
        if (button == 0 && mouseX >= buttonX && mouseX < buttonX + 40
                && mouseY >= buttonY && mouseY < buttonY + 11) {
            onBack.run();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The row hit area spans the panel width less a five-pixel margin on each side. Vertically it
     * maps a nine-unit text line from scaled units to screen pixels. For example, top=200 gives
     * round(150.0)=150 to round(156.75)=157, so mouse y values 150 to 156 count as hovering.
     */
    private boolean isScaledRowHovered(int mouseX, int mouseY, int top, float scale) {
        int renderedTop = Math.round(top * scale);
        int renderedBottom = Math.round((top + 9) * scale);
        return mouseX >= getX() + 5 && mouseX < getX() + width - 5
                && mouseY >= renderedTop && mouseY < renderedBottom;
    }

    /**
     * Like the row test, but the horizontal extent is only the scaled width of the given text,
     * starting at its scaled x.
     */
    private static boolean isScaledTextHovered(int mouseX, int mouseY, int x, int y,
                                               int unscaledWidth, float scale) {
        int left = Math.round(x * scale);
        int right = Math.round((x + unscaledWidth) * scale);
        int top = Math.round(y * scale);
        int bottom = Math.round((y + 9) * scale);
        return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
    }

    private static String personalityTooltip(FieldPersonality personality) {
        // Turns the bonus fraction into a whole percent, so 0.08 becomes 8. When the personality
        // lists as many roles as FieldRole has constants, the text says every field skill instead
        // of naming them. Otherwise the labels are joined, as in "+8% to Mining and Logging."
        int bonusPercent = (int) Math.round(personality.bonus() * 100.0);
        List<String> roleLabels = personality.roles().stream()
                .map(FieldSurvivalWidget::roleLabel)
                .toList();
        if (roleLabels.size() == FieldRole.values().length) {
            return "+" + bonusPercent + "% to every field skill.";
        }
        return "+" + bonusPercent + "% to " + String.join(" and ", roleLabels) + ".";
    }

    /**
     * Builds the short passive text for the row. The first matching branch wins, in this order:
     * Dragon, Water plus Electric together, Water, Electric, Ghost, Psychic, Steel, Poison, Dark.
     * A dual-typed Pokemon therefore shows only one passive here, and any other type combination
     * returns null, which hides the row.
     */
    private static PassiveInfo passiveInfo(Pokemon pokemon, long gameTime) {
        // Type names are read reflectively; the summary omits passives if they cannot be read.
        try {
            List<String> types = new ArrayList<>();
            for (Object type : pokemon.getTypes()) {
                Object name = type.getClass().getMethod("getName").invoke(type);
                if (name != null) types.add(name.toString().toLowerCase(Locale.ROOT));
            }
            // P comes from the Pokemon's action power. Each configured passive interpolates min +
            // (max - min) * P. For example, with a Ghost minimum of 0.10, a maximum of 0.40 and P
            // = 0.5, the text reads "Ghost -25%".
            double P = PassiveValueRules.progress(ProgressionConfig.get().actionPower(pokemon));
            FieldProgressionConfig progression = FieldProgressionConfig.get();

            if (types.contains("dragon")) {
                // Dragon inputs are clamped before the support calculation: level to 1..100 and
                // friendship to 0..255. Hunger is divided by 100 to make a fraction, and health
                // becomes a ratio clamped to 0..1, with max health at least 1 so the division
                // cannot be by zero.
                int level = Math.max(1, Math.min(100, pokemon.getLevel()));
                int friendship = Math.max(0, Math.min(255, pokemon.getFriendship()));
                double hunger = FieldHungerAccess.clientCurrent(pokemon) / 100.0;
                int maxHealth = Math.max(1, pokemon.getMaxHealth());
                double health = Math.max(0.0, Math.min(1.0,
                        (double) pokemon.getCurrentHealth() / maxHealth));
                double actualBonus = DragonSupportRules.calculate(
                        level, friendship, hunger, health, PokemonStaminaAccess.ratio(pokemon),
                        RestedTracker.isRested(pokemon, gameTime), pokemon.getShiny(), progression);
                return new PassiveInfo("Command +" + percent(actualBonus),
                        "Amplifies only the strongest fielded Pokemon contribution. Multiple Dragons do not stack.");
            }
            // The combined check must come before the single-type checks, or the Water branch
            // would catch Water/Electric Pokemon and drop the speed part.
            if (types.contains("water") && types.contains("electric")) {
                double swim = PassiveValueRules.between(0.10, 0.50, P);
                double speed = PassiveValueRules.between(0.05, 0.25, P);
                // The Water Breathing length grows linearly from 30 seconds by 150 times P. For
                // example, P = 0.5 gives 105 seconds.
                long seconds = Math.round(30.0 + 150.0 * P);
                return new PassiveInfo("Swim +" + percent(swim) + " / Speed +" + percent(speed),
                        "While fielded: improves swimming by " + percent(swim) + ", movement by "
                                + percent(speed) + ", and grants Water Breathing for "
                                + seconds + " seconds when commanded.");
            }
            if (types.contains("water")) {
                double swim = PassiveValueRules.between(0.10, 0.50, P);
                long seconds = Math.round(30.0 + 150.0 * P);
                return new PassiveInfo("Swim +" + percent(swim),
                        "Assists its trainer while swimming when fielded. "
                                + "Water Breathing lasts " + seconds + " seconds for this Pokemon.");
            }
            if (types.contains("electric")) {
                double speed = PassiveValueRules.between(0.05, 0.25, P);
                return new PassiveInfo("Speed +" + percent(speed),
                        "Increases its trainer's movement speed while fielded. The strongest Electric companion applies; bonuses do not stack.");
            }
            if (types.contains("ghost")) {
                double detectionReduction = progression.ghostPresenceMinimumReduction
                        + (progression.ghostPresenceMaximumReduction
                        - progression.ghostPresenceMinimumReduction) * P;
                return new PassiveInfo("Ghost -" + percent(detectionReduction),
                        "Reduces initial hostile detection range while this Pokemon is fielded.");
            }
            if (types.contains("psychic")) {
                double refund = progression.psychicEnchantingMinimumDiscount
                        + (progression.psychicEnchantingMaximumDiscount
                        - progression.psychicEnchantingMinimumDiscount) * P;
                return new PassiveInfo("Enchant -" + percent(refund),
                        "Refunds enchanting XP. Enchantment strength and lapis costs remain unchanged.");
            }
            if (types.contains("steel")) {
                double refund = progression.steelAnvilMinimumDiscount
                        + (progression.steelAnvilMaximumDiscount
                        - progression.steelAnvilMinimumDiscount) * P;
                return new PassiveInfo("Anvil -" + percent(refund),
                        "Refunds anvil XP and prevents the anvil from taking damage.");
            }
            if (types.contains("poison")) {
                double multiplier = progression.poisonBrewingMinimumMultiplier
                        + (progression.poisonBrewingMaximumMultiplier
                        - progression.poisonBrewingMinimumMultiplier) * P;
                // Formatted to two decimals with a trailing x, such as "1.50x", using the root
                // locale so the decimal point never turns into a comma.
                return new PassiveInfo("Brewing " + String.format(Locale.ROOT, "%.2fx", multiplier),
                        "Accelerates nearby active brewing stands without changing recipes or yields.");
            }
            if (types.contains("dark")) {
                double radius = progression.darkThreatMinimumRadius
                        + (progression.darkThreatMaximumRadius - progression.darkThreatMinimumRadius) * P;
                // The threat radius is rounded to whole metres for display.
                return new PassiveInfo("Threats " + Math.round(radius) + "m",
                        "Highlights nearby hostile mobs only for this Pokemon's trainer.");
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike passiveInfo, adds one line for every matching type, so a dual-typed Pokemon gets
     * several lines; a Water/Electric Pokemon gets both the Water and the Electric line. If
     * reflection throws partway through, the lines added so far are kept. When nothing matched,
     * the fixed placeholder line is returned, and fieldSkillsTooltip checks for that exact text.
     */
    private static List<String> passiveDetails(Pokemon pokemon, long gameTime) {
        List<String> details = new ArrayList<>();
        try {
            List<String> types = new ArrayList<>();
            for (Object type : pokemon.getTypes()) {
                Object name = type.getClass().getMethod("getName").invoke(type);
                if (name != null) types.add(name.toString().toLowerCase(Locale.ROOT));
            }
            FieldProgressionConfig progression = FieldProgressionConfig.get();
            double P = PassiveValueRules.progress(ProgressionConfig.get().actionPower(pokemon));
            // The Dragon line uses dragonSupportValue, the same calculation used when choosing the
            // team supporter.
            if (types.contains("dragon")) details.add("Dragon supports the current strongest Field Skill and amplifies it by "
                    + percent(dragonSupportValue(pokemon, gameTime)) + ".");
            if (types.contains("water")) details.add("Water: Swim +" + percent(PassiveValueRules.between(0.10, 0.50, P))
                    + "; Water Breathing " + Math.round(30.0 + 150.0 * P) + "s");
            if (types.contains("electric")) details.add("Electric: Speed +"
                    + percent(PassiveValueRules.between(0.05, 0.25, P)) + " (strongest only)");
            if (types.contains("ghost")) details.add("Ghost: Detection -"
                    + percent(progression.ghostPresenceMinimumReduction
                    + (progression.ghostPresenceMaximumReduction - progression.ghostPresenceMinimumReduction) * P)
                    + " (strongest only)");
            if (types.contains("psychic")) details.add("Psychic: Enchant refund "
                    + percent(progression.psychicEnchantingMinimumDiscount
                    + (progression.psychicEnchantingMaximumDiscount - progression.psychicEnchantingMinimumDiscount) * P)
                    + " (strongest only)");
            if (types.contains("steel")) details.add("Steel: Anvil refund "
                    + percent(progression.steelAnvilMinimumDiscount
                    + (progression.steelAnvilMaximumDiscount - progression.steelAnvilMinimumDiscount) * P)
                    + " (strongest only)");
            if (types.contains("poison")) details.add("Poison: Brewing "
                    + String.format(Locale.ROOT, "%.2fx", progression.poisonBrewingMinimumMultiplier
                    + (progression.poisonBrewingMaximumMultiplier - progression.poisonBrewingMinimumMultiplier) * P)
                    + " (strongest only)");
            if (types.contains("dark")) details.add("Dark: Threat sense "
                    + Math.round(progression.darkThreatMinimumRadius
                    + (progression.darkThreatMaximumRadius - progression.darkThreatMinimumRadius) * P)
                    + "m (strongest only)");
        } catch (Throwable ignored) {
        }
        if (details.isEmpty()) details.add("No type passive is assigned.");
        return details;
    }

    /**
     * Eligibility states that do not start with "Active" are returned unchanged. Active states are
     * narrowed by whether a world entity exists: without one the Pokemon is reported as recalled.
     */
    private static String passiveState(Pokemon pokemon) {
        String state = PassiveEligibility.state(pokemon);
        if (!state.startsWith("Active")) return state;
        return pokemon.getEntity() == null ? "Recalled" : "Active while fielded";
    }

    /**
     * Rebuilds the team's best contribution for one role on the client. Only Pokemon whose entity
     * is in the same level as the local player take part. Dragons are set aside as supporters and
     * the rest compete, and the support is reported only when the selected Pokemon holds the
     * single best final bonus. Any reflection failure returns null, which hides the row.
     */
    private static TeamSupportInfo dragonSupportForSelected(Pokemon selected, FieldRole role, long gameTime) {
        try {
            Minecraft client = Minecraft.getInstance();
            Object localPlayer = client.player;
            if (localPlayer == null) return null;

            Object storage = null;
            try {
                // The client party storage is reached through reflection on
                // CobblemonClient.INSTANCE. Any failure leaves storage null and ends the lookup.
                Class<?> cobblemonClientClass = Class.forName(
                        "com.cobblemon.mod.common.client.CobblemonClient");
                Object cobblemonClient = cobblemonClientClass.getField("INSTANCE").get(null);
                storage = cobblemonClient.getClass().getMethod("getStorage").invoke(cobblemonClient);
            } catch (Throwable ignored) {
            }
            if (storage == null) return null;
            Object partyObject = storage.getClass().getMethod("getParty").invoke(storage);
            if (!(partyObject instanceof Iterable<?> party)) return null;

            FieldProgressionConfig progression = FieldProgressionConfig.get();
            List<FieldContribution> contributions = new ArrayList<>();
            List<Pokemon> dragons = new ArrayList<>();
            for (Object value : party) {
                // Fainted Pokemon and Pokemon without a world entity are skipped. The level
                // comparison uses reference identity, so only members in the same level object as
                // the local player count.
                if (!(value instanceof Pokemon member) || member.isFainted() || member.getEntity() == null) continue;
                Object entity = member.getEntity();
                if (entity.getClass().getMethod("level").invoke(entity)
                        != localPlayer.getClass().getMethod("level").invoke(localPlayer)) continue;
                List<String> types = new ArrayList<>();
                for (Object type : member.getTypes()) {
                    Object name = type.getClass().getMethod("getName").invoke(type);
                    if (name != null) types.add(name.toString().toLowerCase(Locale.ROOT));
                }
                // Dragons are only collected as supporters and never enter the contribution
                // ranking.
                if (types.contains("dragon")) {
                    dragons.add(member);
                    continue;
                }
                FieldContribution raw = ProfessionEngine.contribution(member, role, gameTime);
                // A member counts only with a non-null contribution, positive potential before
                // conditions and a non-empty channel name.
                if (raw != null && raw.potentialBeforeConditions() > 0.0 && !raw.channel().isEmpty()) {
                    contributions.add(raw);
                }
            }
            if (dragons.isEmpty() || contributions.isEmpty()) return null;

            // Contributions are grouped by channel so each channel ranks its own members
            // separately.
            Map<String, List<FieldContribution>> byChannel = new HashMap<>();
            for (FieldContribution contribution : contributions) {
                byChannel.computeIfAbsent(contribution.channel(), ignored -> new ArrayList<>()).add(contribution);
            }
            FieldContribution selectedRepresentative = null;
            for (List<FieldContribution> channelContributions : byChannel.values()) {
                // Each channel is sorted by potential, strongest first, so index 0 gets
                // teamMultiplier(0), the next gets teamMultiplier(1), and so on. Ranks whose
                // multiplier is zero or negative are skipped entirely.
                channelContributions.sort(Comparator.comparingDouble(
                        FieldContribution::potentialBeforeConditions).reversed());
                for (int index = 0; index < channelContributions.size(); index++) {
                    double teamMultiplier = progression.teamMultiplier(index);
                    if (teamMultiplier <= 0.0) continue;
                    FieldContribution candidate = channelContributions.get(index)
                            .withTeamMultiplier(teamMultiplier, progression.playerContributionPerPokemonCap);
                    // Only a strictly greater final bonus replaces the current pick. On ties the
                    // first candidate seen is kept, and which channel comes first depends on
                    // HashMap iteration order.
                    if (selectedRepresentative == null
                            || candidate.finalBonus() > selectedRepresentative.finalBonus()) {
                        selectedRepresentative = candidate;
                    }
                }
            }
            // Support is shown only when the overall winner's UUID matches the selected Pokemon.
            if (selectedRepresentative == null
                    || !selectedRepresentative.pokemonUuid().equals(selected.getUuid())) return null;

            double bestSupport = 0.0;
            String dragonName = "Dragon";
            // Picks the Dragon with the highest support. Its name is captured only on a strict
            // improvement, so the "Dragon" default remains only when no Dragon exceeds zero, and
            // that case returns null anyway.
            for (Pokemon dragon : dragons) {
                double dragonSupport = dragonSupportValue(dragon, gameTime);
                if (dragonSupport > bestSupport) {
                    bestSupport = dragonSupport;
                    dragonName = dragon.getDisplayName(true).getString();
                }
            }
            return bestSupport <= 0.0 ? null : new TeamSupportInfo(bestSupport, dragonName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects the inputs for DragonSupportRules.calculate from the Pokemon: hunger divided by
     * 100, health as a ratio clamped to 0..1, stamina ratio, rested state and shininess. Level and
     * friendship are passed as read. Any exception yields 0.0, which callers treat as no support.
     */
    private static double dragonSupportValue(Pokemon pokemon, long gameTime) {
        try {
            FieldProgressionConfig progression = FieldProgressionConfig.get();
            int level = pokemon.getLevel();
            int friendship = pokemon.getFriendship();
            double hunger = FieldHungerAccess.clientCurrent(pokemon) / 100.0;
            int maxHealth = Math.max(1, pokemon.getMaxHealth());
            double health = Math.max(0.0, Math.min(1.0,
                    (double) pokemon.getCurrentHealth() / maxHealth));
            return DragonSupportRules.calculate(level, friendship, hunger, health,
                    PokemonStaminaAccess.ratio(pokemon),
                    RestedTracker.isRested(pokemon, gameTime),
                    pokemon.getShiny(), progression);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * An exhaustive switch over FieldRole with no default, so adding an enum constant stops
     * compilation here, and in roleLabel, until it is handled.
     */
    private static String roleTooltip(FieldRole role) {
        return switch (role) {
            case MINING -> "Improves mining speed and supports ore-finding quality.";
            case LOGGING -> "Improves log chopping and useful forest drops.";
            case FARMING -> "Improves harvests and supports crop field actions.";
            case FISHING -> "Improves bite speed and fishing quality.";
            case WATER_WORK -> "Supports filling, fishing, swimming assistance, and Water Breathing.";
            case WARMTH -> "Helps protect the trainer from cold and strengthens warming tasks.";
            case COOKING -> "Improves cooking, smelting, and other heat-based processing.";
            case EXCAVATION -> "Improves digging and supports archaeology work.";
            case EXPLORATION -> "Supports scouting, travel, and expedition mobility.";
            case COOLING -> "Helps protect the trainer from heat and strengthens cooling tasks.";
            case ALCHEMY -> "Supports brewing and other alchemical processing.";
            case ENCHANTING -> "Reduces enchanting experience costs.";
            case PROTECTION -> "Improves defensive field work and guardian actions.";
            case SMITHING -> "Supports repair, anvils, and metalworking.";
            case PRESERVATION -> "Supports freezing or restoring food freshness.";
        };
    }

    /**
     * Builds the footer line. With no representative it returns an empty string, and the footer is
     * skipped. Hunger at or above fedThreshold adds Fed, below hungryThreshold adds Hungry, and in
     * between adds neither.
     */
    private static String conditionSummary(FieldContribution contribution, Pokemon pokemon) {
        if (contribution == null) return "";
        List<String> states = new ArrayList<>();
        double hunger = FieldHungerAccess.clientCurrent(pokemon) / 100.0;
        FieldProgressionConfig config = FieldProgressionConfig.get();
        if (hunger >= config.fedThreshold) states.add("Fed");
        else if (hunger < config.hungryThreshold) states.add("Hungry");
        if (contribution.healthyBonus() > 0.0) states.add("Healthy");
        // Rested shows when either the contribution carries a rested bonus or the party stamina
        // overlay marks this UUID as rested.
        if (contribution.restedBonus() > 0.0 || PartyStaminaOverlay.isRested(pokemon.getUuid())) {
            states.add("Rested");
        }
        // The locally read stamina ratio is passed to PartyStaminaOverlay as the second argument.
        // Tired is added when the resulting ratio is below 0.60.
        double stamina = PartyStaminaOverlay.ratio(pokemon.getUuid(), PokemonStaminaAccess.ratio(pokemon));
        if (stamina < 0.60) states.add("Tired");
        return String.join(" · ", states);
    }

    /**
     * Gathers the inputs that SurvivalStatusRules needs and maps the resolved status to a label,
     * an explanation and a color. Whenever the party stamina overlay has an entry for this UUID,
     * its exhausted and rested flags replace the Pokemon-local ones.
     */
    private static SurvivalStatus survivalStatus(Pokemon pokemon, long gameTime) {
        double current = PokemonStaminaAccess.current(pokemon);
        // Maximum stamina is held to at least 1 so the ratio below never divides by zero.
        double maximum = Math.max(1.0, PokemonStaminaAccess.maximum(pokemon));
        double ratio = PartyStaminaOverlay.ratio(pokemon.getUuid(), current / maximum);
        boolean exhausted = PartyStaminaOverlay.hasEntry(pokemon.getUuid())
                ? PartyStaminaOverlay.isExhausted(pokemon.getUuid())
                : PokemonStaminaAccess.exhausted(pokemon);
        boolean resting = isSleeping(pokemon);
        // A lit campfire under shelter is checked only while the Pokemon is sleeping, which avoids
        // a block scan for an awake Pokemon.
        boolean campfire = resting && hasValidClientCamp(pokemon);
        boolean hungry = FieldHungerAccess.clientCurrent(pokemon) / 100.0
                < FieldProgressionConfig.get().hungryThreshold;
        boolean rested = PartyStaminaOverlay.hasEntry(pokemon.getUuid())
                ? PartyStaminaOverlay.isRested(pokemon.getUuid())
                : RestedTracker.isRested(pokemon, gameTime);
        double recoveryRate = SURVIVAL_CONFIG.restRecoveryPerSecond();
        // Seconds left until full, rounded up, from the directly read current stamina. For
        // example, a maximum of 100, current 40 and rate 0.5 give 120 seconds, shown as "2:00". A
        // rate of zero or less yields 0, so no division by zero happens.
        long remaining = recoveryRate <= 0.0 ? 0L : (long) Math.ceil((maximum - current) / recoveryRate);
        String eta = formatDuration(remaining);

        SurvivalStatusRules.Status status = SurvivalStatusRules.resolve(new SurvivalStatusRules.Inputs(
                PokemonStaminaAccess.overdosed(pokemon), pokemon.isFainted(), exhausted, campfire, resting,
                hungry, rested, ratio, FieldProgressionConfig.get().automaticRestThreshold));

        // An exhaustive switch with no default. Note that LOW_STAMINA is shown to players as
        // "TIRED".
        return switch (status) {
            case OVERDOSED -> new SurvivalStatus("OVERDOSED",
                    "Fainted and exhausted from an overdose; revival and sheltered camp rest are required.",
                    0xFFB03050);
            case FAINTED -> new SurvivalStatus("FAINTED",
                    "Cannot perform Field actions until revived.", 0xFFFF6464);
            case EXHAUSTED_RESTING -> new SurvivalStatus("EXHAUSTED · RESTING",
                    "Ordinary recovery is disabled. Recovering " + formatOne(recoveryRate)
                            + " stamina/s at camp; approximately " + eta + " remaining.", 0xFFFF6464);
            case EXHAUSTED -> new SurvivalStatus("EXHAUSTED",
                    "Ordinary and recalled stamina recovery are disabled. Sheltered camp rest is required.", 0xFFFF6464);
            case RESTING -> new SurvivalStatus("RESTING",
                    "Recovering " + formatOne(recoveryRate) + " stamina/s; approximately "
                            + eta + " until full.", 0xFF9CCBFF);
            case SLEEPING -> new SurvivalStatus("SLEEPING",
                    "Sleeping, but current shelter and campfire conditions do not permit stamina recovery.",
                    0xFFC8B8FF);
            case HUNGRY -> new SurvivalStatus("HUNGRY",
                    "Low Hunger reduces performance, increases movement stamina costs, and slows recovery.",
                    0xFFFFB86B);
            case RESTED -> new SurvivalStatus("RESTED",
                    "Recently completed a full sheltered rest and has the Rested field bonus.", 0xFF8FE39A);
            case LOW_STAMINA -> new SurvivalStatus("TIRED",
                    "Low Stamina has cleared the Rested bonus; it will automatically rest in valid sheltered camp conditions.",
                    0xFFFFD36B);
            case READY -> new SurvivalStatus("READY",
                    "No limiting field condition is currently active.", 0xFFD0D0D0);
        };
    }

    /**
     * Builds the multi-line status tooltip. The hunger state uses the same thresholds as
     * conditionSummary but labels the middle band Normal. The exhausted line appears when either
     * the local stamina data or the overlay reports exhaustion.
     */
    private static List<Component> statusTooltip(Pokemon pokemon, SurvivalStatus status) {
        List<Component> tooltip = new ArrayList<>();
        int hunger = FieldHungerAccess.clientCurrent(pokemon);
        FieldProgressionConfig config = FieldProgressionConfig.get();
        String hungerState = hunger / 100.0 < config.hungryThreshold ? "Hungry"
                : hunger / 100.0 >= config.fedThreshold ? "Fed" : "Normal";
        tooltip.add(Component.literal("Survival Status").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Hunger: " + hunger + "/100 (" + hungerState + ")")
                .withStyle(hungerState.equals("Hungry")
                        ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        tooltip.add(Component.literal("Native Fullness: "
                + pokemon.getCurrentFullness() + "/" + pokemon.getMaxFullness())
                .withStyle(ChatFormatting.GREEN));
        String favoriteBerry = PokemonFoodRegistry.favoriteBerry(pokemon);
        if (!favoriteBerry.isBlank()) {
            tooltip.add(Component.literal("Favorite Berry: "
                    + PokemonFoodRegistry.displayName(favoriteBerry))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.add(Component.literal("State: " + status.label).withStyle(ChatFormatting.AQUA));
        if (PokemonStaminaAccess.overdosed(pokemon)) {
            tooltip.add(Component.literal("Overdosed: revival and sheltered rest required.")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        if (PokemonStaminaAccess.exhausted(pokemon)
                || PartyStaminaOverlay.isExhausted(pokemon.getUuid())) {
            tooltip.add(Component.literal("Exhausted: ordinary stamina recovery is disabled.")
                    .withStyle(ChatFormatting.RED));
        }
        tooltip.add(Component.literal(status.tooltip).withStyle(ChatFormatting.GRAY));
        return tooltip;
    }

    /**
     * Treats the Pokemon as sleeping when its entity's brain holds the POKEMON_SLEEPING memory.
     * The memory optional is read through reflection. A missing entity or any reflection failure
     * counts as not sleeping.
     */
    private static boolean isSleeping(Pokemon pokemon) {
        try {
            Object entity = pokemon.getEntity();
            if (entity == null) return false;
            Object brain = entity.getClass().getMethod("getBrain").invoke(entity);
            Object memory = Class.forName("com.cobblemon.mod.common.CobblemonMemories")
                    .getField("POKEMON_SLEEPING").get(null);
            Object optional = brain.getClass().getMethod(
                            "getMemory", Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType"))
                    .invoke(brain, memory);
            return optional != null && Boolean.TRUE.equals(
                    optional.getClass().getMethod("isPresent").invoke(optional));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A valid camp needs the block above the entity to have no sky view, which counts as shelter,
     * and a lit campfire within a sphere around it, checked against client-loaded blocks. For
     * example, a scan radius of 4.5 rounds up to 5: the code walks an 11x11x11 cube and skips
     * positions whose squared distance exceeds 25.
     */
    private static boolean hasValidClientCamp(Pokemon pokemon) {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null || pokemon.getEntity() == null) return false;
            BlockPos origin = pokemon.getEntity().blockPosition();
            if (client.level.canSeeSky(origin.above())) return false;
            int radius = (int) Math.ceil(SURVIVAL_CONFIG.restHeatScanRadius());
            for (BlockPos position : BlockPos.betweenClosed(
                    origin.offset(-radius, -radius, -radius),
                    origin.offset(radius, radius, radius))) {
                if (origin.distSqr(position) > radius * radius) continue;
                BlockState state = client.level.getBlockState(position);
                if (state.getBlock() instanceof CampfireBlock
                        && state.hasProperty(CampfireBlock.LIT)
                        && state.getValue(CampfireBlock.LIT)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Minutes and zero-padded seconds, so 125 seconds becomes "2:05".
     */
    private static String formatDuration(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private static String formatOne(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Returns the top contribution from topSkills, or null when the Pokemon has no positive
     * conditioned skill.
     */
    private static FieldContribution bestContribution(Pokemon pokemon, long gameTime) {
        List<FieldContribution> top = topSkills(pokemon, gameTime, 1);
        return top.isEmpty() ? null : top.getFirst();
    }

    /**
     * Queries ProfessionEngine for every FieldRole and keeps only positive conditioned values. It
     * sorts them from highest to lowest and returns a fresh copy of the first limit entries, so
     * callers may modify the result.
     */
    private static List<FieldContribution> topSkills(Pokemon pokemon, long gameTime, int limit) {
        List<FieldContribution> contributions = new ArrayList<>();
        for (FieldRole role : FieldRole.values()) {
            FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime);
            if (contribution != null && contribution.conditionedBeforeTeam() > 0.0) {
                contributions.add(contribution);
            }
        }
        contributions.sort(Comparator.comparingDouble(FieldContribution::conditionedBeforeTeam).reversed());
        if (contributions.size() > limit) return new ArrayList<>(contributions.subList(0, limit));
        return contributions;
    }

    /**
     * Lists every positive skill, adds notes for Normal types and for tree-chopping species, and
     * appends all passive lines. Labels are padded with spaces to the longest label's character
     * count plus two. For example, with Mining (6) and Exploration (11), Mining gets 7 spaces and
     * Exploration gets 2.
     */
    private static List<Component> fieldSkillsTooltip(Pokemon pokemon, long gameTime) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal("Field Skills").withStyle(ChatFormatting.GOLD));
        boolean isNormalType = false;
        for (ElementalType type : pokemon.getTypes()) {
            if ("normal".equalsIgnoreCase(type.getName())) {
                isNormalType = true;
                break;
            }
        }
        if (isNormalType) {
            tooltip.add(Component.literal("Normal Types are slightly good at everything.")
                    .withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.empty());
        }
        List<FieldContribution> skills = topSkills(pokemon, gameTime, FieldRole.values().length);
        if (skills.isEmpty()) {
            tooltip.add(Component.literal("No field specialty")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            int labelWidth = skills.stream()
                    .mapToInt(skill -> roleLabel(skill.role()).length())
                    .max()
                    .orElse(0);
            for (FieldContribution skill : skills) {
                String label = roleLabel(skill.role());
                String padding = " ".repeat(Math.max(2, labelWidth - label.length() + 2));
                tooltip.add(Component.literal(label + padding)
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("+" + percent(skill.conditionedBeforeTeam()))
                                .withStyle(ChatFormatting.GREEN)));
            }
        }
        if (WoodcuttingConfig.isCapableSpecies(CobblemonFieldAccess.speciesId(pokemon))) {
            tooltip.add(Component.literal("Can chop trees.").withStyle(ChatFormatting.GREEN));
        }

        List<String> passives = passiveDetails(pokemon, gameTime);
        // The passive section is skipped only when passiveDetails returned nothing but its
        // placeholder line.
        if (passives.size() != 1 || !"No type passive is assigned.".equals(passives.getFirst())) {
            tooltip.add(Component.empty());
            tooltip.add(Component.literal("Passive").withStyle(ChatFormatting.LIGHT_PURPLE));
            for (String passive : passives) {
                tooltip.add(Component.literal(passive).withStyle(ChatFormatting.GRAY));
            }
        }
        return tooltip;
    }

    /**
     * The penalty percent comes from the untrusted proficiency multiplier, so 0.75 shows "25%
     * Penalty". The friendship line shows the raw value against the required threshold.
     */
    private static List<Component> temperTooltip(Pokemon pokemon, TemperTrustManager.Temper temper,
                                                 int required, boolean trusted) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal("Temper: " + temper.display()).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Trust: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(trusted ? "Trusted" : "Not Yet")
                        .withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.RED)));
        tooltip.add(Component.literal("Friendship: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(pokemon.getFriendship() + "/" + required)
                        .withStyle(ChatFormatting.YELLOW)));
        int penalty = (int) Math.round((1.0 - TemperTrustManager.untrustedProficiencyMultiplier()) * 100.0);
        tooltip.add(Component.literal(trusted ? "No penalty to Field Skills."
                : penalty + "% Penalty to Field Skills.")
                .withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.literal(trusted ? "Will not refuse commands."
                : "Will refuse commands.")
                .withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.RED));
        return tooltip;
    }

    /**
     * A null entry gives a short two-line tooltip. Otherwise it shows the item, the scaled Field
     * Hunger gain, the friendship gain, the favorite berry when one exists, and any related foods
     * from the same family.
     */
    private static List<Component> favoriteFoodTooltip(
            Pokemon pokemon, PokemonFoodRegistry.FoodEntry favorite) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal("Favorite Food").withStyle(ChatFormatting.GOLD));
        if (favorite == null) {
            tooltip.add(Component.literal("Only favored foods grant Friendship.")
                    .withStyle(ChatFormatting.GRAY));
            return tooltip;
        }

        tooltip.add(Component.literal(PokemonFoodRegistry.displayName(favorite.item()))
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.empty());
        tooltip.add(Component.literal("Field Hunger: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("+" + formatFavoriteFullness(favorite.fullness()))
                        .withStyle(ChatFormatting.GREEN)));
        tooltip.add(Component.literal("Friendship: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("+" + favorite.friendship())
                        .withStyle(ChatFormatting.LIGHT_PURPLE)));
        String berry = PokemonFoodRegistry.favoriteBerry(pokemon);
        if (!berry.isBlank()) {
            tooltip.add(Component.literal("Favorite Berry: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(PokemonFoodRegistry.displayName(berry))
                            .withStyle(ChatFormatting.LIGHT_PURPLE)));
        }

        List<String> family = PokemonFoodRegistry.favoriteFoodFamily(pokemon);
        if (!family.isEmpty()) {
            tooltip.add(Component.empty());
            tooltip.add(Component.literal("Also Favored").withStyle(ChatFormatting.GOLD));
            for (String itemId : family) {
                tooltip.add(Component.literal(PokemonFoodRegistry.displayName(itemId))
                        .withStyle(ChatFormatting.GRAY));
            }
            tooltip.add(Component.literal("Each uses its own configured Hunger and Friendship values.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return tooltip;
    }

    /**
     * The tier bands listed here match the thresholds in friendshipTier. The closing line shows
     * the configured maximum friendship bonus as a percent.
     */
    private static List<Component> friendshipTooltip(int friendship) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal("Friendship: " + friendshipTier(friendship)).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Distant 0-49 • Familiar 50-99").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Friendly 100-149 • Close 150-199").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Devoted 200-249 • Best Friend 250-255")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Friendship continuously contributes up to +"
                + percent(FieldProgressionConfig.get().friendshipMaximumBonus)
                + " field progression.").withStyle(ChatFormatting.GREEN));
        return tooltip;
    }

    /**
     * Positive modifiers of 0.10 or more and of 0.05 or more get two distinct colors, and
     * modifiers of -0.10 or less and below -0.05 get two more. Anything in between stays neutral.
     */
    private static int aptitudeColor(double modifier) {
        if (modifier >= 0.10) return 0xFF78E58A;
        if (modifier >= 0.05) return 0xFFB5E69E;
        if (modifier <= -0.10) return 0xFFFF8E8E;
        if (modifier < -0.05) return 0xFFFFC08E;
        return 0xFFFFFFFF;
    }

    /**
     * Colors a skill by tier: 0.75 and above, 0.40 and above, 0.15 and above, and neutral for
     * anything lower.
     */
    private static int skillColor(double effectiveBonus) {
        if (effectiveBonus >= 0.75) return 0xFF82E89A;
        if (effectiveBonus >= 0.40) return 0xFFB7E690;
        if (effectiveBonus >= 0.15) return 0xFFE9D982;
        return 0xFFD0D0D0;
    }

    /**
     * Display names used for rows and tooltips. Note that COOKING is shown as "Processing".
     */
    private static String roleLabel(FieldRole role) {
        return switch (role) {
            case MINING -> "Mining";
            case LOGGING -> "Logging";
            case FARMING -> "Farming";
            case FISHING -> "Fishing";
            case WATER_WORK -> "Water Work";
            case WARMTH -> "Warmth";
            case COOKING -> "Processing";
            case EXCAVATION -> "Excavation";
            case EXPLORATION -> "Exploration";
            case COOLING -> "Cooling";
            case ALCHEMY -> "Alchemy";
            case ENCHANTING -> "Enchanting";
            case PROTECTION -> "Protection";
            case SMITHING -> "Smithing";
            case PRESERVATION -> "Preservation";
        };
    }

    /**
     * Lowercases the text, turns underscores into spaces and capitalizes the first letter after
     * each space, so "QUICK_LEARNER" becomes "Quick Learner". A null or blank input shows an em
     * dash.
     */
    private static String pretty(String raw) {
        if (raw == null || raw.isBlank()) return "—";
        String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder builder = new StringBuilder(lower.length());
        boolean upper = true;
        for (int index = 0; index < lower.length(); index++) {
            char character = lower.charAt(index);
            if (upper && Character.isLetter(character)) {
                builder.append(Character.toUpperCase(character));
                upper = false;
            } else builder.append(character);
            if (character == ' ') upper = true;
        }
        return builder.toString();
    }

    /**
     * Whole-percent text without a sign, using the root locale. For example, 0.256 becomes "26%".
     * Callers add "+" or "-" themselves.
     */
    private static String percent(double value) {
        return String.format(Locale.ROOT, "%.0f%%", value * 100.0);
    }

    /**
     * Thresholds are checked from the highest down, so the first band reached wins. For example,
     * 199 is Close and 200 is Devoted.
     */
    private static String friendshipTier(int value) {
        if (value >= 250) return "Best Friend";
        if (value >= 200) return "Devoted";
        if (value >= 150) return "Close";
        if (value >= 100) return "Friendly";
        if (value >= 50) return "Familiar";
        return "Distant";
    }

    /**
     * Scales the raw fullness by the configured multiplier. Results within 0.001 of a whole number
     * print without decimals, so 4 × 1.5 shows "6", while 3 × 1.5 shows "4.5".
     */
    private static String formatFavoriteFullness(int fullness) {
        double value = fullness * FieldProgressionConfig.get().favoriteFoodFullnessMultiplier;
        return Math.abs(value - Math.rint(value)) < 0.001
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Greedily fills up to maximumLines lines, the first with firstWidth and later ones with
     * continuationWidth. Each line takes the longest prefix that fits and then breaks at the last
     * space, if one exists. Text left over after the last line is replaced by an ellipsis that
     * still fits. The result always has at least one element, so the caller's getFirst has
     * something to read.
     */
    private static List<String> splitValue(Font font, String text, int firstWidth,
                                           int continuationWidth, int maximumLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text.trim();
        for (int index = 0; index < maximumLines && !remaining.isEmpty(); index++) {
            int lineWidth = index == 0 ? firstWidth : continuationWidth;
            if (font.width(remaining) <= lineWidth) {
                lines.add(remaining);
                remaining = "";
                break;
            }
            int end = remaining.length();
            while (end > 1 && font.width(remaining.substring(0, end)) > lineWidth) end--;
            // Searches for a space at or before the cut point. With no space beyond index 0, the
            // word is broken mid-way.
            int breakAt = remaining.lastIndexOf(' ', end);
            if (breakAt > 0) end = breakAt;
            // At least one character is consumed per line, so the loop always advances even when
            // nothing fits.
            String line = remaining.substring(0, Math.max(1, end)).trim();
            remaining = remaining.substring(Math.max(1, end)).trim();
            // On the final allowed line with text still left, characters are trimmed until the
            // line plus "…" fits, and the rest is dropped.
            if (index == maximumLines - 1 && !remaining.isEmpty()) {
                while (line.length() > 1 && font.width(line + "…") > lineWidth) {
                    line = line.substring(0, line.length() - 1);
                }
                line += "…";
                remaining = "";
            }
            lines.add(line);
        }
        // Null or blank text yields a single empty line rather than an empty list.
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /**
     * Draws the label flush left and the value flush right. When the two would overlap, the value
     * is pushed to six units past the label and can run beyond the right margin.
     */
    private static void drawPair(GuiGraphics graphics, Font font, String label, String value,
                                 int left, int right, int y, int labelColor, int valueColor, float scale) {
        drawScaled(graphics, font, label, left, y, labelColor, scale);
        int valueX = Math.max(left + font.width(label) + 6, right - font.width(value));
        drawScaled(graphics, font, value, valueX, y, valueColor, scale);
    }

    /**
     * Coordinates are in scaled units. Pushing and popping the pose keeps the scale from leaking
     * into the back button or the tooltips drawn later in unscaled space.
     */
    private static void drawScaled(GuiGraphics graphics, Font font, String text,
                                   int x, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, Component.literal(text), x, y, color, false);
        graphics.pose().popPose();
    }

    /**
     * Narration reads the widget title given in the constructor.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /**
     * Short text for the passive row plus a longer description of the passive.
     */
    private record PassiveInfo(String value, String tooltip) {}

    /**
     * The best supporting Dragon's support fraction and its display name.
     */
    private record TeamSupportInfo(double support, String dragonName) {}

    /**
     * Status label, explanation shown in the tooltip, and ARGB color for the status row.
     */
    private record SurvivalStatus(String label, String tooltip, int color) {}
}
