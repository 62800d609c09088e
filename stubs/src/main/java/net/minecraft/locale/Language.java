// Stand-in for Minecraft's Language (stubs/ is not the game): the loaded translations, en_us underneath.
package net.minecraft.locale;

import java.util.Map;

public final class Language {
    private static Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = entries; }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
