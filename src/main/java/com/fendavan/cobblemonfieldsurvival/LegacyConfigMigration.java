/*
 * String-level rewrites that bring old config text up to the current section layout.
 */
package com.fendavan.cobblemonfieldsurvival;

final class LegacyConfigMigration {
    private LegacyConfigMigration() {}

    static String removeObsoleteActionBridgeSection(String contents) {
        // In multiline dot-all mode, removes the header line and everything after it up to the
        // next line starting with '[' or the end of input.
        return contents.replaceAll("(?ms)^\\s*\\[cobblebrain_stamina\\]\\s*$.*?(?=^\\s*\\[|\\z)", "");
    }

    static String renameLegacyFieldActionSection(String contents) {
        return contents.replace("[cobblebrain]", "[field_actions]")
                .replace("# Legacy action names still recognized as warming requests.",
                        "# Standalone action names recognized as warming requests.");
    }
}
