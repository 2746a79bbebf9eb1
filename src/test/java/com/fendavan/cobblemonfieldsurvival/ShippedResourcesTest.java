/*
 * Reads the mod's mixin configs and advancement JSON from the test classpath with Gson, and
 * compares them with the Java sources under src/main. The relative path assumes the tests run from
 * the project root. One test requires each mixin source file to appear exactly once across a
 * config's mixins, client and server lists. The other scans the sources for tutorial advancement
 * ids and requires a shipped advancement file carrying the expected criterion for each id.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The real host applies mixins and grants advancements only from what the jar lists and ships. */
class ShippedResourcesTest {
    private static final Path SOURCES = Path.of("src/main/java/com/fendavan/cobblemonfieldsurvival");

    @Test
    void everyMixinClassIsListedInExactlyOneConfig() throws IOException {
        JsonObject common = json("/cobblemonfieldsurvival.mixins.json");
        JsonObject client = json("/cobblemonfieldsurvival.client.mixins.json");
        assertEquals("com.fendavan.cobblemonfieldsurvival.mixin", common.get("package").getAsString());
        assertEquals("com.fendavan.cobblemonfieldsurvival.client.mixin", client.get("package").getAsString());
        assertListedOnce(common, SOURCES.resolve("mixin"));
        assertListedOnce(client, SOURCES.resolve("client/mixin"));
        // Brushing runs server logic, so it must not be limited to the client side.
        assertTrue(names(client, "mixins").contains("BrushableBlockEntityMixin"));
    }

    @Test
    void everyGrantedTutorialAdvancementShipsWithItsCriterion() throws IOException {
        Set<String> ids = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String text = Files.readString(file);
                // The first pattern catches an id passed as the last argument of grantTutorial.
                // The second catches ids built with id("tutorial/..."). Only lowercase letters and
                // underscores match, and the TreeSet merges duplicates.
                collect(Pattern.compile("grantTutorial\\([^,;]+,\\s*\"([a-z_]+)\"\\)"), text, ids);
                collect(Pattern.compile("id\\(\"tutorial/([a-z_]+)\"\\)"), text, ids);
            }
        }
        // Requiring more than 40 ids guards against patterns that match too little, which would
        // let the loop below pass without checking anything.
        assertTrue(ids.size() > 40, "the survey of granted advancements found too few: " + ids);
        for (String id : ids) {
            JsonObject advancement = json("/data/cobblemonfieldsurvival/advancement/tutorial/" + id + ".json");
            assertTrue(advancement.getAsJsonObject("criteria").has(
                    com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements.CRITERION), id);
        }
    }

    /**
     * Each .java file in the folder must match exactly one name across all three lists, and no
     * name may be listed twice, even in different lists.
     */
    private static void assertListedOnce(JsonObject config, Path folder) throws IOException {
        List<String> listed = new ArrayList<>();
        for (String side : List.of("mixins", "client", "server")) listed.addAll(names(config, side));
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString().replace(".java", "");
                assertEquals(1, listed.stream().filter(name::equals).count(), name);
            }
        }
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice: " + listed);
    }

    /**
     * A missing array yields an empty list, since a config may leave out any side.
     */
    private static List<String> names(JsonObject config, String side) {
        List<String> names = new ArrayList<>();
        JsonArray array = config.getAsJsonArray(side);
        if (array != null) for (JsonElement element : array) names.add(element.getAsString());
        return names;
    }

    private static void collect(Pattern pattern, String text, Set<String> into) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) into.add(matcher.group(1));
    }

    /**
     * If the resource is not on the classpath, the test fails with its path instead of failing
     * inside the parser.
     */
    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = ShippedResourcesTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
