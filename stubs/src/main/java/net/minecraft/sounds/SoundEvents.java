// Stand-in for Minecraft's SoundEvents (stubs/ is not the game): sound ids only.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Identifier UI_BUTTON_CLICK = Identifier.fromNamespaceAndPath("minecraft", "ui.button.click");

    private SoundEvents() { }
}
