package com.bl.resourcepacksettings.screen;

import com.bl.resourcepacksettings.Lang;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A dialog over the file screen: clicks wait 250 ms after it opens, and Esc returns to the
 * owner (Back / Cancel).
 */
abstract class ChildScreen extends Screen {
    protected final PackImageSettingsScreen owner;
    private final long openedAt = System.currentTimeMillis();

    ChildScreen(PackImageSettingsScreen owner) {
        super(Component.literal(""));
        this.owner = owner;
    }

    /** A file list in IssueListScreen's geometry (from y 52, 92 px left for title and buttons)
     * with a Back button below it. */
    protected void addFileList(List<FileLinesList.Line> lines) {
        FileLinesList list = new FileLinesList(this.minecraft, this.width, Math.max(20, this.height - 92), 52);
        list.setX(0);
        list.setLines(lines);
        this.addRenderableWidget(list);
        this.addRenderableWidget(Button.builder(Lang.tr("Back", "戻る"), b -> onClose())
                .bounds(this.width / 2 - 49, this.height - 28, 98, 20).build());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks in the first 250 ms are consumed, so the click that opened this screen cannot
        // also hit a row or button here.
        if (System.currentTimeMillis() - this.openedAt < 250L) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Esc does the same as Back / Cancel. */
    @Override
    public void onClose() {
        this.owner.returnFromChild();
    }
}
