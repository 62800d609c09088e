// Stand-in for Minecraft's resource pack screen (stubs/ is not the game): the selected packs and Done.
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public class PackSelectionScreen extends Screen {
    private final PackRepository repository;

    public PackSelectionScreen(PackRepository repository) {
        super(Component.literal("Select Resource Packs"));
        this.repository = repository;
    }

    @Override
    protected void init() {
        TransferableSelectionList list = addRenderableWidget(new TransferableSelectionList(minecraft, width, height - 64, 32));
        for (Pack pack : repository.getSelectedPacks()) list.addPack(pack);
        // In this stub Done only closes the screen, while the game's pack screen hands the new
        // selection back on close so the packs can be reloaded.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 75, height - 26, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
    }
}
