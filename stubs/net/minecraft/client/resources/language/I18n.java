// Stand-in for Minecraft client: translates keys with the shared en_us table (assets/<ns>/lang/en_us.json on the classpath).
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Language;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Language.format(Language.getInstance().get(key), args);
    }
}
