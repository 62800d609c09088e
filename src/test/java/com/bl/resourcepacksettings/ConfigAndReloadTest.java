/*
 * Checks that RpsConfig falls back to defaults when its file is missing or cannot be parsed, and
 * that values set through its setters come back after a fresh load. It then checks that
 * FilteredPackResources.wrap hides a pack's OFF files from both direct lookups and listings, while
 * a pack with nothing OFF comes back as the same object.
 */
package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file, and the reload filter that hands its OFF sets on. */
class ConfigAndReloadTest {
    @TempDir
    Path dir;

    @Test
    void configLoadsDefaultsWhenMissingOrBrokenAndSavesARoundTrip() throws IOException {
        // setup points the config directory at dir/config, so the first load finds no file and
        // must give defaults: size 34, auto-fix and grid mode off, and no OFF set for any pack.
        FabricLoader.getInstance().setup(dir);
        RpsConfig.load();
        assertEquals(34, RpsConfig.uiSize());
        assertFalse(RpsConfig.autoFix() || RpsConfig.gridMode());
        assertTrue(RpsConfig.disabledFor("p").isEmpty());
        RpsConfig.setDisabledFor("p", Set.of("minecraft:a.png"));
        RpsConfig.setUiSize(50);
        RpsConfig.setAutoFix(true);
        RpsConfig.load();
        assertEquals(Set.of("minecraft:a.png"), RpsConfig.disabledFor("p"));
        assertEquals(50, RpsConfig.uiSize());
        assertTrue(RpsConfig.autoFix());
        // Overwriting the file with unparsable text must make load drop back to defaults, turning
        // auto-fix false again, rather than throw or keep the earlier value.
        Files.writeString(dir.resolve("config/resourcepacksettings.json"), "{not json");
        RpsConfig.load();
        assertFalse(RpsConfig.autoFix());
    }

    @Test
    void reloadHidesOffFilesAndLeavesPacksWithNothingOffUnwrapped() {
        // The config marks readme.txt OFF for file/test only, so selected pack 0, which has
        // nothing OFF, must come back from wrap unchanged, and pack 1 is test, the only one with a
        // readme.
        Minecraft mc = Game.start(dir, JobsTest.CONFIG, "{\"disabled\": {\"file/test\": [\"minecraft:readme.txt\"]}}").mc;
        List<PackResources> raw = new ArrayList<>();
        for (var pack : mc.getResourcePackRepository().getSelectedPacks()) raw.add(pack.open());
        List<PackResources> packs = FilteredPackResources.wrap(raw);
        assertSame(raw.get(0), packs.get(0));
        Identifier readme = Identifier.fromNamespaceAndPath("minecraft", "readme.txt");
        assertNull(packs.get(1).getResource(PackType.CLIENT_RESOURCES, readme));
        List<Identifier> listed = new ArrayList<>();
        packs.get(1).listResources(PackType.CLIENT_RESOURCES, "minecraft", "", (id, s) -> listed.add(id));
        assertFalse(listed.contains(readme));
        // Listing all of minecraft in test finds Game.PACK's six files minus readme.txt, hence
        // five.
        assertEquals(5, listed.size());
    }
}
