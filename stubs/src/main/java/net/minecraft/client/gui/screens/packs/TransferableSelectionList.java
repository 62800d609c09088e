// Stand-in for Minecraft's TransferableSelectionList (stubs/ is not the game): the packs, one row each.
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;

/**
 * A click here only returns true, where the game's entry moves the pack between the two lists;
 * rows show title and id, without the game's pack icon and description.
 */
public class TransferableSelectionList extends ObjectSelectionList<TransferableSelectionList.PackEntry> {
    public TransferableSelectionList(Minecraft minecraft, int width, int height, int y) {
        super(minecraft, width, height, y, 32);
    }

    public void addPack(Pack pack) { addEntry(new PackEntry(pack)); }

    public class PackEntry extends ObjectSelectionList.Entry<PackEntry> {
        private final Pack pack;

        PackEntry(Pack pack) { this.pack = pack; }

        public String getPackId() { return pack.getId(); }

        @Override public Component getNarration() { return pack.getTitle(); }

        /** A click highlights the row. */
        @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return true; }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean highlighted = getSelected() == this;
            graphics.text(minecraft.font, (highlighted ? "> " : "") + pack.getTitle().getString(), getContentX() + 4, getContentY() + 2, 0xFFFFFFFF);
            graphics.text(minecraft.font, pack.getId(), getContentX() + 4, getContentY() + 13, 0xFF808080);
        }
    }
}
