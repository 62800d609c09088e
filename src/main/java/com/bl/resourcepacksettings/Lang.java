package com.bl.resourcepacksettings;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The mod's UI strings come in English and Japanese; the game's language picks one. */
public final class Lang {
    private static boolean japanese;

    private Lang() {
    }

    /** Japanese when the game's language is a Japanese one (ja_jp, ...), else English. */
    public static void detect() {
        Minecraft minecraft = Minecraft.getInstance();
        japanese = minecraft != null && minecraft.options.languageCode.startsWith("ja");
    }

    public static Component tr(String en, String ja) {
        return Component.literal(str(en, ja));
    }

    public static String str(String en, String ja) {
        return japanese ? ja : en;
    }

    /** The chosen pattern, formatted with {@code args}. */
    public static String fmt(String en, String ja, Object... args) {
        return String.format(str(en, ja), args);
    }
}
