/*
 * Gives each Pokemon a lasting temper (Docile, Stubborn or Distrustful) and decides whether it
 * trusts its owner by comparing friendship with that temper's threshold. temper() looks in an
 * in-memory map keyed by UUID first, then in the Pokemon's persistent tag, and rolls a new temper
 * only when neither has one; lower() and synchronize() overwrite the temper. validate() handles
 * refusals, showing rate-limited messages and particles when an untrusted Pokemon is asked to act,
 * and observe() watches for the change from untrusted to trusted so it can announce it once.
 * Thresholds, weights and chances come from a properties file held in a volatile Settings record
 * that reload() replaces as a whole.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class TemperTrustManager {
    /**
     * Builds the label from the constant name using the root locale, so "DISTRUSTFUL" becomes
     * "Distrustful" no matter what the server's default locale is.
     */
    public enum Temper {DOCILE, STUBBORN, DISTRUSTFUL; public String display(){ return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT); } }

    private static final String TEMPER_KEY = "cobblemonfieldsurvival_temper";
    private static final String OBSERVED_KEY = "cobblemonfieldsurvival_trust_observed";
    private static final String LAST_TRUSTED_KEY = "cobblemonfieldsurvival_last_trusted";
    private static final String UNLOCK_SHOWN_KEY = "cobblemonfieldsurvival_trust_unlock_shown";
    /**
     * Game tick of the last refusal feedback shown for each Pokemon UUID, used to throttle
     * validate(); clearTransientState() empties it.
     */
    private static final Map<UUID, Long> REFUSAL_FEEDBACK = new ConcurrentHashMap<>();
    /**
     * In-memory temper override that temper() checks before the persistent tag; rolls, lower() and
     * synchronize() all write to it.
     */
    private static final Map<UUID, Temper> SYNCHRONIZED_TEMPER = new ConcurrentHashMap<>();
    /**
     * Volatile so a reload() on one thread gives readers the whole new record at once rather than
     * a half-built one.
     */
    private static volatile Settings settings = Settings.load();
    private TemperTrustManager(){}

    public static void reload() { settings = Settings.load(); }
    public static void clearTransientState(){ REFUSAL_FEEDBACK.clear(); SYNCHRONIZED_TEMPER.clear(); }

    /**
     * Lookup order is cache, then tag, then roll. A missing key reads as blank, and an unknown
     * stored name is ignored, so both fall through to a roll that overwrites the tag. If any step
     * throws, the method returns a fresh roll without storing it.
     */
    public static Temper temper(Object pokemon) {
        try {
            UUID uuid = CobblemonFieldAccess.uuid(pokemon);
            Temper synchronizedTemper = SYNCHRONIZED_TEMPER.get(uuid);
            if (synchronizedTemper != null) return synchronizedTemper;
            CompoundTag tag = (CompoundTag) CobblemonFieldAccess.persistentData(pokemon);
            String stored = tag.getString(TEMPER_KEY);
            // A stored temper is returned without being added to the cache, so a later call reads
            // the tag again.
            try { if (stored != null && !stored.isBlank()) return Temper.valueOf(stored); } catch (IllegalArgumentException ignored) {}
            Temper rolled = roll(pokemon); tag.putString(TEMPER_KEY, rolled.name()); SYNCHRONIZED_TEMPER.put(uuid, rolled); return rolled;
        } catch (Throwable ignored) { return roll(pokemon); }
    }

    public static int required(Object pokemon) { return required(temper(pokemon)); }
    public static int required(Temper temper) { return switch (temper) { case DOCILE -> settings.docileThreshold; case STUBBORN -> settings.stubbornThreshold; case DISTRUSTFUL -> settings.distrustfulThreshold; }; }
    /**
     * Uses a strict greater-than, so with the default Docile threshold of 25 a friendship of 25 is
     * still untrusted and 26 is trusted. Any failure counts as untrusted.
     */
    public static boolean trusted(Object pokemon) { try { return CobblemonFieldAccess.friendship(pokemon) > required(pokemon); } catch(Throwable ignored){ return false; } }
    /**
     * Trusted Pokemon keep full proficiency; untrusted ones are scaled by the configured
     * multiplier (0.75 by default).
     */
    public static double proficiencyModifier(Object pokemon) { return trusted(pokemon) ? 1.0D : settings.untrustedMultiplier; }
    public static double untrustedProficiencyMultiplier(){ return settings.untrustedMultiplier; }

    /**
     * Moves one step toward Docile (Distrustful becomes Stubborn, Stubborn becomes Docile). Docile
     * is the floor and is returned without writing anything. Unlike temper(), access failures here
     * propagate to the caller.
     */
    public static Temper lower(Object pokemon) throws Exception {
        Temper current = temper(pokemon);
        Temper lowered = switch (current) {
            case DOCILE -> Temper.DOCILE;
            case STUBBORN -> Temper.DOCILE;
            case DISTRUSTFUL -> Temper.STUBBORN;
        };
        if (lowered == current) return current;
        CompoundTag tag = (CompoundTag) CobblemonFieldAccess.persistentData(pokemon);
        tag.putString(TEMPER_KEY, lowered.name());
        SYNCHRONIZED_TEMPER.put(CobblemonFieldAccess.uuid(pokemon), lowered);
        return lowered;
    }
    /**
     * A malformed UUID or unknown temper name throws IllegalArgumentException, which this catches,
     * so bad input leaves the cache unchanged.
     */
    public static void synchronize(String pokemonUuid, String temper) { try { SYNCHRONIZED_TEMPER.put(UUID.fromString(pokemonUuid), Temper.valueOf(temper)); } catch (RuntimeException ignored) {} }

    /**
     * Returns true only for a trusted Pokemon. Otherwise it always returns false, and it shows
     * feedback at most once per cooldown window for each Pokemon.
     */
    public static boolean validate(ServerPlayer owner, Object pokemonEntity, Object pokemon, long gameTick) {
        if (trusted(pokemon)) return true;
        UUID id; try { id = CobblemonFieldAccess.uuid(pokemon); } catch(Throwable ignored){ return false; }
        // Far-past default so the first refusal always shows feedback without overflowing the subtraction
        long previous = REFUSAL_FEEDBACK.getOrDefault(id, Long.MIN_VALUE / 2);
        // Example with the default cooldown of 35: after a refusal at tick 1000, a request at tick
        // 1020 gives 20 < 35 and stays silent, while one at tick 1035 shows feedback again.
        if (gameTick - previous < settings.feedbackCooldownTicks) return false;
        // The tick is recorded before any feedback is sent, so the cooldown applies even if a
        // later step throws.
        REFUSAL_FEEDBACK.put(id, gameTick);
        Temper temper = temper(pokemon);
        // The tutorial advancement is granted only for Stubborn or Distrustful tempers, on each
        // refusal that gets past the cooldown.
        int friendship = 0; if (tutorialRefusalEligible(temper)) TutorialAdvancements.grant(owner, TutorialAdvancements.TEMPER_REFUSAL);
        try { friendship = CobblemonFieldAccess.friendship(pokemon); } catch(Throwable ignored){}
        // Docile Pokemon "hesitate" and the other tempers "refuse". The message arguments are the
        // name, temper, current friendship and required threshold.
        String key = temper == Temper.DOCILE ? "cobblemonfieldsurvival.trust.hesitates" : "cobblemonfieldsurvival.trust.refuses";
        // The true flag sends the message to the action bar instead of chat.
        owner.displayClientMessage(Component.translatable(key, displayName(pokemonEntity), temper.display(), friendship, required(temper)), true);
        if (pokemonEntity instanceof LivingEntity living) {
            // Stopping navigation keeps the Pokemon from walking off, so it stays in place facing
            // the owner.
            if (living instanceof Mob mob) mob.getNavigation().stop();
            living.lookAt(EntityAnchorArgument.Anchor.EYES, owner.position());
            if (living.level() instanceof ServerLevel level) {
                // Harsher tempers give more particles: 3, 5 or 8.
                int count = temper == Temper.DOCILE ? 3 : temper == Temper.STUBBORN ? 5 : 8;
                level.sendParticles(temper == Temper.DOCILE ? ParticleTypes.SMOKE : ParticleTypes.ANGRY_VILLAGER,
                        living.getX(), living.getY() + living.getBbHeight() * 0.75, living.getZ(), count, .25, .2, .25, .01);
            }
        }
        return false;
    }

    public static boolean tutorialRefusalEligible(Temper temper){ return temper == Temper.STUBBORN || temper == Temper.DISTRUSTFUL; }

    /**
     * On the first call it only records a baseline, and if the Pokemon is already trusted it marks
     * the unlock as shown, so a Pokemon that starts out trusted never gets the message. After that
     * the message fires only on a false-to-true change and only once, because UNLOCK_SHOWN_KEY is
     * never cleared here.
     */
    public static void observe(ServerPlayer owner, Object pokemon) {
        try {
            Temper temper = temper(pokemon);
            boolean now = CobblemonFieldAccess.friendship(pokemon) > required(temper);
            CompoundTag tag = (CompoundTag) CobblemonFieldAccess.persistentData(pokemon);
            boolean observed = tag.getBoolean(OBSERVED_KEY);
            if (!observed) { putBoolean(tag, OBSERVED_KEY, true); putBoolean(tag, LAST_TRUSTED_KEY, now); if (now) putBoolean(tag, UNLOCK_SHOWN_KEY, true); return; }
            boolean before = tag.getBoolean(LAST_TRUSTED_KEY);
            boolean shown = tag.getBoolean(UNLOCK_SHOWN_KEY);
            if (now && !before && !shown) {
                owner.displayClientMessage(Component.translatable("cobblemonfieldsurvival.trust.unlocked", pokemonName(pokemon)), false);
                Object entity = CobblemonFieldAccess.entity(pokemon);
                if (entity instanceof Entity e && e.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + e.getBbHeight() * .8, e.getZ(), 7, .35, .3, .35, .02);
                }
                putBoolean(tag, UNLOCK_SHOWN_KEY, true);
            }
            // The current state is saved on every call after the first, so the next call compares
            // against it.
            putBoolean(tag, LAST_TRUSTED_KEY, now);
        } catch (Throwable ignored) {}
    }

    /**
     * Worked example with the default settings: level 50 gives a levelFactor of 49/99 ≈ 0.495;
     * depth 1 in a 3-stage family gives an evolutionFactor of 0; difficulty ≈ 0.7 × 0.495 ≈ 0.346.
     * That makes docile ≈ 0.75 − 0.6 × 0.346 ≈ 0.542 and stubborn ≈ 0.20 + 0.05 × 0.346 ≈ 0.217,
     * so a roll below 0.542 is Docile, below 0.759 is Stubborn, and anything higher is
     * Distrustful. Any failure yields Docile.
     */
    private static Temper roll(Object pokemon) {
        try {
            // Level is clamped to 1–100 so that levelFactor stays in [0, 1].
            int level = Math.max(1, Math.min(100, CobblemonFieldAccess.level(pokemon)));
            int depth = Math.max(1, CobblemonFieldAccess.evolutionDepth(pokemon));
            int stages = Math.max(depth, CobblemonFieldAccess.familyStageCount(pokemon));
            double levelFactor = (level - 1) / 99.0D;
            // Single-stage families get a fixed 0.75. Otherwise the factor is the position along
            // the line, so depth 2 of 3 gives 0.5.
            double evolutionFactor = stages <= 1 ? .75D : Math.max(0D, Math.min(1D, (depth - 1D) / (stages - 1D)));
            double difficulty = clamp(settings.levelWeight * levelFactor + settings.evolutionWeight * evolutionFactor, 0D, 1D);
            double docile = lerp(settings.docileMin, settings.docileMax, difficulty);
            double stubborn = lerp(settings.stubbornMin, settings.stubbornMax, difficulty);
            // Deterministic roll in [0, 1) derived from the UUID, so the same Pokemon always gets the same temper
            UUID uuid = CobblemonFieldAccess.uuid(pokemon);
            long mixed = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 29) ^ 0x5DEECE66DL;
            // Keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1) with full
            // double precision.
            double roll = (mixed >>> 11) * (1.0D / (1L << 53));
            // Distrustful takes whatever probability is left above docile + stubborn.
            return roll < docile ? Temper.DOCILE : roll < docile + stubborn ? Temper.STUBBORN : Temper.DISTRUSTFUL;
        } catch (Throwable ignored) { return Temper.DOCILE; }
    }
    private static double lerp(double a,double b,double t){ return a + (b-a)*t; }
    private static double clamp(double v,double a,double b){ return Math.max(a,Math.min(b,v)); }
    private static void putBoolean(CompoundTag tag,String key,boolean value){ tag.putBoolean(key,value); }
    /**
     * Falls back to "Pokemon" when the object is not an Entity or its name cannot be read.
     */
    private static String displayName(Object entity){ try { return ((Entity) entity).getName().getString(); } catch (Throwable ignored) { return "Pokemon"; } }
    private static String pokemonName(Object pokemon){ try { return String.valueOf(CobblemonFieldAccess.invokeNoArgs(CobblemonFieldAccess.species(pokemon), "getName")); } catch (Throwable ignored) { return "Pokemon"; } }

    private record Settings(int docileThreshold,int stubbornThreshold,int distrustfulThreshold,double untrustedMultiplier,int feedbackCooldownTicks,double levelWeight,double evolutionWeight,double docileMin,double stubbornMin,double distrustfulMin,double docileMax,double stubbornMax,double distrustfulMax){
        /**
         * Reads the file if it exists, fills in any missing keys with defaults, then rewrites the
         * whole file, so an existing file gains newly added keys. Read and write errors are
         * ignored and the defaults are used.
         */
        static Settings load(){ Path path=ConfigPathResolver.configFile("cobblemonfieldsurvival-trust.properties","cobblebrainsurvival-trust.properties"); Properties p=new Properties(); try{ if(Files.exists(path)) try(BufferedReader r=Files.newBufferedReader(path, StandardCharsets.UTF_8)){p.load(r);} }catch(Exception ignored){} defaults(p); try{ Files.createDirectories(path.getParent()); try(BufferedWriter w=Files.newBufferedWriter(path,StandardCharsets.UTF_8)){p.store(w,"Permanent Pokemon Temper and Field Survival trust");}}catch(Exception ignored){}
            // Each value is clamped: friendship thresholds to 0–255, the cooldown to 1–72000
            // ticks, and multipliers, weights and chances to 0–1.
            return new Settings(bi(p,"docile_required_friendship",25,0,255),bi(p,"stubborn_required_friendship",75,0,255),bi(p,"distrustful_required_friendship",125,0,255),bd(p,"untrusted_proficiency_multiplier",.75,0D,1D),bi(p,"refusal_feedback_cooldown_ticks",35,1,72000),bd(p,"temper_level_weight",.70D,0D,1D),bd(p,"temper_evolution_weight",.30D,0D,1D),bd(p,"minimum_difficulty_docile_chance",.75D,0D,1D),bd(p,"minimum_difficulty_stubborn_chance",.20D,0D,1D),bd(p,"minimum_difficulty_distrustful_chance",.05D,0D,1D),bd(p,"maximum_difficulty_docile_chance",.15D,0D,1D),bd(p,"maximum_difficulty_stubborn_chance",.25D,0D,1D),bd(p,"maximum_difficulty_distrustful_chance",.60D,0D,1D));}
        static void defaults(Properties p){String[][]v={{"docile_required_friendship","25"},{"stubborn_required_friendship","75"},{"distrustful_required_friendship","125"},{"untrusted_proficiency_multiplier","0.75"},{"refusal_feedback_cooldown_ticks","35"},{"temper_level_weight","0.70"},{"temper_evolution_weight","0.30"},{"minimum_difficulty_docile_chance","0.75"},{"minimum_difficulty_stubborn_chance","0.20"},{"minimum_difficulty_distrustful_chance","0.05"},{"maximum_difficulty_docile_chance","0.15"},{"maximum_difficulty_stubborn_chance","0.25"},{"maximum_difficulty_distrustful_chance","0.60"}};for(String[]e:v)p.putIfAbsent(e[0],e[1]);}
        /**
         * An unparseable value falls back to its default. A non-finite double (NaN or infinity)
         * also falls back to the default rather than being clamped.
         */
        static int i(Properties p,String k,int v){try{return Integer.parseInt(p.getProperty(k));}catch(Exception ignored){return v;}} static double d(Properties p,String k,double v){try{return Double.parseDouble(p.getProperty(k));}catch(Exception ignored){return v;}} static int bi(Properties p,String k,int v,int min,int max){return Math.max(min,Math.min(max,i(p,k,v)));} static double bd(Properties p,String k,double v,double min,double max){double value=d(p,k,v);return Double.isFinite(value)?Math.max(min,Math.min(max,value)):v;}
    }
}
