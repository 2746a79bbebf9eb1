/*
 * Weighted random pickers, each returning one Cobblemon item stack from a fixed pool. Every public
 * method hands its pool to roll. roll draws a uniform integer below the pool's total weight and
 * subtracts entry weights in order until the value goes negative. An id that fails to parse or is
 * not in the item registry yields ItemStack.EMPTY, so callers must handle an empty stack. Pools
 * built by ids give every berry weight 1.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class SharedRareLoot {
    /**
     * The weights total 121, so each weight-10 fossil is about 8.3% and old amber, at 3, is about
     * 2.5%.
     */
    private static final List<Weighted> FOSSILS = List.of(
        new Weighted("cobblemon:armor_fossil", 10),
        new Weighted("cobblemon:claw_fossil", 10),
        new Weighted("cobblemon:cover_fossil", 10),
        new Weighted("cobblemon:dome_fossil", 10),
        new Weighted("cobblemon:helix_fossil", 10),
        new Weighted("cobblemon:root_fossil", 10),
        new Weighted("cobblemon:skull_fossil", 10),
        new Weighted("cobblemon:plume_fossil", 8),
        new Weighted("cobblemon:jaw_fossil", 8),
        new Weighted("cobblemon:sail_fossil", 8),
        new Weighted("cobblemon:fossilized_fish", 6),
        new Weighted("cobblemon:fossilized_bird", 6),
        new Weighted("cobblemon:fossilized_drake", 6),
        new Weighted("cobblemon:fossilized_dino", 6),
        new Weighted("cobblemon:old_amber_fossil", 3)
    );

    /**
     * The weights total 307. Leppa, at 16, is about 5.2%, and starf, at 1, is about 0.33%.
     */
    private static final List<Weighted> MUTATED_BERRIES = List.of(
        new Weighted("cobblemon:leppa_berry", 16),
        new Weighted("cobblemon:lum_berry", 14),
        new Weighted("cobblemon:figy_berry", 14),
        new Weighted("cobblemon:wiki_berry", 14),
        new Weighted("cobblemon:mago_berry", 14),
        new Weighted("cobblemon:aguav_berry", 14),
        new Weighted("cobblemon:iapapa_berry", 14),
        new Weighted("cobblemon:sitrus_berry", 14),
        new Weighted("cobblemon:touga_berry", 10),
        new Weighted("cobblemon:cornn_berry", 10),
        new Weighted("cobblemon:magost_berry", 10),
        new Weighted("cobblemon:rabuta_berry", 10),
        new Weighted("cobblemon:nomel_berry", 10),
        new Weighted("cobblemon:enigma_berry", 8),
        new Weighted("cobblemon:pomeg_berry", 9),
        new Weighted("cobblemon:kelpsy_berry", 9),
        new Weighted("cobblemon:qualot_berry", 9),
        new Weighted("cobblemon:hondew_berry", 9),
        new Weighted("cobblemon:grepa_berry", 9),
        new Weighted("cobblemon:tamato_berry", 9),
        new Weighted("cobblemon:spelon_berry", 7),
        new Weighted("cobblemon:pamtre_berry", 7),
        new Weighted("cobblemon:watmel_berry", 7),
        new Weighted("cobblemon:durin_berry", 7),
        new Weighted("cobblemon:belue_berry", 7),
        new Weighted("cobblemon:kee_berry", 5),
        new Weighted("cobblemon:maranga_berry", 5),
        new Weighted("cobblemon:hopo_berry", 5),
        new Weighted("cobblemon:liechi_berry", 4),
        new Weighted("cobblemon:ganlon_berry", 4),
        new Weighted("cobblemon:salac_berry", 4),
        new Weighted("cobblemon:petaya_berry", 4),
        new Weighted("cobblemon:apicot_berry", 4),
        new Weighted("cobblemon:lansat_berry", 2),
        new Weighted("cobblemon:starf_berry", 1),
        new Weighted("cobblemon:micle_berry", 2),
        new Weighted("cobblemon:custap_berry", 2),
        new Weighted("cobblemon:jaboca_berry", 2),
        new Weighted("cobblemon:rowap_berry", 2)
    );

    /**
     * Equal weights, so each colour is 1/7.
     */
    private static final List<Weighted> APRICORNS = List.of(
        new Weighted("cobblemon:red_apricorn", 10),
        new Weighted("cobblemon:yellow_apricorn", 10),
        new Weighted("cobblemon:green_apricorn", 10),
        new Weighted("cobblemon:blue_apricorn", 10),
        new Weighted("cobblemon:pink_apricorn", 10),
        new Weighted("cobblemon:white_apricorn", 10),
        new Weighted("cobblemon:black_apricorn", 10)
    );

    /**
     * The weights total 53, so each weight-10 leaf is about 18.9% and white, at 5, is about 9.4%.
     */
    private static final List<Weighted> MINT_LEAVES =
        List.of(new Weighted("cobblemon:red_mint_leaf", 10), new Weighted("cobblemon:blue_mint_leaf", 10),
            new Weighted("cobblemon:green_mint_leaf", 10), new Weighted("cobblemon:pink_mint_leaf", 10),
            new Weighted("cobblemon:cyan_mint_leaf", 8), new Weighted("cobblemon:white_mint_leaf", 5));

    /**
     * Eighteen gems at weight 1, so each is 1/18.
     */
    private static final List<Weighted> TYPE_GEMS = List.of(
        new Weighted("cobblemon:normal_gem", 1),
        new Weighted("cobblemon:fire_gem", 1),
        new Weighted("cobblemon:water_gem", 1),
        new Weighted("cobblemon:electric_gem", 1),
        new Weighted("cobblemon:grass_gem", 1),
        new Weighted("cobblemon:ice_gem", 1),
        new Weighted("cobblemon:fighting_gem", 1),
        new Weighted("cobblemon:poison_gem", 1),
        new Weighted("cobblemon:ground_gem", 1),
        new Weighted("cobblemon:flying_gem", 1),
        new Weighted("cobblemon:psychic_gem", 1),
        new Weighted("cobblemon:bug_gem", 1),
        new Weighted("cobblemon:rock_gem", 1),
        new Weighted("cobblemon:ghost_gem", 1),
        new Weighted("cobblemon:dragon_gem", 1),
        new Weighted("cobblemon:dark_gem", 1),
        new Weighted("cobblemon:steel_gem", 1),
        new Weighted("cobblemon:fairy_gem", 1)
    );

    /**
     * The weights total 10: exp_candy_l 60%, exp_candy_xl 30%, rare_candy 10%.
     */
    private static final List<Weighted> ULTRA_CANDIES =
        List.of(new Weighted("cobblemon:exp_candy_l", 6), new Weighted("cobblemon:exp_candy_xl", 3),
            new Weighted("cobblemon:rare_candy", 1));

    /**
     * Thirty names, each 1/30. The first piece must keep its trailing comma, or "oran" and
     * "passho" would merge into one id.
     */
    private static final List<Weighted> NATURAL_BERRIES =
        ids("aspear,babiri,bluk,charti,cheri,chesto,chilan,chople,coba,colbur,haban,kasib,kebia,nanab,occa,oran,"
            + "passho,payapa,pecha,persim,pinap,rawst,razz,rindo,roseli,shuca,tanga,wacan,wepear,yache");
    private static final List<Weighted> GEN1_BERRIES = ids("aguav,figy,iapapa,leppa,lum,mago,wiki");
    /**
     * Twenty names at equal weight. The two pieces join at "pomeg," and "qualot".
     */
    private static final List<Weighted> GEN2_3_BERRIES =
        ids("cornn,eggant,hopo,magost,nomel,rabuta,sitrus,touga,belue,durin,enigma,grepa,hondew,kelpsy,pamtre,pomeg,"
            + "qualot,spelon,tamato,watmel");
    /**
     * Thirteen names, each 1/13.
     */
    private static final List<Weighted> GEN4_BERRIES =
        ids("apicot,custap,ganlon,jaboca,kee,lansat,liechi,maranga,micle,petaya,rowap,salac,starf");

    static ItemStack fossil() {
        return roll(FOSSILS);
    }

    static ItemStack mutatedBerry() {
        return roll(MUTATED_BERRIES);
    }

    static ItemStack apricorn() {
        return roll(APRICORNS);
    }

    static ItemStack mintLeaf() {
        return roll(MINT_LEAVES);
    }

    static ItemStack typeGem() {
        return roll(TYPE_GEMS);
    }

    static ItemStack ultraCandy() {
        return roll(ULTRA_CANDIES);
    }

    static ItemStack naturalBerry() {
        return roll(NATURAL_BERRIES);
    }

    static ItemStack generationOneBerry() {
        return roll(GEN1_BERRIES);
    }

    static ItemStack generationTwoThreeBerry() {
        return roll(GEN2_3_BERRIES);
    }

    static ItemStack generationFourBerry() {
        return roll(GEN4_BERRIES);
    }

    /**
     * Splits on bare commas with no trimming, so a space would become part of the id. Each name
     * becomes "cobblemon:<name>_berry" with weight 1.
     */
    private static List<Weighted> ids(final String names) {
        return Arrays.stream(names.split(",")).map(name -> new Weighted("cobblemon:" + name + "_berry", 1)).toList();
    }

    private static ItemStack roll(final List<Weighted> pool) {
        // nextInt needs a positive bound, so a pool whose weights sum to 0 would throw
        // IllegalArgumentException. In ULTRA_CANDIES (total 10), values 0–5 give exp_candy_l, 6–8
        // give exp_candy_xl and 9 gives rare_candy. For example, 7 − 6 = 1, then 1 − 3 = −2
        // selects exp_candy_xl.
        int total = pool.stream().mapToInt(Weighted::weight).sum();
        int value = ThreadLocalRandom.current().nextInt(total);
        for (final Weighted entry : pool) {
            value -= entry.weight();
            if (value < 0) {
                // tryParse returns null for a malformed id. containsKey turns an unregistered id
                // into EMPTY rather than the registry's default item.
                final ResourceLocation id = ResourceLocation.tryParse(entry.id());
                return id != null && BuiltInRegistries.ITEM.containsKey(id)
                    ? new ItemStack(BuiltInRegistries.ITEM.get(id))
                    : ItemStack.EMPTY;
            }
        }
        // Not reached while weights are non-negative, because value starts below the total.
        return ItemStack.EMPTY;
    }

    /**
     * A zero-weight entry can never drive the value negative, so it is never picked.
     */
    private record Weighted(String id, int weight) {
    }
}
