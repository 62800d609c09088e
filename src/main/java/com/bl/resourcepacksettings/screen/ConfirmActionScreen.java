package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Asks before a bulk change: the confirm button runs it, Cancel (or Esc) returns to the owner
 * with nothing changed.
 */
public class ConfirmActionScreen extends ChildScreen {
    private static final int COLOR_TEXT = 0xFFFFFFFF;

    private final String message;
    private final Component confirmLabel;
    private final Runnable onConfirm;

    /** {@code onConfirm} is expected to return to the owner itself (performSetAll, performReset do). */
    public ConfirmActionScreen(PackImageSettingsScreen owner, String message, Component confirmLabel, Runnable onConfirm) {
        super(owner);
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        int buttonY = this.height / 2 + 10;
        this.addRenderableWidget(Button.builder(this.confirmLabel, b -> this.onConfirm.run())
                .bounds(this.width / 2 - 155, buttonY, 150, 20).build());
        this.addRenderableWidget(Button.builder(Lang.tr("Cancel", "キャンセル"), b -> onClose())
                .bounds(this.width / 2 + 5, buttonY, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.message, this.width / 2, this.height / 2 - 20, COLOR_TEXT);
    }
}
