// Stand-in for Minecraft's Component (stubs/ is not the game): literal or translated text.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public final class Component {
    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public static Component literal(String text) { return new Component(text, false); }
    public static Component empty() { return literal(""); }
    /** Resolved when read, through the loaded language. */
    public static Component translatable(String key) { return new Component(key, true); }

    public String getString() { return translate ? Language.getInstance().getOrDefault(text) : text; }

    @Override public String toString() { return getString(); }
}
