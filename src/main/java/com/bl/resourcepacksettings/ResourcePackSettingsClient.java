/*
 * Loads the saved settings once at client start. Then, on each init of the resource pack selection
 * screen, it re-reads the game language and adds a "Pack files" button. The button opens the file
 * screen for whichever pack is highlighted, with the pack screen as its parent.
 */
package com.bl.resourcepacksettings;

import com.bl.resourcepacksettings.screen.PackImageSettingsScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.server.packs.repository.Pack;

/** Client entrypoint: adds the "Pack files" button to the resource pack screen. */
public class ResourcePackSettingsClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("resourcepacksettings");

    @Override
    public void onInitializeClient() {
        RpsConfig.load();
        // AFTER_INIT runs on every screen init, resize included, so the button is added afresh
        // each time and the language is checked again.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof PackSelectionScreen)) return;
            Lang.detect();
            // Placed 5 px from the right edge (x = width - 105 with a 100 px width), at y 6.
            Screens.getButtons(screen).add(Button.builder(Lang.tr("Pack files", "ファイル設定"),
                    b -> openHighlighted(client, screen)).bounds(width - 105, 6, 100, 20).build());
        });
    }

    /** Opens the file screen for the pack highlighted in either pack list; nothing when none is. */
    private static void openHighlighted(Minecraft client, Screen screen) {
        for (GuiEventListener child : screen.children()) {
            // The first list with a selection wins, and the method returns there even if the
            // repository has no pack for that id.
            if (child instanceof TransferableSelectionList list && list.getSelected() != null) {
                Pack pack = client.getResourcePackRepository().getPack(list.getSelected().getPackId());
                if (pack != null) client.setScreen(new PackImageSettingsScreen(screen, pack));
                return;
            }
        }
    }
}
