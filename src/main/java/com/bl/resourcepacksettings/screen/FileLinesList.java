package com.bl.resourcepacksettings.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Scrolling list of files for RelatedFilesScreen and WarningBreakdownScreen: a name with an
 * optional state on the right, the path below, and an optional detail line.
 */
class FileLinesList extends ObjectSelectionList<FileLinesList.Line> {
    private static final int COLOR_MUTED = 0xFFA0A0A0;

    FileLinesList(Minecraft minecraft, int width, int height, int y) {
        // 26 is the default row height; setLines passes a height for each row.
        super(minecraft, width, height, y, 26);
    }

    void setLines(List<Line> lines) {
        clearEntries();
        // Rows with a detail line need 10 px more.
        for (Line line : lines) addEntry(line, line.detail == null ? 26 : 36);
        setScrollAmount(0.0);
    }

    @Override
    public int getRowWidth() {
        // As IssueList: capped at 460 px, always 16 px of list width free.
        return Math.min(this.getWidth() - 16, 460);
    }

    /** One file. {@code state}, {@code detail} and {@code onClick} may be null. */
    static class Line extends ObjectSelectionList.Entry<Line> {
        private final String name;
        private final int nameColor;
        private final String path;
        private final String state;
        private final int stateColor;
        private final String detail;
        private final Runnable onClick;

        Line(String name, int nameColor, String path, String state, int stateColor, String detail, Runnable onClick) {
            this.name = name;
            this.nameColor = nameColor;
            this.path = path;
            this.state = state;
            this.stateColor = stateColor;
            this.detail = detail;
            this.onClick = onClick;
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.name + (this.state == null ? "" : ", " + this.state));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Read-only rows (no onClick) leave the click alone.
            if (event.button() != 0 || this.onClick == null) return false;
            IssueListScreen.clickSound();
            this.onClick.run();
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            if (hovered && this.onClick != null) {
                graphics.fill(getContentX() - 2, getContentY() - 1, getContentRight() + 2,
                        getContentBottom() + 1, 0x30FFFFFF);
            }
            Font font = Minecraft.getInstance().font;
            int x = getContentX() + 4;
            int width = getContentWidth() - 8;
            // The state sits at the right of the first line; the name is cut short of it.
            int stateW = this.state == null ? 0 : font.width(this.state) + 6;
            graphics.text(font, font.plainSubstrByWidth(this.name, width - stateW), x, getContentY() + 2, this.nameColor);
            if (this.state != null) {
                graphics.text(font, this.state, x + width - stateW + 6, getContentY() + 2, this.stateColor);
            }
            graphics.text(font, font.plainSubstrByWidth(this.path, width), x, getContentY() + 12, COLOR_MUTED);
            if (this.detail != null) {
                graphics.text(font, font.plainSubstrByWidth(this.detail, width), x, getContentY() + 22, COLOR_MUTED);
            }
        }
    }
}
